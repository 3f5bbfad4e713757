/*
 * Rewrites Java sources under the working directory so that references to constants of a
 * PESDKEvents class become nested Event references on state classes, and the PESDKEvents import is
 * swapped for the imports those references need. The single entry point first asks for
 * confirmation, through the terminal when one is attached or else through a modal Swing dialog,
 * and aborts the build with a GradleScriptException unless the answer is yes. Two static lookup
 * tables feed the rewrite: one redirects a few legacy constant names to new references, the other
 * turns a simple class name into a fully qualified import. Problems that need manual work are
 * collected across all files and reported together in one exception after every file has been
 * written.
 */
package ly.img.android.sdk.migrations

import java.awt.BorderLayout
import java.util.regex.Pattern

import groovy.swing.SwingBuilder

import org.gradle.api.GradleScriptException

public class AutoMigrateEvents {

    /**
     * Compared case-insensitively further down, so a console reply of "yes" or " Yes " also starts
     * the migration.
     */
    private static final String MIGRATION_PROMPT_ANSWER = "YES"
    private static final String MIGRATION_PROMPT_TEXT = "This migration can produce wrong results please, make a backup of your code!!!"
    private static final String CONSOLE_PROMPT_SUFFIX = "If you have a backup, Type \"${MIGRATION_PROMPT_ANSWER}\" to start the migration.\n"

    /**
     * Keyed by the constant name after "PESDKEvents."; a hit supplies the reference that would
     * otherwise be derived from that name itself.
     */
    private static HashMap<String, String> legacyEvents = new HashMap<>()

    static {
        legacyEvents.put("EditorLoadSettings_SOURCE_IMAGE", "LoadSettings.Event.SOURCE")
        legacyEvents.put("EditorLoadSettings_SOURCE_IMAGE_INFO", "LoadState.Event.SOURCE_INFO")

        legacyEvents.put("EditorLoadSettings_IMAGE_IS_BROKEN", "LoadState.Event.IMAGE_IS_BROKEN")
    }

    /**
     * Keyed by the class name cut from before the first dot of a new reference; a name missing
     * here gets no import and is reported as an issue instead.
     */
    private static HashMap<String, String> imports = new HashMap<>()

    static {
        imports.put("AssetConfig", "ly.img.android.pesdk.backend.model.state.AssetConfig")
        imports.put("BrushSettings", "ly.img.android.pesdk.backend.model.state.BrushSettings")
        imports.put("CameraSettings", "ly.img.android.pesdk.backend.model.state.CameraSettings")
        imports.put("CameraState", "ly.img.android.pesdk.backend.model.state.CameraState")
        imports.put("ColorAdjustmentSettings", "ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings")
        imports.put("ColorPipetteState", "ly.img.android.pesdk.backend.model.state.ColorPipetteState")
        imports.put("EditorSaveSettings", "ly.img.android.pesdk.backend.model.state.EditorSaveSettings")
        imports.put("EditorShowState", "ly.img.android.pesdk.backend.model.state.EditorShowState")
        imports.put("FilterSettings", "ly.img.android.pesdk.backend.model.state.FilterSettings")
        imports.put("FocusSettings", "ly.img.android.pesdk.backend.model.state.FocusSettings")
        imports.put("FrameSettings", "ly.img.android.pesdk.backend.model.state.FrameSettings")
        imports.put("HistoryState", "ly.img.android.pesdk.backend.model.state.HistoryState")
        imports.put("ImageStickerLayerSettings", "ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings")
        imports.put("LayerListSettings", "ly.img.android.pesdk.backend.model.state.LayerListSettings")
        imports.put("LoadSettings", "ly.img.android.pesdk.backend.model.state.LoadSettings")
        imports.put("LoadState", "ly.img.android.pesdk.backend.model.state.LoadState")
        imports.put("OverlaySettings", "ly.img.android.pesdk.backend.model.state.OverlaySettings")
        imports.put("PhotoEditorSaveSettings", "ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings")
        imports.put("ProgressState", "ly.img.android.pesdk.backend.model.state.ProgressState")
        imports.put("SaveSettings", "ly.img.android.pesdk.backend.model.state.SaveSettings")
        imports.put("TextDesignLayerSettings", "ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings")
        imports.put("TextLayerSettings", "ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings")
        imports.put("TransformSettings", "ly.img.android.pesdk.backend.model.state.TransformSettings")
        imports.put("TrimSettings", "ly.img.android.pesdk.backend.model.state.TrimSettings")
        imports.put("UiConfigAdjustment", "ly.img.android.pesdk.ui.model.state.UiConfigAdjustment")
        imports.put("UiConfigAspect", "ly.img.android.pesdk.ui.model.state.UiConfigAspect")
        imports.put("UiConfigBrush", "ly.img.android.pesdk.ui.model.state.UiConfigBrush")
        imports.put("UiConfigFilter", "ly.img.android.pesdk.ui.model.state.UiConfigFilter")
        imports.put("UiConfigFocus", "ly.img.android.pesdk.ui.model.state.UiConfigFocus")
        imports.put("UiConfigFrame", "ly.img.android.pesdk.ui.model.state.UiConfigFrame")
        imports.put("UiConfigMainMenu", "ly.img.android.pesdk.ui.model.state.UiConfigMainMenu")
        imports.put("UiConfigOverlay", "ly.img.android.pesdk.ui.model.state.UiConfigOverlay")
        imports.put("UiConfigSticker", "ly.img.android.pesdk.ui.model.state.UiConfigSticker")
        imports.put("UiConfigText", "ly.img.android.pesdk.ui.model.state.UiConfigText")
        imports.put("UiConfigTextDesign", "ly.img.android.pesdk.ui.model.state.UiConfigTextDesign")
        imports.put("UiConfigTrim", "ly.img.android.pesdk.ui.model.state.UiConfigTrim")
        imports.put("UiState", "ly.img.android.pesdk.ui.model.state.UiState")
        imports.put("UiStateMenu", "ly.img.android.pesdk.ui.model.state.UiStateMenu")
        imports.put("UiStateSticker", "ly.img.android.pesdk.ui.model.state.UiStateSticker")
        imports.put("VideoState", "ly.img.android.pesdk.backend.model.state.VideoState")
    }

    /**
     * Blocks until the user answers, then scans and rewrites files in place; it throws either
     * before touching any file when refused, or after all files were written when issues were
     * found.
     */
    public static void replaceLegacyEvents() {
        // Null when the JVM has no attached terminal, which selects the dialog path below.
        def console = System.console()
        String answer = "NO"
        if (console != null) {
            // Only works when started from terminal not through a IDE
            answer = console.readLine("> ${MIGRATION_PROMPT_TEXT} ${CONSOLE_PROMPT_SUFFIX}").trim().toLowerCase()
        } else {
            // If console is not available popup swing window instand. Not available in headless mode
            System.setProperty("java.awt.headless", "false")
            // edt runs the builder closure on the Swing event thread and waits for it, so together
            // with the modal dialog the call returns only after a button disposed it, and answer
            // is set before it is checked below.
            new SwingBuilder().edt {
                dialog(
                        modal: true, // Otherwise the build will continue running before you closed the dialog
                        title: 'Imgly AutoMigration v6 to v7', // Dialog title
                        alwaysOnTop: true, // Keep the dialog above other windows
                        resizable: false, // Don't allow the user to resize the dialog
                        locationRelativeTo: null, // Place dialog in center of the screen
                        pack: true, // We need to pack the dialog (so it will take the size of it's children
                        show: true // Let's show it
                ) {
                    vbox { // Let's put everything in one vertical column
                        panel(constraints: BorderLayout.CENTER) {
                            label(text: MIGRATION_PROMPT_TEXT)
                        }
                        panel(constraints: BorderLayout.CENTER) {
                            label(text: 'Do you want to start the migration now?')
                        }
                        panel(constraints: BorderLayout.SOUTH) { // Put the buttons in another panel
                            // The closure writes to the enclosing local answer; closing the window
                            // without pressing a button leaves it at its initial "NO".
                            button(defaultButton: false, text: 'YES and I have a Backup!', actionPerformed: {
                                answer = "YES"
                                dispose()
                            })
                            button(defaultButton: true, text: 'Are you crazy? NO!!!', actionPerformed: {
                                answer = "NO"
                                dispose()
                            })
                        }
                    }
                }
            }
        }
        // Both sides are lowercased and the reply trimmed, so console input that differs only in
        // case or surrounding spaces still matches.
        if (answer.trim().toLowerCase() != MIGRATION_PROMPT_ANSWER.toLowerCase()) {
            throw new GradleScriptException("Migration stopped, because answer is not \"${MIGRATION_PROMPT_ANSWER}\" ", new RuntimeException())
        }

        // Accumulates one line per unresolved import across every file, so a single run reports
        // all of them together.
        String issues = ""
        // Walks the whole tree below the process working directory; only files whose absolute path,
        // with any separator read as "/", contains "/src/" and ends in ".java" are processed.
        new File(".").eachFileRecurse { file ->
            if (file.isFile() && file.absolutePath.replace(File.separator, "/").contains("/src/") && file.absolutePath.endsWith(".java")) {
                // Reads the whole file as one string with the platform default charset; the same
                // charset is used when it is written back.
                def content = file.text
                // These two flags decide whether the file is written back and which message is
                // printed.
                boolean foundOldEvents = false
                boolean importsReplaced = false

                // A set so that a class referenced by several constants is imported once; its
                // iteration order, and so the order of the added imports, is not fixed.
                HashSet<String> eventClassPaths = new HashSet<>()

                // The matcher runs over the original text, so replacing into content inside the
                // loop does not change which matches are visited; group 1 is the constant name,
                // group 0 the whole "PESDKEvents.NAME" text.
                def eventMatches = content =~ /PESDKEvents[.](\w*)/

                for (eventMatch in eventMatches) {
                    String oldEventReference = eventMatch[1]
                    String newEventReference
                    String legacyEventReplacement = legacyEvents.get(oldEventReference)
                    if (legacyEventReplacement != null) {
                        newEventReference = legacyEventReplacement
                    } else {
                        // Only the first underscore becomes ".Event.", e.g. an unmapped name
                        // "TrimSettings_START_TIME" turns into "TrimSettings.Event.START_TIME".
                        newEventReference = oldEventReference.replaceFirst("_", ".Event.")
                    }
                    // The class name is the new reference up to its first dot, so for the legacy
                    // entries the lookup uses their new class such as "LoadState".
                    String eventClass = newEventReference.split(/\./)[0]
                    String eventClassPath = imports.get(eventClass)
                    if (eventClassPath != null) {
                        eventClassPaths.add(eventClassPath)
                    } else {
                        issues += "Import for ${newEventReference} in file: ${file.absolutePath} not found you need to fix this manually.\n"
                    }
                    // Replaces every occurrence of the matched whole name at once, but not a longer
                    // name that begins with it; a later match of the same text then finds nothing
                    // left to replace.
                    content = content.replaceAll(Pattern.quote(eventMatch[0]) + /\b/, newEventReference)
                    foundOldEvents = true
                }

                // The dispatcher import is always included, followed by one line per collected
                // class path.
                String importContent = "import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;\n"
                for (String eventClassPath in eventClassPaths) {
                    importContent += "import ${eventClassPath};\n"
                }

                // Matches an import of PESDKEvents from any package, for example "import
                // a.b.PESDKEvents;".
                def importMatches = content =~ /import (\w*[.])*PESDKEvents;/

                // The first legacy import is replaced by all needed imports, further ones are removed
                for (importMatch in importMatches) {
                    content = content.replace(importMatch[0], importContent)
                    // Emptied after its first use, so later matches are replaced by an empty
                    // string; if the file has no PESDKEvents import, the new imports are never
                    // inserted.
                    importContent = ""
                    importsReplaced = true
                }

                // Files with neither old events nor a legacy import are left untouched on disk.
                if (foundOldEvents || importsReplaced) {

                    if (!foundOldEvents && importsReplaced) {
                        println "Replace legacy imports in file: ${file.absolutePath}"
                    } else {
                        println "Replace events in file: ${file.absolutePath}, and added imports"
                    }

                    // Overwrites the source in place with no copy kept, which is why the prompt
                    // asks for a backup beforehand.
                    file.text = content
                }
            }
        }
        // Thrown only after the walk ends, so all rewritten files are already saved even when the
        // build fails here.
        if (!issues.trim().empty) {
            throw new GradleScriptException("!!!! Migration is done with issues !!!!\n" + issues, new RuntimeException())
        }
        // Reached only when no issue was collected in any file.
        println "\n\nMigration done successfully!"
    }
}
