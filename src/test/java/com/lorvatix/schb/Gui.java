package com.lorvatix.schb;

import com.lorvatix.schb.swing.SaveDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/**
 * Test helper: starts the program once per test JVM as Main.main does, runs its actions as the
 * menus do, and answers its dialogs as a user would.
 */
public final class Gui {

    private static MainView view;

    private Gui() {}

    /** Starts the program on the first call and returns its main view. */
    public static synchronized MainView start() {
        if (view == null) {
            Main.main(new String[0]);
            waitFor(() -> {
                for (java.awt.Frame f : JFrame.getFrames())
                    if (f.isShowing() && Main.getApplication().getMainView().getFrame() == f)
                        return true;
                return false;
            });
            waitFor(() -> Main.getApplication().getStrategies().hasNext());
            view = (MainView) Main.getApplication().getMainView();
        }
        return view;
    }

    /** Runs the action of the main view later on the event thread, as its menu item does. */
    public static void act(String name) {
        act(start(), name);
    }

    /** Runs the named action of the object later on the event thread, as its menu item does. */
    public static void act(Object owner, String name) {
        final javax.swing.Action a = Main.getApplication().getContext().getActionMap(owner).get(name);
        EventQueue.invokeLater(() -> a.actionPerformed(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, name)));
    }

    /** Runs the code on the event thread and waits for it. */
    public static void edt(Runnable r) {
        try {
            EventQueue.invokeAndWait(r);
        } catch (InterruptedException | InvocationTargetException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to 30 seconds for the condition, read on the event thread. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            boolean[] ok = new boolean[1];
            edt(() -> ok[0] = condition.getAsBoolean());
            if (ok[0])
                return;
            sleep(100);
        }
        throw new AssertionError("Timed out waiting");
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a showing component of that type that the test accepts, in any window. */
    public static <T extends Component> T find(Class<T> type, Predicate<T> test) {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && search(w, type, test, found))
                    return true;
            return false;
        });
        return found.get();
    }

    private static <T extends Component> boolean search(Component c, Class<T> type, Predicate<T> test,
            AtomicReference<T> found) {
        if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) {
            found.set(type.cast(c));
            return true;
        }
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (search(child, type, test, found))
                    return true;
        return false;
    }

    /** Waits for the enabled button with that text and clicks it later on the event thread. */
    public static void click(String text) {
        AbstractButton b = find(AbstractButton.class, x -> text.equals(x.getText()) && x.isEnabled());
        EventQueue.invokeLater(b::doClick);
    }

    /** Types the text into the showing text field of that name. */
    public static void type(String name, String text) {
        JTextComponent t = find(JTextComponent.class, x -> name.equals(x.getName()));
        edt(() -> t.setText(text));
    }

    /** Selects the item whose text is given in the showing combo box of that name. */
    public static void choose(String name, String item) {
        @SuppressWarnings("rawtypes")
        JComboBox box = find(JComboBox.class, x -> name.equals(x.getName()));
        waitFor(() -> {
            for (int i = 0; i < box.getItemCount(); i++)
                if (String.valueOf(box.getItemAt(i)).equals(item) || item.equals(describe(box.getItemAt(i)))) {
                    box.setSelectedIndex(i);
                    return true;
                }
            return false;
        });
    }

    private static String describe(Object o) {
        return o instanceof com.lorvatix.schb.plugin.Configuration
                ? ((com.lorvatix.schb.plugin.Configuration) o).getDescription() : null;
    }

    /** Answers the showing file chooser with that file. */
    public static void chooseFile(File f) {
        JFileChooser c = find(JFileChooser.class, x -> true);
        edt(() -> {
            c.setSelectedFile(f);
            c.approveSelection();
        });
    }

    /** Answers the showing option pane: with the input text, if given, and then the option. */
    public static void answer(String input, Object option) {
        JOptionPane p = find(JOptionPane.class, x -> x.getValue() == JOptionPane.UNINITIALIZED_VALUE);
        edt(() -> {
            if (input != null)
                p.setInputValue(input);
            p.setValue(option);
        });
    }

    /** The message of the showing option pane. */
    public static String message() {
        JOptionPane p = find(JOptionPane.class, x -> x.getValue() == JOptionPane.UNINITIALIZED_VALUE);
        return String.valueOf(p.getMessage());
    }

    /**
     * Runs File > New project with the CSV source over the file, keeps the proposed mapping and
     * semesters, and finishes in the folder; waits until the project is open.
     */
    public static File newCsvProject(File csv, File parent, String name) {
        act("newProject");
        choose("configuration", "UNAM");
        click("Siguiente >");
        click(Main.getApplication().getContext().getResourceMap(com.lorvatix.csv.ReadConfig.class)
                .getString("btnBrowse.text"));
        chooseFile(csv);
        click("Siguiente >");
        click("Siguiente >");
        click("Siguiente >");
        type("name", name);
        type("location", parent.getPath());
        click("Terminar");
        File folder = new File(parent, name);
        waitFor(() -> start().isProjectOpen() && folder.equals(Main.getProjectPath()));
        return folder;
    }

    /** Types the text into the table's cell through its editor and commits it, as Enter does. */
    public static void editCell(javax.swing.JTable table, int row, int column, String text) {
        edt(() -> {
            table.editCellAt(row, column);
            ((JTextComponent) table.getEditorComponent()).setText(text);
            table.getCellEditor().stopCellEditing();
        });
    }

    /** Closes a project that another test left open, discarding its unsaved timetables. */
    public static void closeProject() {
        if (!start().isProjectOpen())
            return;
        act("close");
        waitFor(() -> !start().isProjectOpen()
                || Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof SaveDialog && w.isShowing()));
        if (start().isProjectOpen())
            click("Descartar todo");
        waitFor(() -> !start().isProjectOpen());
    }
}
