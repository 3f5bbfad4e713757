/*
 * Applies the plugin id from the built classes in a real Gradle build of its own.
 */
package ly.img.android.vesdk

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

public class VESDKPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    @Test
    void appliedPluginRegistersVesdkExtensionAsVESDKConfig() {
        // This is the directory or jar holding the compiled plugin, which the build script puts on
        // its classpath so the plugin id resolves from these classes.
        String classes = new File(VESDKPlugin.protectionDomain.codeSource.location.toURI()).path
        File build = folder.newFile("build.gradle")
        // ${classes} is filled in here, while the escaped \${vesdk ...} is left for Gradle to
        // evaluate inside the build script.
        build.text = """buildscript { dependencies { classpath files('${classes}') } }
apply plugin: 'ly.img.android.vesdk'
println "vesdk is a VESDKConfig: \${vesdk instanceof ly.img.android.vesdk.VESDKConfig}"
"""
        // This needs gradle on the PATH. The help task still configures the build, which runs the
        // apply and the println, and stderr is merged so failures land in the output.
        Process gradle = new ProcessBuilder("gradle", "--no-daemon", "-q", "-b", build.path, "help").redirectErrorStream(true).start()
        // Reading the output to its end before waitFor keeps the process from blocking on a full
        // pipe.
        String output = gradle.inputStream.text
        assertEquals(output, 0, gradle.waitFor())
        assertTrue(output, output.contains("vesdk is a VESDKConfig: true"))
    }
}
