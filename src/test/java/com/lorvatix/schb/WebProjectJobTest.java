/*
 * Drives the new-project wizard through its Swing pages against a local HTTP timetable server
 * built from the CSV fixture, then checks the subjects of the project that opens. The last test
 * checks the HTML table parser on its own. typeSubjects fills the web source page, and finish
 * passes the column mapping and naming pages and waits for the project to open. webProject closes
 * any open project, then runs both. The tests share one GUI, so each closes its project, and each
 * stops its server in finally so a failed assertion does not leave it running.
 */
package com.lorvatix.schb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvatix.csv.ColumnMapping;
import com.lorvatix.schb.jp.Subject;
import com.lorvatix.schb.swing.HtmlTableParser;
import com.lorvatix.schb.unam.SubjectSelector;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import timetableserver.TimetableServer;

/** Job 3: a new project from the web source, against the stand-in of the timetable server. */
class WebProjectJobTest {

    private static final String WEB = "UNAM Web (Facultad de Ingeniería)";

    @Test
    void newProjectFromWebPages() throws Exception {
        Gui.closeProject();
        // Port 0 lets the system choose a free port, which is read back from the server address to
        // build the URL.
        HttpServer server = TimetableServer.start(0, ProjectJobsTest.csv().getPath());
        try {
            String url = "localhost:" + server.getAddress().getPort() + "/consulta/";
            // The last id, 9999, is not in the data, so downloading it fails.
            String[][] typed = {{"1120", "1"}, {"1121", "2"}, {"1122", "3"}, {"9999", "4"}};
            JTable table = typeSubjects(url, typed);

            // The unknown id stops the download; the wizard stays on the page, and Back and Next
            // bring the list back to mend it.
            Gui.click("Siguiente >");
            Gui.find(JLabel.class, l -> String.valueOf(l.getText()).startsWith("Error reading 9999"));
            Gui.find(SubjectSelector.class, p -> true);
            Gui.click("< Anterior");
            Gui.click("Siguiente >");
            // Row 3 (zero-based) is the 9999 row, so "-" removes it and the table drops to three
            // rows.
            Gui.edt(() -> table.setRowSelectionInterval(3, 3));
            Gui.click("-");
            Gui.waitFor(() -> table.getRowCount() == 3);
            Map<Integer, Subject> map = finish();
            assertEquals(3, map.size());
            for (int r = 0; r < 3; r++) {
                Subject s = map.get(Integer.valueOf(typed[r][0]));
                // Row r was typed with semester r+1, so for example 1122 comes back with semester
                // 3, and each subject is expected with two schedules.
                assertEquals(List.of(r + 1, 2), List.of(s.getSemester(), s.getSchedules().size()));
            }
            assertEquals("Algebra", map.get(1121).getName());

            // The changed URL is shown again the next time the wizard opens.
            Gui.act("newProject");
            Gui.choose("configuration", WEB);
            Gui.click("Siguiente >");
            assertEquals(url, Gui.find(JTextComponent.class, t -> "URL".equals(t.getName())).getText());
            Gui.click("Cancelar");
            Gui.closeProject();
        } finally {
            server.stop(0);
        }
    }

    /**
     * File > New project with the web source: the URL and the subjects typed (id, semester) on its
     * page; answers the page's table of subjects.
     */
    static JTable typeSubjects(String url, String[][] typed) {
        Gui.act("newProject");
        Gui.choose("configuration", WEB);
        Gui.click("Siguiente >");
        // Clicking a selected toggle would turn it off, so Avanzado is clicked only while it is
        // not selected.
        if (!Gui.find(JToggleButton.class, b -> "Avanzado".equals(b.getText())).isSelected())
            Gui.click("Avanzado");
        Gui.click("Restablecer");
        Gui.type("URL", url);
        // The table wanted is the one nested inside a SubjectSelector panel.
        JTable table = Gui.find(JTable.class, t -> SwingUtilities.getAncestorOfClass(SubjectSelector.class, t) != null);
        for (String[] row : typed)
            Gui.click("+");
        // Waits for one row per typed pair before editing, so editCell never targets a row that is
        // not there yet.
        Gui.waitFor(() -> table.getRowCount() == typed.length);
        for (int r = 0; r < typed.length; r++) {
            Gui.editCell(table, r, 0, typed[r][0]);
            Gui.editCell(table, r, 1, typed[r][1]);
        }
        return table;
    }

    /** A new web project from the server, with the subjects typed and the proposed mapping; answers its subjects. */
    static Map<Integer, Subject> webProject(HttpServer server, String[][] typed) throws Exception {
        Gui.closeProject();
        typeSubjects("localhost:" + server.getAddress().getPort() + "/consulta/", typed);
        return finish();
    }

    /** Downloads the subjects typed, keeps the proposed mapping, names the project; answers its subjects once open. */
    static Map<Integer, Subject> finish() throws Exception {
        Gui.click("Siguiente >");
        // Waits for the mapping page so that the next click acts on it and the proposed mapping is
        // kept as shown.
        Gui.find(ColumnMapping.class, p -> true);
        Gui.click("Siguiente >");
        // A new temporary directory on each call keeps the project folder "web" from clashing with
        // an earlier run.
        File parent = Files.createTempDirectory("projects").toFile();
        Gui.type("name", "web");
        Gui.type("location", parent.getPath());
        Gui.click("Terminar");
        // Passes only once a project is open and its path is parent/web, not merely when some
        // project is open.
        Gui.waitFor(() -> Gui.start().isProjectOpen() && new File(parent, "web").equals(Main.getProjectPath()));
        return ProjectJobsTest.subjects();
    }

    @Test
    void subjectsNotSelectedAreNotImported() throws Exception {
        // The page of 1120 also lists a group of 1124, which the user does not select.
        Path data = ProjectJobsTest.csv().toPath();
        // The appended 1124 row ends with 1120, so the server lists it on the page of 1120 even
        // though 1124 is never typed.
        Files.writeString(data, Files.readString(data) + "1124,Laboratorio,1,17:00,19:00,,,,,x,,ANA LOPEZ,1120\n");
        HttpServer server = TimetableServer.start(0, data.toString());
        try {
            Map<Integer, Subject> map = webProject(server, new String[][] {{"1120", "1"}, {"1121", "2"}});
            // A TreeSet sorts the keys, so the comparison does not depend on the map's iteration
            // order.
            assertEquals(List.of(1120, 1121), List.copyOf(new TreeSet<>(map.keySet())));
            // 1120 keeps its own two schedules and the semester typed for it, so the unselected
            // 1124 group adds nothing to it.
            assertEquals(List.of(2, 1), List.of(map.get(1120).getSchedules().size(), map.get(1120).getSemester()));
            Gui.closeProject();
        } finally {
            server.stop(0);
        }
    }

    @Test
    void compressedPagesAreReadInTheirCharset() throws Exception {
        Path data = ProjectJobsTest.csv().toPath();
        // The accented name is not ASCII, so it only comes back intact if the page is decoded in
        // the charset it was sent in.
        Files.writeString(data, Files.readString(data).replace("Algebra", "Álgebra"));
        HttpServer server = TimetableServer.start(0, data.toString(), StandardCharsets.ISO_8859_1, true);
        try {
            Map<Integer, Subject> map = webProject(server, new String[][] {{"1120", "1"}, {"1121", "2"}});
            assertEquals("Álgebra", map.get(1121).getName());
            assertEquals(2, map.get(1121).getSchedules().size());
            Gui.closeProject();
        } finally {
            server.stop(0);
        }
    }

    @Test
    void parserReadsOneTablePerSubjectPage() {
        String header = "<tr><th>Clave</th><th>Asignatura</th><th>Grupo</th><th>Inicio</th><th>Fin</th><th>Lu</th>"
                + "<th>Ma</th><th>Mi</th><th>Ju</th><th>Vi</th><th>Sa</th><th>Profesor</th></tr>\n";
        String row = "<tr><td>1120</td><td>Calculo</td><td>1</td><td>7:00</td><td>9:00</td><td>x</td><td></td>"
                + "<td>x</td><td></td><td>x</td><td></td><td>ANA LOPEZ</td></tr>\n";
        // Has ten cells against the header's twelve; table 0 is expected with two rows although
        // three data rows follow the header.
        String ten = "<tr><td>a</td><td>b</td><td>c</td><td>d</td><td>e</td><td>f</td><td>g</td><td>h</td><td>i</td><td>j</td></tr>\n";
        String page = "<html><head><title>t</title></head><body><h2>1120</h2><table border=\"1\">\n" + header + row
                + ten + row.replace(">1<", ">2<") + "</table>\n<table>" + header + row.replace("1120", "1121")
                + "</table></body></html>";
        HtmlTableParser parser = new HtmlTableParser();
        parser.parse(page);
        assertEquals(2, parser.size());
        DefaultTableModel t = parser.getTable(0);
        // Cell (1,2) is the group of the second full row, changed to "2". Cell (0,6) is the empty
        // Ma cell, which is expected as an empty string.
        assertEquals(List.of(2, 12, "Profesor", "2", "", "ANA LOPEZ"), List.of(t.getRowCount(), t.getColumnCount(),
                t.getColumnName(11), t.getValueAt(1, 2), t.getValueAt(0, 6), t.getValueAt(0, 11)));
        assertEquals("1121", parser.getTable(1).getValueAt(0, 0));
        // Tables without a header row: the second table's row stays out of the first.
        parser.parse("<table>" + row + "</table>\n<table>" + row.replace("1120", "1121") + "</table>");
        assertEquals(List.of(1, 1), List.of(parser.getTable(0).getRowCount(), parser.getTable(1).getRowCount()));
        // The same parser is reused, and a page with no table is expected to leave size 0 rather
        // than the tables of the earlier parse.
        parser.parse("<html><body><p>No hay grupos de la asignatura 9999.</p></body></html>");
        assertEquals(0, parser.size());
    }
}
