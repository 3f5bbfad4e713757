/*
 * Base of the Gradle plugins: applied to a project, it registers the project's extension "vesdk"
 * as a VESDKConfig.
 */
package ly.img.android.sdk

import ly.img.android.vesdk.VESDKConfig

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

public class IMGLYPlugin implements Plugin<Project> {

    private final Instantiator instantiator

    public IMGLYPlugin(Instantiator instantiator) {
        this.instantiator = instantiator
    }

    @Override
    void apply(Project project) {
        project.extensions.create("vesdk", VESDKConfig, project, instantiator)
    }
}
