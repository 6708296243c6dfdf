package com.lorvatix.schb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.jp.Subject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** Jobs 2 and 4: a new project from a CSV file, and opening it again. */
class ProjectJobsTest {

    static File csv() throws Exception {
        File f = Files.createTempFile("offer", ".csv").toFile();
        Files.copy(ProjectJobsTest.class.getResourceAsStream("/offer.csv"), f.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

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
        File folder = Gui.newCsvProject(csv(), parent, "semestre");
        Map<Integer, Subject> map = subjects();
        assertEquals(3, map.size());
        assertEquals("Algebra", map.get(1121).getName());
        String professor = null;
        for (Schedule s : map.get(1121).getSchedules())
            if (s.getGrupo().equals("1"))
                professor = s.getProfessor().getName();
        assertTrue(professor.contains("MARIA RUIZ") && professor.contains("JUAN DIAZ"), professor);
        JTabbedPane tabs = Gui.find(JTabbedPane.class, t -> t.getTabCount() > 0);
        assertEquals("default*", tabs.getTitleAt(0));

        Gui.act("openProject");
        Gui.chooseFile(folder);
        Gui.waitFor(() -> Main.getProjectPath() != null && Gui.start().isProjectOpen());
        assertEquals(3, subjects().size());
    }
}
