/*
 * Tests the new project wizard with a CSV source, reopening a project and its session of
 * timetables, and the messages shown when a file cannot be parsed or a folder holds no usable
 * project. Every test drives the single program started by Gui.start through its menus and
 * dialogs. The helper csv copies the offer.csv test resource to a new temporary file for each
 * call, and subjects reads the open project's subjects back through its entity manager;
 * TimetableJobsTest and MainJobsTest use csv too. The wizard is walked as a user does: choose a
 * configuration, go on, browse for the file, then go through the mapping and semester pages.
 */
package com.lorvatix.schb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvatix.schb.jp.Subject;
import com.lorvatix.schb.swing.ScheduleTreeTableModel;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.persistence.EntityManager;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 4: a new project from a CSV file, and opening it again; their failures. */
class ProjectJobsTest {

    /**
     * createTempFile already makes an empty file, so the copy needs REPLACE_EXISTING to write the
     * resource over it.
     */
    static File csv() throws Exception {
        File f = Files.createTempFile("offer", ".csv").toFile();
        Files.copy(ProjectJobsTest.class.getResourceAsStream("/offer.csv"), f.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /**
     * Runs the named query SubjectsAndSchedules on the open project and keys the subjects by id;
     * if two carried one id, the later one would be kept.
     */
    static Map<Integer, Subject> subjects() {
        EntityManager em = Util.getProjectFactory().getProject().getEntityManager();
        Map<Integer, Subject> map = new HashMap<>();
        for (Object o : em.createNamedQuery("SubjectsAndSchedules").getResultList())
            map.put(((Subject) o).getId(), (Subject) o);
        em.close();
        return map;
    }

    @Test
    void newProjectFromCsvThenOpen() throws Exception {
        Gui.start();
        File parent = Files.createTempDirectory("projects").toFile();
        // Creates the project folder "semestre" inside a new temporary parent and waits until it
        // is the open project.
        File folder = Gui.newCsvProject(csv(), parent, "semestre");
        Map<Integer, Subject> map = subjects();
        // The sample file holds three subjects, among them 1121, Algebra.
        assertEquals(3, map.size());
        assertEquals("Algebra", map.get(1121).getName());
        JTabbedPane tabs = Gui.find(JTabbedPane.class, t -> t.getTabCount() > 0);
        // The new project opens with a timetable named default, marked unsaved by a trailing
        // asterisk.
        assertEquals("default*", tabs.getTitleAt(0));

        // The tree table: subjects as parents, their groups as children, in Descriptor's columns.
        JXTreeTable table = Gui.find(JXTreeTable.class, t -> "table".equals(t.getName()));
        Gui.edt(() -> {
            List<Object> shown = new ArrayList<>();
            for (TableColumn c : table.getColumns())
                shown.add(c.getHeaderValue());
            assertEquals(List.of("Clave/Grupo", "Asignatura/Profesor", "Semestre/Inicio", "Fin", "lun", "mar",
                    "mié", "jue", "vie", "sáb"), shown);
            int r = 0;
            while (!"Algebra".equals(table.getValueAt(r, 1)))
                r++;
            // Expanding Algebra's row shows its groups under it: three subject rows plus its two
            // groups make 5 rows.
            table.expandRow(r);
            assertEquals(5, table.getRowCount());
            // The order of the groups under the subject is not assumed: group 1 is the first child
            // row when column 0 reads "1", otherwise the second.
            int g = "1".equals(table.getValueAt(r + 1, 0)) ? r + 1 : r + 2;
            // The teachers of a group appear in column 1, joined by a comma and a line break.
            assertEquals("MARIA RUIZ, \nJUAN DIAZ", table.getValueAt(g, 1));
            shown.clear();
            // Columns 4 to 9 are Monday to Saturday; group 1 of Algebra meets Monday, Wednesday
            // and Friday.
            for (int c = 4; c < 10; c++)
                shown.add(table.getValueAt(g, c));
            assertEquals(List.of(true, false, true, false, true, false), shown);
        });

        // A saved timetable is listed in the project's session and reopens as a tab, also when
        // another project was made meanwhile.
        Gui.act("save");
        // Saving drops the asterisk from the tab title.
        Gui.waitFor(() -> "default".equals(tabs.getTitleAt(0)));
        // A second project in the same parent becomes the open one; the tree table stays the same
        // component and only its model is replaced.
        Gui.newCsvProject(csv(), parent, "otro");
        // The current model is kept so the wait below can tell when opening the first project has
        // replaced it.
        Object before = table.getTreeTableModel();
        Gui.act("openProject");
        Gui.chooseFile(folder);
        Gui.click("Descartar todo");
        // The wait needs a new model of the schedule tree-table type and exactly one tab, the
        // timetable saved in the first project's session.
        Gui.waitFor(() -> table.getTreeTableModel() != before
                && table.getTreeTableModel() instanceof ScheduleTreeTableModel && tabs.getTabCount() == 1);
        assertEquals("default", tabs.getTitleAt(0));
        assertEquals(3, subjects().size());
    }

    @Test
    void projectTypesArriveOnTheEventThread() throws Exception {
        Gui.start();
        // The shared executor is held until the list is watched, so the page's loading comes after.
        CountDownLatch hold = new CountDownLatch(1);
        Main.SharedExecutor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // The interrupt status is set again instead of being dropped, so the executor's
                // thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
        Gui.act("newProject");
        JComboBox<?> box = Gui.find(JComboBox.class, c -> "configuration".equals(c.getName()));
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        // The listener records, for each event of the combo box's model, whether it arrived on the
        // event thread; the copy-on-write list lets the test thread read what other threads add.
        Gui.edt(() -> box.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                onEventThread.add(EventQueue.isDispatchThread());
            }

            public void intervalRemoved(ListDataEvent e) {
                onEventThread.add(EventQueue.isDispatchThread());
            }

            public void contentsChanged(ListDataEvent e) {
                onEventThread.add(EventQueue.isDispatchThread());
            }
        }));
        // Releasing the latch lets the project types load only now that the listener is in place.
        hold.countDown();
        // Gui.choose keeps polling until the configuration item has arrived in the box, so the
        // loading has run before Cancel.
        Gui.choose("configuration", "UNAM");
        Gui.click("Cancelar");
        Gui.waitFor(() -> !box.isShowing());
        // At least one event must have been recorded, or the check below would pass with nothing
        // seen.
        assertFalse(onEventThread.isEmpty());
        assertFalse(onEventThread.contains(false), onEventThread.toString());
    }

    @Test
    void nonNumericSubjectIdStopsAtMapping() throws Exception {
        // A temporary folder holding only bad.csv, whose subject id field is A120 and so not a
        // number.
        File dir = Files.createTempDirectory("bad").toFile();
        File bad = new File(dir, "bad.csv");
        Files.writeString(bad.toPath(), "A120,Calculo,1,7:00,9:00,x,,x,,x,,ANA LOPEZ\n");
        Gui.act("newProject");
        Gui.choose("configuration", "UNAM");
        Gui.click("Siguiente >");
        Gui.click("Examinar...");
        Gui.chooseFile(bad);
        // The second Next after choosing the file reaches the mapping page, where reading the
        // subject id fails.
        Gui.click("Siguiente >");
        Gui.click("Siguiente >");
        // The expected text comes from the Messages bundle under Failure.Parsing, so the test
        // follows the bundle's wording.
        String failure = ResourceBundle.getBundle("com/lorvatix/schb/Messages").getString("Failure.Parsing");
        JLabel shown = Gui.find(JLabel.class, l -> failure.equals(l.getText()));
        // The subject id mapping combo still showing proves the wizard stayed on the mapping page.
        Gui.find(JComboBox.class, c -> "subjectID".equals(c.getName()));
        Gui.click("Cancelar");
        Gui.waitFor(() -> !shown.isShowing());
        // After Cancel the folder holds only the CSV file: no project files were written beside
        // it.
        assertEquals(List.of("bad.csv"), List.of(dir.list()));
    }

    @Test
    void folderThatIsNoProjectFailsWithMessage() throws Exception {
        // An empty temporary folder, with no sbproject file in it.
        File folder = Files.createTempDirectory("empty").toFile();
        Gui.act("openProject");
        Gui.chooseFile(folder);
        // The error message must name the folder's path.
        assertTrue(Gui.message().contains(folder.getPath()), Gui.message());
        // Gui.answer only takes a pane whose value is still uninitialized, so it answers the error
        // pane now showing.
        Gui.answer(null, JOptionPane.OK_OPTION);
        assertFalse(Gui.start().isProjectOpen());
        // A project of a type that no plug-in serves
        Files.write(new File(folder, "sbproject").toPath(), "type=NOPE\n".getBytes());
        Gui.act("openProject");
        Gui.chooseFile(folder);
        assertTrue(Gui.message().contains("Plugin NOPE not found!"), Gui.message());
        Gui.answer(null, JOptionPane.OK_OPTION);
        assertFalse(Gui.start().isProjectOpen());
    }
}
