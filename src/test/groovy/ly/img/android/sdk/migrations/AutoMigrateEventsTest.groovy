/*
 * Runs the migration in the tests' own working directory (target/migration, set in pom.xml) and
 * answers its dialog by clicking one of its buttons, as a user does when no terminal is attached.
 */
package ly.img.android.sdk.migrations

import java.awt.Container
import java.awt.Window
import javax.swing.AbstractButton
import javax.swing.SwingUtilities

import org.gradle.api.GradleScriptException
import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail
import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

public class AutoMigrateEventsTest {

    /**
     * The dialog button is found by exact text equality, so this must match its label character
     * for character.
     */
    private static final String YES = "YES and I have a Backup!"
    /**
     * This is a relative path resolved against the working directory, and every test overwrites
     * the same file with its own source.
     */
    private static final File SOURCE = new File("app/src/main/java/com/x/A.java")

    /**
     * Writes the source file, then clicks the button once the dialog shows.
     */
    private static void answer(String source, String buttonText) {
        // Missing parent folders are created first, so the write below also works on a fresh
        // working directory.
        SOURCE.parentFile.mkdirs()
        SOURCE.text = source
        // The file is written before this thread starts, so it already exists when the test calls
        // replaceLegacyEvents right after answer returns. As a daemon, the thread does not keep
        // the JVM alive.
        Thread.startDaemon {
            AbstractButton button = null
            while (button == null) {
                sleep(100)
                // This polls every 100 ms over every showing window until some nested button's
                // text equals buttonText.
                button = Window.windows.findAll { it.showing }.collectMany { buttons(it) }.find { it.text == buttonText }
            }
            // The click is posted to the Swing event thread rather than made from this polling
            // thread.
            SwingUtilities.invokeLater { button.doClick() }
        }
    }

    private static List<AbstractButton> buttons(Container container) {
        // AbstractButton is tested first because it is itself a Container, so buttons are kept
        // rather than descended into. Other containers are searched recursively, and plain
        // components add nothing.
        container.components.collectMany { it instanceof AbstractButton ? [it] : it instanceof Container ? buttons(it) : [] }
    }

    @Test
    void yesRewritesLegacyEventsAndImports() {
        answer("""package com.x;

import ly.img.android.sdk.PESDKEvents;

class A {
    Object[] events = {PESDKEvents.EditorLoadSettings_SOURCE_IMAGE, PESDKEvents.EditorLoadSettings_SOURCE_IMAGE_INFO, PESDKEvents.EditorLoadSettings_IMAGE_IS_BROKEN, PESDKEvents.TrimSettings_START_TIME};
}
""", YES)
        AutoMigrateEvents.replaceLegacyEvents()

        String migrated = SOURCE.text
        // The expected mapping is EditorLoadSettings_SOURCE_IMAGE to LoadSettings.Event.SOURCE,
        // the _INFO and _IMAGE_IS_BROKEN entries to LoadState.Event, and TrimSettings_START_TIME
        // to TrimSettings.Event.START_TIME.
        assertTrue(migrated, migrated.contains("{LoadSettings.Event.SOURCE, LoadState.Event.SOURCE_INFO, LoadState.Event.IMAGE_IS_BROKEN, TrimSettings.Event.START_TIME}"))
        ["manager.ImglyEventDispatcher", "LoadSettings", "LoadState", "TrimSettings"].each {
            assertTrue(migrated, migrated.contains("import ly.img.android.pesdk.backend.model.state.${it};"))
        }
        assertFalse(migrated, migrated.contains("PESDKEvents"))
    }

    @Test
    void unknownClassIsReportedAfterTheFileIsWritten() {
        answer("import ly.img.android.sdk.PESDKEvents;\nclass A { Object event = PESDKEvents.Foo_BAR; }\n", YES)
        // Foo has no known package, yet the reference is still rewritten. The call then throws,
        // naming the import it could not add.
        GradleScriptException thrown = shouldFail(GradleScriptException) { AutoMigrateEvents.replaceLegacyEvents() }

        assertTrue(thrown.message, thrown.message.contains("Import for Foo.Event.BAR in file: "))
        assertTrue(SOURCE.text.contains("Object event = Foo.Event.BAR;"))
    }

    @Test
    void noStopsBeforeAnyFileIsTouched() {
        String source = "import ly.img.android.sdk.PESDKEvents;\nclass A { Object event = PESDKEvents.TrimSettings_START_TIME; }\n"
        // Clicking the refusing button must abort the run with no rewrite.
        answer(source, "Are you crazy? NO!!!")
        GradleScriptException thrown = shouldFail(GradleScriptException) { AutoMigrateEvents.replaceLegacyEvents() }

        assertTrue(thrown.message, thrown.message.startsWith("Migration stopped"))
        // An equal text shows the file was left exactly as written.
        assertEquals(source, SOURCE.text)
    }
}
