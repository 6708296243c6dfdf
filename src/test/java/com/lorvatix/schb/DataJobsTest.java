package com.lorvatix.schb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.jp.Subject;
import com.lorvatix.schb.swing.CompoundView;

import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageWriterSpi;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeModel;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.jupiter.api.Test;

/** Jobs 13, 14 and 15: export as image, print, update data. */
class DataJobsTest {

    /** A new CSV project whose "default" timetable holds the given groups ("1122/2") and is saved. */
    static TableModel project(String name, String... groups) throws Exception {
        Gui.start();
        Gui.newCsvProject(ProjectJobsTest.csv(), Files.createTempDirectory("projects").toFile(), name);
        // That may return while the project still opens; its tab is the new, unsaved "default".
        CompoundView view = Gui.find(CompoundView.class, v -> v.getTimetable().isModified());
        JXTreeTable tree = Gui.find(JXTreeTable.class, t -> true);
        for (String g : groups)
            Gui.edt(() -> {
                tree.expandAll();
                for (int row = 0; row < tree.getRowCount(); row++)
                    if (tree.getPathForRow(row).getLastPathComponent() instanceof Schedule
                            && g.equals(key((Schedule) tree.getPathForRow(row).getLastPathComponent())))
                        tree.setRowSelectionInterval(row, row);
                tree.getActionMap().get("add").actionPerformed(new ActionEvent(tree, 0, "add"));
            });
        Gui.act("save");
        Gui.waitFor(() -> !view.getTimetable().isModified());
        return (TableModel) view.getTimetable();
    }

    static String key(Schedule s) {
        return s.getSubjectId() + "/" + s.getGrupo();
    }

    /** The groups of the tree table's model and their professors. */
    static Map<String, String> tree(JXTreeTable tree) {
        TreeModel m = tree.getTreeTableModel();
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < m.getChildCount(m.getRoot()); i++) {
            Object subject = m.getChild(m.getRoot(), i);
            for (int j = 0; j < m.getChildCount(subject); j++) {
                Schedule s = (Schedule) m.getChild(subject, j);
                map.put(key(s), s.getProfessor().getName());
            }
        }
        return map;
    }

    /** File > Update with offer.csv, its lines replaced as given (old, new, ...), as a user goes. */
    static void update(String... replaced) throws Exception {
        File f = ProjectJobsTest.csv();
        String csv = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        for (int i = 0; i < replaced.length; i += 2)
            csv = csv.replace(replaced[i], replaced[i + 1]);
        Files.write(f.toPath(), csv.getBytes(StandardCharsets.ISO_8859_1));
        Gui.act("updateData");
        Gui.choose("configuration", "UNAM");
        Gui.click("Siguiente >");
        Gui.click(Main.getApplication().getContext().getResourceMap(com.lorvatix.csv.ReadConfig.class)
                .getString("btnBrowse.text"));
        Gui.chooseFile(f);
        Gui.click("Siguiente >");
        Gui.click("Siguiente >");
        Gui.click("Terminar");
    }

    @Test
    void updateAddsGroupsAndCombinesChangedProfessors() throws Exception {
        TableModel timetable = project("update", "1122/2");
        // Only a new group: the tree shows it all the same.
        update(",,LUIS PEREZ\n1122", ",,LUIS PEREZ\n1120,Calculo,3,17:00,19:00,x,,x,,,,PEDRO SOTO\n1122");
        JXTreeTable table = Gui.find(JXTreeTable.class, t -> true);
        Gui.waitFor(() -> "PEDRO SOTO".equals(tree(table).get("1120/3")));
        // Changed professors: MARIA RUIZ to JUAN DIAZ gives the pair the import already made for
        // 1121/1; ANA LOPEZ and LUIS PEREZ swap, in either order one combined professor.
        update("x,x,,,MARIA RUIZ", "x,x,,,JUAN DIAZ", "x,,ANA LOPEZ\n1120", "x,,LUIS PEREZ\n1120",
                ",,,LUIS PEREZ\n1121", ",,,ANA LOPEZ\n1121");
        Gui.waitFor(() -> !"MARIA RUIZ".equals(tree(table).get("1122/2")));
        Map<String, String> tree = tree(table);
        assertEquals("MARIA RUIZ, \nJUAN DIAZ", tree.get("1122/2"));
        assertEquals("PEDRO SOTO", tree.get("1120/3"));
        Map<Integer, Subject> db = ProjectJobsTest.subjects();
        Map<String, Integer> ids = new HashMap<>();
        for (Subject s : db.values())
            for (Schedule g : s.getSchedules())
                ids.put(key(g), g.getProfessor().getId());
        assertEquals(ids.get("1121/1"), ids.get("1122/2"));
        assertEquals(ids.get("1120/1"), ids.get("1120/2"));
        assertTrue(Set.of("ANA LOPEZ, \nLUIS PEREZ", "LUIS PEREZ, \nANA LOPEZ").contains(tree.get("1120/1")));
        // The open timetable still holds the group, with its combined professor.
        Gui.edt(() -> assertEquals("MARIA RUIZ, \nJUAN DIAZ", timetable.getValueAt(0, 3)));
    }

    /** File > Export > image with the writer of that format, under the file name. */
    static JFileChooser export(File f, String format) {
        Gui.act("exportAsImage");
        JFileChooser c = Gui.find(JFileChooser.class, x -> true);
        Gui.edt(() -> {
            for (FileFilter filter : c.getChoosableFileFilters())
                if (filter.getDescription().endsWith(" " + format))
                    c.setFileFilter(filter);
            c.setSelectedFile(f);
            c.approveSelection();
        });
        return c;
    }

    @Test
    void exportWritesTheWeekAndItsGroups() throws Exception {
        project("export", "1120/1", "1121/2");
        File dir = Files.createTempDirectory("export").toFile();
        File png = new File(dir, "week.png");
        JFileChooser chooser = export(new File(dir, "week"), "PNG");
        int writers = 0;
        for (java.util.Iterator<ImageWriterSpi> i = IIORegistry.getDefaultInstance()
                .getServiceProviders(ImageWriterSpi.class, true); i.hasNext(); i.next())
            writers++;
        assertEquals(writers, chooser.getChoosableFileFilters().length);
        Gui.waitFor(() -> png.length() > 0);
        BufferedImage img = ImageIO.read(png);
        assertEquals(1024, img.getWidth());
        // The list of groups is drawn below the week, in the left half of the last rows.
        boolean drawn = false;
        for (int x = 0; x < 512; x++)
            drawn |= (img.getRGB(x, img.getHeight() - 20) & 0xffffff) != 0xffffff;
        assertTrue(drawn);
    }

    @Test
    void exportKeepsAGivenExtensionAndAsksBeforeReplacing() throws Exception {
        project("extension", "1120/1");
        File dir = Files.createTempDirectory("export").toFile();
        File old = new File(dir, "week.old");
        export(old, "PNG");
        Gui.waitFor(() -> old.length() > 0);
        assertNotNull(ImageIO.read(old));
        assertFalse(new File(dir, "week.old.png").exists());

        File png = new File(dir, "week.png");
        export(new File(dir, "week"), "PNG");
        Gui.waitFor(() -> png.length() > 0);
        assertTrue(png.setLastModified(0));
        export(new File(dir, "week"), "PNG");
        assertTrue(Gui.message().contains("week.png"), Gui.message());
        Gui.answer(null, JOptionPane.NO_OPTION);
        Gui.edt(() -> {});
        assertEquals(0, png.lastModified());
        export(new File(dir, "week"), "PNG");
        Gui.answer(null, JOptionPane.YES_OPTION);
        Gui.waitFor(() -> png.lastModified() != 0);
    }

    /**
     * File > Print to the stand-in printer, chosen in the print dialog, as a user does; answers the
     * pages of the PDF it writes.
     */
    static int print() throws Exception {
        long start = System.currentTimeMillis() - 1000;
        // The print dialog belongs to the active window: the main window once the user clicks in
        // it (Xvfb has no window manager to hand it back when a wizard closes).
        JFrame frame = Gui.start().getFrame();
        Rectangle bounds = frame.getBounds();
        Robot robot = new Robot();
        robot.mouseMove(bounds.x + 5, bounds.y + bounds.height - 5);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Gui.waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() == frame);
        Gui.act("print");
        @SuppressWarnings("rawtypes")
        JComboBox names = Gui.find(JComboBox.class,
                c -> SwingUtilities.getWindowAncestor(c).getClass().getName().equals("sun.print.ServiceDialog"));
        JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(names);
        Gui.edt(() -> names.setSelectedItem("PDF"));
        // Print is the first of the two buttons that close the dialog (Print, Cancel).
        JButton print = Gui.find(JButton.class, b -> Arrays.asList(b.getActionListeners()).contains(dialog));
        Gui.edt(print::doClick);
        // CUPS-PDF writes the job, named after it, into ~/PDF of the user who printed.
        File out = new File(System.getenv("HOME"), "PDF");
        String[] pdf = new String[1];
        Gui.waitFor(() -> {
            for (File f : out.listFiles() == null ? new File[0] : out.listFiles())
                try {
                    if (f.getName().startsWith("default.schb") && f.lastModified() >= start)
                        pdf[0] = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            return pdf[0] != null && pdf[0].trim().endsWith("%%EOF");
        });
        assertTrue(pdf[0].startsWith("%PDF"));
        return pdf[0].split("/Type\\s*/Page[^s]", -1).length - 1;
    }

    @Test
    void printSendsTheTimetableToThePdfPrinter() throws Exception {
        boolean printer = false;
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null))
            printer |= s.getName().equals("PDF");
        assumeTrue(printer, "No CUPS PDF printer here; the README tells how to install it.");
        project("print", "1120/1", "1122/2");
        // One page: the week, and its two groups below it.
        assertEquals(1, print());
    }
}
