package com.lorvatix.schb.unam;

import com.lorvatix.schb.Util;
import com.lorvatix.schb.jp.Professor;
import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.jp.ScheduleDetail;
import com.lorvatix.schb.jp.Subject;
import com.lorvatix.schb.mvc.Project;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.netbeans.spi.wizard.ResultProgressHandle;

public class Updater extends Importer {

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public void start(Map settings, ResultProgressHandle progress) {
		boolean modified = false;
		init(settings);
		parse(settings, progress);
		// A cancelled or failed parse stops here, before any transaction is opened.
		if (!progress.isRunning()) return;
		Project project = Util.getProjectFactory().getProject();
		EntityManager em = project.getEntityManager();
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		try {
			for (Subject s : subjects) {
				Subject stored = em.find(Subject.class, s.getId());
				if (stored == null) em.persist(s);
				else {
					stored.update(s);
					em.merge(stored);
				}
			}
			TypedQuery<Professor> q = em.createQuery("SELECT p FROM Professor AS p WHERE p.name=:name", Professor.class);
			// Professors are matched by name only. Existing ones are left unchanged, and new ones
			// get a null id so that persist assigns one.
			for (Professor p : professors.values()) try {
				// Takes the stored id, so new schedules refer to the stored professor, not a new one.
				p.setId(q.setParameter("name", p.getName()).getSingleResult().getId());
			} catch (NoResultException e) {
				p.setId(null);
				em.persist(p);
			}
			for (Schedule s : schedules) {
				Schedule stored = em.find(Schedule.class, s.getID());
				if (stored == null) {
					em.persist(s);
					for (ScheduleDetail d : s.getDetails()) em.persist(d);
					// A new schedule changes what the tree shows, so it sets modified too.
					modified = true;
				} else {
					// An unchanged schedule is skipped and does not set modified.
					if (stored.equals(s) && stored.getProfessor().equals(s.getProfessor())) continue;
					stored.update(s);
					if (!stored.getProfessor().equals(s.getProfessor())) {
						// A changed professor becomes a combined professor named old and new
						// joined by ", \n", as the Importer joins them. Either order is looked up
						// first, so the pair is never persisted twice.
						String def = stored.getProfessor().getName() + ", \n" + s.getProfessor().getName();
						String alt = s.getProfessor().getName() + ", \n" + stored.getProfessor().getName();
						Professor p = null;
						try {
							p = q.setParameter("name", def).getSingleResult();
						} catch (NoResultException ex) {
							try {
								p = q.setParameter("name", alt).getSingleResult();
							} catch (NoResultException x) {
								p = new Professor(null, def);
								em.persist(p);
							}
						}
						stored.setProfessor(p);
					}
					em.merge(stored);
					modified = true;
				}
			}
			tx.commit();
		} catch (Exception e) {
			// A failed commit may already have ended the transaction.
			if (tx.isActive()) tx.rollback();
			progress.failed(e.getMessage(), false);
			Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, e);
		} finally {
			em.close();
		}
		// A failure above has already ended the progress, so it gets no second outcome.
		if (!progress.isRunning()) return;
		progress.finished(modified);
	}
}
