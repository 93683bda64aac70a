/*
 * Checks the program's start and its global behaviour: that main opens a window holding the
 * drawing named on the command line, that a chosen theme is saved and used by the next frame, that
 * the keyboard help and licence texts follow the theme, that ReplacingReader swaps byte sequences,
 * and that every message key used in the sources has a text. user.home points at a temporary
 * directory for the whole class and is restored afterwards. Frames come from CanvasTestSupport,
 * and commands run on the event thread through its onEdt helper.
 */
package net.bravavia.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravavia.draw.enums.DrawingType;
import net.bravavia.draw.geom.FigureType;
import net.bravavia.draw.swing.KeyboardHelp;
import net.bravavia.draw.swing.LicenceScreen;
import net.bravavia.draw.util.Messages;
import net.bravavia.draw.util.ReplacingReader;

/** The program's start, its preferences, help screens and texts. */
class StartupTest {

    @TempDir
    static Path home;

    /**
     * The real home directory, kept so restoreHome can put it back.
     */
    static String userHome;

    @BeforeAll
    static void useTemporaryHome() {
        userHome = System.getProperty("user.home");
        // Set before any test builds a frame.
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    static void command(MainFrame frame, String cmd) throws Exception {
        CanvasTestSupport.onEdt(() -> frame.actionPerformed(new ActionEvent(frame, 0, cmd)));
    }

    @Test
    void mainOpensTheWindowWithTheDrawingNamedOnTheCommandLine() throws Exception {
        File file = home.resolve("start.gst").toFile();
        // A separate frame writes a drawing of one square for main to open.
        MainFrame writer = CanvasTestSupport.frame();
        CanvasTestSupport.onEdt(() -> {
            writer.getCanvas().getView().appendItemToCanvas(ShareUtilsTest.figure(FigureType.SQUARE, DrawingType.SQUARE, 10, 10));
            writer.getShare().writeCanvas(file);
        });

        // The window appears asynchronously, so for up to 100 rounds of 100 ms the test looks for
        // a showing MainFrame whose store is not empty.
        Gesticulate.main(new String[] { file.getPath() });

        MainFrame shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof MainFrame m && f.isShowing() && !m.getCanvas().getView().getItemStore().getItems().isEmpty()) {
                    shown = m;
                }
            }
        }
        assertNotNull(shown, "no window with the drawing");
        // The window must have five menus.
        assertEquals(5, shown.getJMenuBar().getMenuCount());
        shown.dispose();
    }

    @Test
    void themeChosenIsSavedAndUsedAtTheNextStart() throws Exception {
        MainFrame frame = CanvasTestSupport.frame();
        command(frame, "DarkTheme");
        // Quit and the window close save the preferences before System.exit, which a test can't run.
        Method save = MainFrame.class.getDeclaredMethod("saveUserPreferences");
        // setAccessible lets the private method be invoked from outside its class.
        save.setAccessible(true);
        save.invoke(frame);

        // A frame built after the save starts in the dark theme, with the dark background 51, 51,
        // 51.
        MainFrame next = CanvasTestSupport.frame();
        assertTrue(next.isDarkTheme());
        assertEquals(new Color(51, 51, 51), next.getCanvas().getBackground());
        // Switches this frame back to the light theme.
        command(next, "LightTheme");
    }

    static Color textColour(JFrame screen) {
        StyledDocument doc = (StyledDocument) CanvasTestSupport.find(screen.getContentPane(), JEditorPane.class).getDocument();
        // Takes the foreground of the character at offset 3 of the loaded document.
        return StyleConstants.getForeground(doc.getCharacterElement(3).getAttributes());
    }

    @Test
    void keyHelpAndLicenceTextFollowTheTheme() throws Exception {
        MainFrame frame = CanvasTestSupport.frame();
        CanvasTestSupport.onEdt(() -> {
            KeyboardHelp help = new KeyboardHelp(frame);
            help.init();
            LicenceScreen licence = new LicenceScreen(frame);
            licence.init();
            // With true the texts are coloured 224, 224, 224; help read again with false turns
            // black.
            help.readDocument(true);
            licence.readDocument(true);
            assertEquals(new Color(224, 224, 224), textColour(help));
            assertEquals(new Color(224, 224, 224), textColour(licence));
            help.readDocument(false);
            assertEquals(Color.black, textColour(help));
        });
    }

    @Test
    void replacingReaderSwapsEverySequenceAndLeavesPartsAlone() throws Exception {
        // In "\c\cf0 a\cf0\cf" both full "\cf0" sequences become "\cf1", while the leading "\c"
        // and the trailing "\cf", which only begin the sequence, pass through unchanged.
        Reader reader = new ReplacingReader(new StringReader("\\c\\cf0 a\\cf0\\cf"), "\\cf0".getBytes(), "\\cf1".getBytes());
        StringWriter out = new StringWriter();
        reader.transferTo(out);
        assertEquals("\\c\\cf1 a\\cf1\\cf", out.toString());
    }

    @Test
    void everyMessageKeyTheCodeUsesHasAText() throws Exception {
        // Captures the string literal of each Messages.get or Messages.format call; keys built at
        // run time are not found.
        Pattern call = Pattern.compile("Messages\\.(?:get|format)\\(\"([^\"]+)\"");
        List<Path> sources;
        // The path is relative, so the test must run from the project root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).toList();
        }
        int keys = 0;
        for (Path source : sources) {
            Matcher m = call.matcher(Files.readString(source));
            while (m.find()) {
                keys++;
                // A text that starts with "!" fails the test, naming the key and its source file.
                assertTrue(!Messages.get(m.group(1)).startsWith("!"), m.group(1) + " in " + source);
            }
        }
        // More than 100 keys found shows that the scan really reached the sources.
        assertTrue(keys > 100);
    }
}
