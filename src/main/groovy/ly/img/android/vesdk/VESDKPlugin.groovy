/*
 * Gradle plugin whose behavior all comes from IMGLYPlugin.
 */
package ly.img.android.vesdk

import javax.inject.Inject

import ly.img.android.sdk.IMGLYPlugin

import org.gradle.internal.reflect.Instantiator

public class VESDKPlugin extends IMGLYPlugin {
   /**
    * Gradle injects the Instantiator when it creates this plugin.
    */
   @Inject
    public VESDKPlugin(Instantiator instantiator){
        super(instantiator)
    }
}
