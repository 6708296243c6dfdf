/*
 * Drives timetable editing in an open project: adding groups from the subject tree, selecting and
 * deleting in the design and table views, colours, undo and redo, saving, closing, reopening and
 * the project's list of timetable files. Most tests begin with fresh, which discards whatever
 * project an earlier test left open, creates a new CSV project and stores the window's tab pane
 * and timetable list in the static fields tabs and list that the helpers read. Helpers read Swing
 * state through get, which runs a supplier on the event thread and hands its value back, or change
 * it inside Gui.edt. Mouse and key input is dispatched straight to the components rather than
 * posted to the event queue, so it has taken effect when Gui.edt returns and the next assertion
 * can check it.
 */
package com.lorvatix.schb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.jp.Subject;
import com.lorvatix.schb.mvc.Timetable;
import com.lorvatix.schb.swing.CompoundView;
import com.lorvatix.schb.swing.ScheduleView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;
import org.junit.jupiter.api.Test;

/** Jobs 5 to 12: composing timetables, undo, colours, saving and the project's list of them. */
class TimetableJobsTest {

    /**
     * The program is given the opaque Color.RED and Color.GREEN through the colour chooser and the
     * tests expect these alpha-200 colours back from the timetable, so chosen colours are stored
     * with alpha 200.
     */
    static final Color RED = new Color(255, 0, 0, 200), GREEN = new Color(0, 255, 0, 200);
    /** The main window's tabs and list of the project's timetables. */
    static JTabbedPane tabs;
    /**
     * Set by fresh; coloursPastTheThirtySecondGroupComeBack makes its own project and sets only
     * tabs.
     */
    static JList<?> list;

    @Test
    void twoTimetablesComeBackAfterReopenThenRenameAndDelete() throws Exception {
        // A new project named "dos" with its default timetable open.
        File folder = fresh("dos");
        newTimetable("A");
        Gui.waitFor(() -> "A*".equals(title()));
        // Only checks that the new tab's close button fits within its tab header; the button is
        // not clicked.
        closeButton("A*");
        // Captured on the event thread as the selected tab's timetable, the new A.
        Timetable a = get(TimetableJobsTest::current);
        add(1120, "1", false);
        add(1121, "2", true);
        add(1122, "1", false);
        // 1122/1 is added a second time and subject 1120's own row after it; the expected list
        // holds neither, so adding a present group or a subject row leaves the timetable
        // unchanged.
        add(1122, "1", true);
        add(1120, null, false);
        assertEquals(List.of("1120/1", "1121/2", "1122/1"), groups(a));

        // Colour of the span clicked (the third group, Monday 13:00), undone and redone.
        ScheduleView sv = Gui.find(ScheduleView.class, v -> v.getTimetable() == a);
        // The action belongs to the schedule view's action map and stays disabled until a span in
        // the view is selected.
        javax.swing.Action setColor = Main.getApplication().getContext().getActionMap(sv).get("setColor");
        assertFalse(setColor.isEnabled());
        Gui.edt(() -> click(sv, at(sv, 0, 13), 0, 1));
        assertTrue(setColor.isEnabled());
        Gui.act(sv, "setColor");
        choose(Color.RED);
        // groupsOf keeps the timetable's order, which is the order the groups were added, so index
        // 2 is 1122/1.
        Schedule fisica = groupsOf(a).get(2);
        Gui.waitFor(() -> RED.equals(a.getColor(fisica)));
        Gui.edt(button("btnUndo")::doClick);
        // After undo the group reports the timetable's background, which is the colour of a group
        // with none of its own.
        assertEquals(a.getBackground(), a.getColor(fisica));
        Gui.edt(button("btnRedo")::doClick);
        assertEquals(RED, a.getColor(fisica));
        Color monday = shade(sv, 0, 13, false), wednesday = shade(sv, 2, 13, false);
        // The red group painted over the white view at alpha 200 still reads with red above 240
        // and green below 80, while Wednesday at that hour has no span and stays white.
        assertTrue(monday.getRed() > 240 && monday.getGreen() < 80, monday.toString());
        assertEquals(Color.WHITE, wednesday);
        // A repaint of a strip inside the span (as a scroll exposes one) paints the span there too.
        assertEquals(monday, shade(sv, 0, 13, true));
        // The default colour is the timetable's background, shown below as its getBackground.
        Gui.act(sv, "setDefaultColor");
        choose(Color.GREEN);
        Gui.waitFor(() -> GREEN.equals(a.getBackground()));
        Gui.act("save");
        Gui.waitFor(() -> "A".equals(title()));

        newTimetable("A");
        // A second timetable named A is refused with the schedule.exists message; after OK a new
        // name prompt follows, answered with B.
        assertEquals(Main.getApplication().getContext().getResourceMap(MainView.class).getString("schedule.exists"),
                Gui.message());
        Gui.answer(null, JOptionPane.OK_OPTION);
        Gui.answer("B", JOptionPane.OK_OPTION);
        Gui.waitFor(() -> "B*".equals(title()));
        add(1120, "2", false);
        add(1121, "1", false);
        add(1122, "2", false);
        Gui.act("saveAll");
        // Saving all leaves the main view with no dirty timetables.
        Gui.waitFor(() -> Gui.start().getDirtyOnes().isEmpty());

        // "default" changed and its change discarded in the save dialog: the session leaves it out.
        Gui.edt(() -> tabs.setSelectedIndex(tabs.indexOfTab("default")));
        // Adding a group to default marks it modified, so closing the project raises the save
        // dialog.
        add(1120, "1", false);
        Gui.act("close");
        Gui.click("Descartar todo");
        Gui.waitFor(() -> !Gui.start().isProjectOpen());
        Gui.act("openProject");
        Gui.chooseFile(folder);
        // Only A and B reopen as tabs, in that order; default stays out of the session since its
        // change was discarded.
        Gui.waitFor(() -> Gui.start().isProjectOpen() && titles().equals(List.of("A", "B")));
        Timetable a2 = get(() -> tab("A")), b2 = get(() -> tab("B"));
        assertEquals(List.of("1120/1", "1121/2", "1122/1"), groups(a2));
        assertEquals(List.of("1120/2", "1121/1", "1122/2"), groups(b2));
        assertEquals(RED, a2.getColor(groupsOf(a2).get(2)));
        // Group 1120/1 never got a colour, so it reports the background set to GREEN.
        assertEquals(GREEN, a2.getColor(groupsOf(a2).get(0)));
        // The list's order is not checked, so the file names are compared as a set.
        assertEquals(Set.of("default.schb", "A.schb", "B.schb"), new HashSet<>(listed()));

        // The list: a double-click opens a timetable or selects its tab; its popup renames, deletes.
        doubleClickListed("default.schb");
        Gui.waitFor(() -> "default".equals(title()));
        // Opened from its file, default has no groups, since the group added to it was never
        // saved.
        assertEquals(0, get(TimetableJobsTest::current).size());
        doubleClickListed("A.schb");
        Gui.waitFor(() -> "A".equals(title()));
        selectListed("A.schb");
        Gui.act("rename");
        Gui.answer("C", JOptionPane.OK_OPTION);
        // Renaming A to C keeps the tab's place, so the titles read C, B, default, and the old
        // file is gone.
        Gui.waitFor(() -> listed().contains("C.schb") && titles().equals(List.of("C", "B", "default")));
        assertFalse(new File(folder, "A.schb").exists());
        selectListed("B.schb");
        Gui.act("delete");
        // YES confirms the delete, which removes the tab, the list entry and the file.
        Gui.answer(null, JOptionPane.YES_OPTION);
        Gui.waitFor(() -> !listed().contains("B.schb") && titles().equals(List.of("C", "default")));
        // Only files ending in .schb are counted.
        assertEquals(Set.of("default.schb", "C.schb"), Set.of(folder.list((d, n) -> n.endsWith(".schb"))));
    }

    @Test
    void selectionDeleteUndoInBothViewsAndClosingAsks() throws Exception {
        // A new project "editar" whose default timetable gets three groups and is saved, giving a
        // saved point for the undo checks.
        File folder = fresh("editar");
        Timetable t = get(TimetableJobsTest::current);
        add(1120, "1", false);
        add(1121, "2", false);
        add(1122, "1", false);
        Gui.act("save");
        Gui.waitFor(() -> "default".equals(title()));

        // Click Calculo 1, Ctrl-click Algebra 2, Shift-click Calculo 1 off again; Delete.
        ScheduleView sv = Gui.find(ScheduleView.class, v -> v.getTimetable() == t);
        Gui.edt(() -> {
            click(sv, at(sv, 0, 7), 0, 1);
            click(sv, at(sv, 1, 7), InputEvent.CTRL_DOWN_MASK, 1);
            click(sv, at(sv, 2, 7), InputEvent.SHIFT_DOWN_MASK, 1);
            // press goes through the view's key bindings, so Delete acts on the selection the
            // three clicks just left: only Algebra 2.
            press(sv, KeyEvent.VK_DELETE);
        });
        assertEquals(List.of("1120/1", "1122/1"), groups(t));
        assertEquals("default*", get(TimetableJobsTest::title));
        AbstractButton undo = button("btnUndo"), redo = button("btnRedo");
        // The undo button's tooltip names the edit it would undo, ending with the deleted group's
        // subject name and number.
        assertTrue(undo.getToolTipText().endsWith("delete Algebra 2"), undo.getToolTipText());
        Gui.edt(undo::doClick);
        assertEquals(List.of("1120/1", "1121/2", "1122/1"), groups(t));
        // Undoing back to the saved state clears the asterisk again.
        assertEquals("default", get(TimetableJobsTest::title));
        assertTrue(redo.getToolTipText().endsWith("delete Algebra 2"), redo.getToolTipText());
        Gui.edt(redo::doClick);
        assertEquals("default*", get(TimetableJobsTest::title));
        // This undo restores the three groups before the drag.
        Gui.edt(undo::doClick);

        // A drag from Monday 7:30 to Tuesday 8:30 takes both morning groups, not the afternoon one.
        Gui.edt(() -> {
            // The press at Monday 7 and drag to Tuesday 8 are sent directly, and the view is
            // painted mid-drag as a real drag would, before the release.
            Point from = at(sv, 0, 7), to = at(sv, 1, 8);
            sv.dispatchEvent(mouse(sv, MouseEvent.MOUSE_PRESSED, from, 0, 1));
            sv.dispatchEvent(mouse(sv, MouseEvent.MOUSE_DRAGGED, to, InputEvent.BUTTON1_DOWN_MASK, 0));
            sv.paintImmediately(sv.getVisibleRect());
            sv.dispatchEvent(mouse(sv, MouseEvent.MOUSE_RELEASED, to, 0, 1));
            press(sv, KeyEvent.VK_DELETE);
        });
        // The drag selected 1120/1 and 1121/2, so Delete leaves only 1122/1.
        assertEquals(List.of("1122/1"), groups(t));
        Gui.edt(undo::doClick);
        assertEquals(List.of("1120/1", "1121/2", "1122/1"), groups(t), "undo puts the groups back at their rows");

        // The table view: two rows selected, Delete.
        Gui.click("Tabla");
        JXTable rows = Gui.find(JXTable.class, x -> x.getModel() == t);
        assertEquals("Asignatura", rows.getColumnModel().getColumn(1).getHeaderValue());
        Gui.edt(() -> {
            rows.setRowSelectionInterval(0, 1);
            press(rows, KeyEvent.VK_DELETE);
        });
        // Rows 0 and 1 were deleted, so one of the three groups remains.
        assertEquals(1, t.size());

        // Closing the modified tab asks: Cancel keeps it, No closes it and the file keeps 3 groups.
        closeTab("default*");
        Gui.answer(null, JOptionPane.CANCEL_OPTION);
        Gui.waitFor(() -> titles().equals(List.of("default*")));
        closeTab("default*");
        Gui.answer(null, JOptionPane.NO_OPTION);
        Gui.waitFor(() -> titles().isEmpty());
        doubleClickListed("default.schb");
        Gui.waitFor(() -> "default".equals(title()));
        // Reopened from its file, default holds the three groups saved, not the one left after the
        // deletes.
        assertEquals(3, get(TimetableJobsTest::current).size());

        // File > Close with unsaved timetables: Cancel keeps the project; save one; save all.
        newTimetable("X");
        Gui.waitFor(() -> "X*".equals(title()));
        newTimetable("Y");
        Gui.waitFor(() -> "Y*".equals(title()));
        add(1121, "1", false);
        Gui.act("close");
        // The button text comes from UIManager, so it follows the look and feel's locale; Cancel
        // leaves the project open.
        Gui.click(UIManager.getString("OptionPane.cancelButtonText"));
        Gui.act("close");
        JList<?> unsaved = Gui.find(JList.class, l -> "list".equals(l.getName()));
        // The save dialog lists the unsaved timetables by name: X, new, and Y, new and changed.
        assertEquals(List.of("X", "Y"), get(() -> names(unsaved)));
        Gui.edt(() -> unsaved.setSelectedIndex(0));
        // Saving the selected entry writes X.schb and removes X from the list.
        Gui.click("Guardar");
        Gui.waitFor(() -> names(unsaved).equals(List.of("Y")));
        assertTrue(new File(folder, "X.schb").exists());
        // Saving all writes Y.schb and lets the close go on.
        Gui.click("Guardar todo");
        Gui.waitFor(() -> !Gui.start().isProjectOpen());
        assertTrue(new File(folder, "Y.schb").exists());
    }

    @Test
    void modifiedMarkFollowsTheSavedPoint() throws Exception {
        // The undo manager is driven directly on the event thread, without the toolbar buttons.
        fresh("marca");
        Timetable t = get(TimetableJobsTest::current);
        JXTreeTable tree = Gui.find(JXTreeTable.class, x -> "table".equals(x.getName()));
        Gui.edt(() -> {
            tree.expandAll();
            // Row 0 is the first subject, and rows 1 and 2 are taken as its first two groups.
            Schedule s0 = (Schedule) tree.getPathForRow(1).getLastPathComponent();
            Schedule s1 = (Schedule) tree.getPathForRow(2).getLastPathComponent();
            t.add(s0);
            t.getUndoManager().undo();
            assertTrue(t.isModified(), "a new timetable has no saved point to go back to");
            t.getUndoManager().redo();
            t.add(s1);
            // save returns true once written, which makes this the saved point, with s0 and s1.
            assertTrue(t.save());
            t.setColor(new Schedule[] {s0, s1}, RED);
            t.getUndoManager().undo();
            assertFalse(t.isModified(), "one undo takes back a colour change of several groups");
            t.getUndoManager().redo();
            assertTrue(t.isModified());
            // Two undos go back past the saved point, the colour and then the add of s1; the new
            // background edit then drops the redo path, so the saved point can no longer be
            // reached.
            t.getUndoManager().undo();
            t.getUndoManager().undo();
            t.setBackground(GREEN);
            t.getUndoManager().undo();
            assertTrue(t.isModified(), "an edit after undoing past the saved point drops it");
            t.getUndoManager().redo();
            assertTrue(t.isModified());
        });
        // Saving through the action leaves the timetable unmodified for the project's later close.
        Gui.act("save");
    }

    @Test
    void openReadsLegacyFilesAndRejectsForeignOnes() throws Exception {
        File folder = fresh("leer");
        // Writes the file field by field: MAGIC, a count of 1, subject id 1121, group "2" as text
        // ended by a newline, then the group's colour as an int.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "viejo.schb")))) {
            out.writeInt(Timetable.MAGIC);
            out.writeInt(1);
            out.writeInt(1121);
            out.write("2\n".getBytes());
            out.writeInt(GREEN.getRGB());
        }
        // Eight arbitrary bytes that open must reject.
        Files.write(new File(folder, "ajeno.schb").toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // A timetable named viejo opens viejo.schb in the open project's folder; open reports
        // success as true.
        TimetableImpl old = new TimetableImpl("viejo");
        assertTrue(old.open());
        assertEquals(List.of("1121/2"), groups(old));
        // The colour written after the group's fields applies to that group.
        assertEquals(GREEN, old.getColor(old.getFirst()));
        // The foreign file makes open return false.
        assertFalse(new TimetableImpl("ajeno").open());
        Gui.act("save");
    }

    @Test
    void coloursPastTheThirtySecondGroupComeBack() throws Exception {
        // This test makes its own project, not fresh, because it needs one subject with 34 groups.
        Gui.closeProject();
        File csv = Files.createTempFile("lab", ".csv").toFile();
        StringBuilder rows = new StringBuilder();
        // Groups 1 to 34 of subject 1130, all 8:00 to 9:00 on the same single day.
        for (int g = 1; g <= 34; g++)
            rows.append("1130,Laboratorio,").append(g).append(",8:00,9:00,,x,,,,,LUIS PEREZ\n");
        Files.write(csv.toPath(), rows.toString().getBytes());
        File folder = Gui.newCsvProject(csv, Files.createTempDirectory("tt").toFile(), "lab");
        tabs = Gui.find(JTabbedPane.class, t -> "tabs".equals(t.getName()));
        Timetable t = get(TimetableJobsTest::current);
        JXTreeTable tree = Gui.find(JXTreeTable.class, x -> "table".equals(x.getName()));
        // Expands every row and adds each Schedule row, so all 34 groups are in the timetable.
        Gui.edt(() -> {
            tree.expandAll();
            for (int r = 0; r < tree.getRowCount(); r++)
                if (tree.getPathForRow(r).getLastPathComponent() instanceof Schedule)
                    t.add((Schedule) tree.getPathForRow(r).getLastPathComponent());
            // Only index 33, the 34th group, gets a colour: beyond the 32nd group.
            t.setColor(groupsOf(t).get(33), RED);
        });
        List<String> saved = groups(t);
        assertEquals(34, saved.size());
        Gui.act("save");
        Gui.waitFor(() -> "default".equals(title()));
        Gui.act("close");
        Gui.waitFor(() -> !Gui.start().isProjectOpen());
        Gui.act("openProject");
        Gui.chooseFile(folder);
        Gui.waitFor(() -> Gui.start().isProjectOpen() && titles().equals(List.of("default")));
        Timetable t2 = get(() -> tab("default"));
        assertEquals(saved, groups(t2));
        assertEquals(RED, t2.getColor(groupsOf(t2).get(33)));
        // Group index 1 never got a colour, so it reports the background.
        assertEquals(t2.getBackground(), t2.getColor(groupsOf(t2).get(1)));

        // A save that can't write its file says so, even with nothing changed.
        File file = new File(folder, "default.schb");
        // Replacing the file with a directory of the same name makes writing it fail, so save
        // returns false even though nothing changed.
        assertTrue(file.delete() && file.mkdir());
        assertFalse(get(t2::save));
        // Deleting the empty directory leaves the folder without a timetable file.
        assertTrue(file.delete());
    }

    // ---- the program as a user drives it ----

    /** Closes the project an earlier test left open, discarding its changes; opens a new CSV project. */
    static File fresh(String name) throws Exception {
        Gui.closeProject();
        File folder = Gui.newCsvProject(ProjectJobsTest.csv(), Files.createTempDirectory("tt").toFile(), name);
        tabs = Gui.find(JTabbedPane.class, t -> "tabs".equals(t.getName()));
        list = Gui.find(JList.class, l -> "lstSchedules".equals(l.getName()));
        return folder;
    }

    /**
     * Runs the new timetable action and types the name into its prompt; a refused name leaves an
     * error pane for the caller to answer.
     */
    static void newTimetable(String name) {
        Gui.act("newTimetable");
        Gui.answer(name, JOptionPane.OK_OPTION);
    }

    /** Selects the group's row (the subject's with a null group) and double-clicks it or presses Enter. */
    static void add(int subject, String group, boolean enter) {
        // The tree table is found again on each call, since opening a project may replace the
        // showing one.
        JXTreeTable tree = Gui.find(JXTreeTable.class, x -> "table".equals(x.getName()));
        Gui.edt(() -> {
            tree.expandAll();
            // Rows are scanned from 0 after expanding all: a null group matches the subject row
            // with that id, otherwise the group row with that subject id and group text.
            int r = -1;
            Object o;
            do
                o = tree.getPathForRow(++r).getLastPathComponent();
            while (!(group == null ? o instanceof Subject && ((Subject) o).getId() == subject
                    : o instanceof Schedule && ((Schedule) o).getSubjectId() == subject
                            && group.equals(((Schedule) o).getGrupo())));
            // The click lands in the middle of the row's column-1 cell.
            Rectangle cell = tree.getCellRect(r, 1, true);
            Point p = new Point(cell.x + cell.width / 2, cell.y + cell.height / 2);
            // With enter a single click selects the row and the Enter binding adds it; otherwise a
            // double click adds it.
            if (enter) {
                click(tree, p, 0, 1);
                press(tree, KeyEvent.VK_ENTER);
            } else
                click(tree, p, 0, 2);
        });
    }

    static Point at(ScheduleView v, int day, int hour) {
        // Each day takes a sixth of the width, Monday to Saturday, and x is the middle of its
        // column; y is (2 * hour + 1) line heights, so hour 7 with a 10-pixel line is 150.
        int width = v.getWidth() / 6;
        return new Point(width * day + width / 2, v.getLineHeight() * (2 * hour + 1));
    }

    /**
     * The colour the design view paints a little after half past the hour on the day, repainting
     * the whole view or only a strip of half a line there.
     */
    static Color shade(ScheduleView v, int day, int hour, boolean strip) {
        // TYPE_INT_RGB has no alpha, so the pixel read back is the colour after painting over the
        // view's background.
        BufferedImage image = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Point p = at(v, day, hour);
        Gui.edt(() -> {
            // The strip is half a line tall from the point's y, so the pixel read 5 below it lies
            // inside the strip when half a line is more than 5 pixels.
            if (strip)
                g.setClip(0, p.y, v.getWidth(), v.getLineHeight() / 2);
            else
                g.setClip(0, 0, v.getWidth(), v.getHeight());
            v.paint(g);
        });
        return new Color(image.getRGB(p.x, p.y + 5));
    }

    static MouseEvent mouse(Component c, int id, Point p, int modifiers, int clicks) {
        // A left-button event at the point, stamped now, that is no popup trigger.
        return new MouseEvent(c, id, System.currentTimeMillis(), modifiers, p.x, p.y, clicks, false,
                MouseEvent.BUTTON1);
    }

    static void click(Component c, Point p, int modifiers, int clicks) {
        // Each of the n clicks is a press, release and click carrying click count n, so a double
        // click sends counts 1 then 2, as a real double click reports them.
        for (int n = 1; n <= clicks; n++)
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                c.dispatchEvent(mouse(c, id, p, modifiers, n));
    }

    /** The key as its bindings take it while the component has the focus. */
    static void press(JComponent c, int key) {
        // No modifiers and no key character; only the key code reaches the bindings.
        SwingUtilities.processKeyBindings(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key,
                KeyEvent.CHAR_UNDEFINED));
    }

    static void choose(Color c) {
        // Sets the chooser's colour on the event thread, then clicks its OK button, whose text
        // comes from UIManager.
        JColorChooser chooser = Gui.find(JColorChooser.class, x -> true);
        Gui.edt(() -> chooser.setColor(c));
        Gui.click(UIManager.getString("ColorChooser.okText"));
    }

    static AbstractButton button(String name) {
        return Gui.find(AbstractButton.class, b -> name.equals(b.getName()));
    }

    /** The tab's close button, which must lie whole within the tab header for a user to click it. */
    static AbstractButton closeButton(String title) {
        // Child 1 of the tab's header component is taken as the close button; its bounds must lie
        // within the header's own size.
        Container tab = get(() -> (Container) tabs.getTabComponentAt(tabs.indexOfTab(title)));
        AbstractButton close = (AbstractButton) tab.getComponent(1);
        assertTrue(get(() -> new Rectangle(tab.getSize()).contains(close.getBounds())), "close button cut off");
        return close;
    }

    static void closeTab(String title) {
        // The click is queued instead of run through Gui.edt, since a modified tab raises a modal
        // question that would block the waiting test thread.
        EventQueue.invokeLater(closeButton(title)::doClick);
    }

    static void selectListed(String file) {
        // Selects the entry by the index of the file's name in the list.
        Gui.edt(() -> list.setSelectedIndex(listed().indexOf(file)));
    }

    static void doubleClickListed(String file) {
        Gui.edt(() -> {
            // The double click lands 5 pixels in from the cell's left edge, halfway down it.
            Rectangle r = list.getCellBounds(listed().indexOf(file), listed().indexOf(file));
            click(list, new Point(r.x + 5, r.y + r.height / 2), 0, 2);
        });
    }

    // ---- what the window shows ----

    static String title() {
        // Titles end in an asterisk while the timetable has unsaved changes.
        return tabs.getTitleAt(tabs.getSelectedIndex());
    }

    static List<String> titles() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            l.add(tabs.getTitleAt(i));
        return l;
    }

    static Timetable current() {
        // Each tab's component is a CompoundView that holds the timetable it shows.
        return ((CompoundView) tabs.getSelectedComponent()).getTimetable();
    }

    static Timetable tab(String title) {
        return ((CompoundView) tabs.getComponentAt(tabs.indexOfTab(title))).getTimetable();
    }

    static List<String> listed() {
        return names(list);
    }

    /**
     * Timetable entries are named by their name and any other by String.valueOf, so the project
     * list reads as file names such as "A.schb".
     */
    static List<String> names(JList<?> list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            Object o = list.getModel().getElementAt(i);
            l.add(o instanceof Timetable ? ((Timetable) o).getName() : String.valueOf(o));
        }
        return l;
    }

    static List<Schedule> groupsOf(Timetable t) {
        List<Schedule> l = new ArrayList<>();
        t.forEach(l::add);
        return l;
    }

    /**
     * Each group as "subject/group", e.g. 1121/2, in the timetable's order.
     */
    static List<String> groups(Timetable t) {
        List<String> l = new ArrayList<>();
        for (Schedule s : t)
            l.add(s.getSubjectId() + "/" + s.getGrupo());
        return l;
    }

    /**
     * Runs the supplier on the event thread and carries its value back to the calling thread.
     */
    static <T> T get(Supplier<T> s) {
        AtomicReference<T> r = new AtomicReference<>();
        Gui.edt(() -> r.set(s.get()));
        return r.get();
    }
}
