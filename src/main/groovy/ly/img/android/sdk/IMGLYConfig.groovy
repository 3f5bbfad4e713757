/*
 * Base of the Gradle configuration types; it takes the project and instantiator that its
 * subclasses pass on.
 */
package ly.img.android.sdk

import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

public class IMGLYConfig {

    public IMGLYConfig(Project projectRef, Instantiator instantiator) {
    }
}
