/*
 * Gradle configuration type that adds nothing to IMGLYConfig, passing its project and instantiator
 * straight through.
 */
package ly.img.android.vesdk

import ly.img.android.sdk.IMGLYConfig

import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

public class VESDKConfig extends IMGLYConfig{

    public VESDKConfig(Project projectRef, Instantiator instantiator){
        super(projectRef, instantiator)
    }
}
