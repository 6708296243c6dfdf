/*
 * Drives the one running program through Gui to check its start-up window, the help and about
 * windows, the preview launchers and leaving it through File > Exit. The tests in the JVM share
 * the program Gui.start launched, so each closes the windows it opened. The exit test instead runs
 * this class's own main in a child JVM with a temporary home folder; that main starts the program,
 * opens the file menu and clicks the exit item, and the parent then reads the preference files the
 * child wrote back. An assertion failing inside Gui.edt runs on the event thread and reaches the
 * test wrapped in an AssertionError.
 */
package com.lorvatix.schb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvatix.csv.ReadConfig;
import com.lorvatix.schb.swing.SaveDialog;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.jdesktop.application.ApplicationAction;
import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 16 and 17 (start, help, exit) and the preview launchers. */
class MainJobsTest {

    /**
     * The help page's title, matched both as the HTMLView window title and as the title property
     * of the page document that the preview launcher shows.
     */
    static final String HELP_TITLE = "Instrucciones del Constructor de horarios";

    @Test
    void startShowsMenusToolbarAndStatusBar() {
        // Gui.start returns the view already running if an earlier test started it, so this test
        // does not depend on the order tests run in.
        MainView view = Gui.start();
        Gui.edt(() -> {
            JMenuBar bar = view.getMenuBar();
            // Collects the menu bar's menu titles first, then the items of the first menu in
            // order; separators are not JMenuItems and are skipped, so the expected list is three
            // titles followed by ten item texts.
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < bar.getMenuCount(); i++)
                texts.add(bar.getMenu(i).getText());
            for (Component c : bar.getMenu(0).getMenuComponents())
                if (c instanceof JMenuItem)
                    texts.add(((JMenuItem) c).getText());
            assertEquals(List.of("Archivo", "Herramientas", "Ayuda", "Nuevo proyecto...", "Nuevo horario...",
                    "Abrir proyecto...", "Guardar", "Guardar todo", "Cerrar proyecto", "Actualizar datos...",
                    "Exportar", "Imprimir...", "Salir"), texts);
            assertTrue(view.getStatusBar().isShowing());
        });
        // The first showing tool bar in any window is taken as the main window's.
        JToolBar tools = Gui.find(JToolBar.class, t -> true);
        Gui.edt(() -> {
            for (Component c : tools.getComponents())
                if (c instanceof JButton) {
                    JButton b = (JButton) c;
                    // The button's name is the failure message, so a failure identifies the button
                    // without an icon.
                    assertNotNull(b.getIcon(), b.getName());
                    // Only buttons whose action is an ApplicationAction are required to carry a
                    // tooltip; other buttons may have none.
                    if (b.getAction() instanceof ApplicationAction)
                        assertNotNull(b.getToolTipText(), b.getName());
                }
        });
    }

    /** Runs the program alone, as the start command does, and leaves it through File > Exit. */
    public static void main(String[] args) {
        // Any failure is printed and ends the JVM with status 2, so the parent test sees a
        // non-zero exit code and the stack trace in its log; on success the JVM ends through the
        // program's own exit.
        try {
            Gui.start();
            JMenu file = Gui.find(JMenu.class, m -> "fileMenu".equals(m.getName()));
            // Clicking the menu opens its popup, which makes the exit item showing so Gui.click
            // can find it.
            Gui.edt(file::doClick);
            Gui.click("Salir");
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(2);
        }
    }

    @Test
    void exitEndsTheProgramAndStoresPreferences(@TempDir File home) throws Exception {
        // The child JVM gets this folder's parent as user.home, so the program reads and writes
        // its storage folder inside the temporary directory.
        File storage = new File(home, ".schb");
        storage.mkdirs();
        // Each pair is a storage file name and one key to seed it with; the seeded text is a
        // properties XML document with no XML declaration, so a declaration found afterwards shows
        // the program rewrote the file.
        String[][] files = {{Main.PREFERENCES, "savePath"}, {Main.PLUGIN_PROPERTIES, "UNAM.url"}};
        for (String[] f : files)
            Files.writeString(new File(storage, f[0]).toPath(), "<!DOCTYPE properties SYSTEM "
                    + "\"http://java.sun.com/dtd/properties.dtd\"><properties><entry key=\"" + f[1]
                    + "\">kept</entry></properties>");
        // The child runs this class's main on the test's class path, with its error output merged
        // into its standard output for the failure message.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), getClass().getName())
                .redirectErrorStream(true).start();
        // A child still running after 60 seconds is killed, so the test fails on its exit code
        // instead of hanging.
        if (!p.waitFor(60, TimeUnit.SECONDS))
            p.destroyForcibly();
        String log = new String(p.getInputStream().readAllBytes());
        // Exit code 0 means the program ended through its own exit and main never reached
        // System.exit(2).
        assertEquals(0, p.waitFor(), log);
        for (String[] f : files) {
            String text = Files.readString(new File(storage, f[0]).toPath());
            // Loaded at start, then written again on exit (the writer adds the XML declaration).
            assertTrue(text.startsWith("<?xml") && text.contains(f[1] + "\">kept<"), text);
        }
    }

    @Test
    void helpShowsTutorialAndAboutBox() {
        // The tutorial window is found by its title and disposed so no stray window is left for
        // later tests.
        Gui.act("showTutorial");
        HTMLView help = Gui.find(HTMLView.class, h -> HELP_TITLE.equals(h.getTitle()));
        Gui.edt(help::dispose);
        Gui.act("showAboutBox");
        // The about box's labels are found by their component names, not their position.
        assertEquals("Constructor de horarios", Gui.find(JLabel.class, l -> "appTitleLabel".equals(l.getName())).getText());
        JLabel version = Gui.find(JLabel.class, l -> "appVersionLabel".equals(l.getName()));
        assertEquals("1.0", version.getText());
        Gui.click("Cerrar");
        // Waiting until the label stops showing makes sure the about box has closed before the
        // next test runs.
        Gui.waitFor(() -> !version.isShowing());
    }

    @Test
    void previewLaunchersShowTheirPages() throws Exception {
        Gui.start();
        // The HTMLView launcher shows the help page on its own; the page is found by its
        // document's title property.
        HTMLView.main(new String[0]);
        JTextPane page = Gui.find(JTextPane.class, t -> HELP_TITLE.equals(t.getDocument().getProperty(Document.TitleProperty)));
        Gui.edt(() -> SwingUtilities.getWindowAncestor(page).dispose());

        SaveDialog.main(new String[0]);
        SaveDialog dialog = Gui.find(SaveDialog.class, d -> true);
        Gui.click("Descartar todo");
        Gui.waitFor(() -> !dialog.isShowing());
        assertEquals(SaveDialog.RET_OK, dialog.getReturnStatus());

        // The ReadConfig launcher shows the CSV reading page alone; until a file is chosen it
        // shows the prompt label and keeps Terminar disabled.
        ReadConfig.main(new String[0]);
        JButton finish = Gui.find(JButton.class, b -> "Terminar".equals(b.getText()));
        Gui.find(JLabel.class, l -> "Seleccione un archivo CSV.".equals(l.getText()));
        assertFalse(finish.isEnabled());
        Gui.click("Examinar...");
        Gui.chooseFile(ProjectJobsTest.csv());
        // Waits for a table inside the ReadConfig page with 7 rows, its preview of the sample CSV
        // file.
        Gui.find(JXTable.class, t -> SwingUtilities.getAncestorOfClass(ReadConfig.class, t) != null && t.getRowCount() == 7);
        // The escape mode chosen reaches the read options
        JComboBox<?> escape = Gui.find(JComboBox.class, c -> c.getItemCount() == 2);
        Gui.edt(() -> escape.setSelectedIndex(1));
        ReadConfig readConfig = (ReadConfig) SwingUtilities.getAncestorOfClass(ReadConfig.class, escape);
        // Selecting index 1 on the event thread must already have set escape mode 1 in the
        // configuration the page builds.
        assertEquals(1, readConfig.getConfiguration().getEscapeMode());
        Gui.click("Terminar");
        Gui.waitFor(() -> !finish.isShowing());
    }
}
