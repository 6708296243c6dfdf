package com.lorvatix.schb.jp;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.QueryHint;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A subject; its id comes from the imported data, never from the database. Equal by id. The
 * setters fire property changes for the table bindings on ${id}, ${name} and ${semester}.
 * "SubjectsAndSchedules" fetches, in one query, the subjects with their schedules and each
 * schedule's details and professor, so the result stays usable after its EntityManager closes;
 * it refreshes what the shared cache holds, since the schedules list is not kept in step when
 * schedules are persisted.
 */
@Entity
@Table(name = "Subject")
@NamedQueries({
@NamedQuery(name = "Subject.findAll", query = "SELECT s FROM Subject s"),
@NamedQuery(name = "SubjectsAndSchedules", query = "SELECT DISTINCT s FROM Subject s", hints = {
	@QueryHint(name = "eclipselink.left-join-fetch", value = "s.schedules"),
	@QueryHint(name = "eclipselink.left-join-fetch", value = "s.schedules.details"),
	@QueryHint(name = "eclipselink.left-join-fetch", value = "s.schedules.professor"),
	@QueryHint(name = "eclipselink.refresh", value = "true")})})
public class Subject implements Serializable {
	private static final long serialVersionUID = 1L;
	@Transient
	private transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	@Id
	@Basic(optional = false)
	@Column(name = "id")
	private Integer id;
	@Column(name = "name")
	private String name;
	@Column(name = "semester")
	private int semester;
	@OneToMany(mappedBy = "subject")
	private List<Schedule> schedules;
	
	
	public Subject() {
		schedules = new LinkedList<Schedule>();
	}
	
	
	public Subject(Integer id) {
		this();
		this.id = id;
	}
	
	
	public Subject(Integer id, String name, int semester) {
		this(id);
		this.name = name;
		this.semester = semester;
	}
	
	
	public Integer getId() {
		return id;
	}
	
	
	public void setId(Integer id) {
		Integer oldId = this.id;
		this.id = id;
		changeSupport.firePropertyChange("id", oldId, id);
	}
	
	
	public String getName() {
		return name;
	}
	
	
	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		changeSupport.firePropertyChange("name", oldName, name);
	}
	
	
	public int getSemester() {
		return semester;
	}
	
	
	public void setSemester(int semester) {
		int oldSemester = this.semester;
		this.semester = semester;
		changeSupport.firePropertyChange("semester", oldSemester, semester);
	}
	
	
	public List<Schedule> getSchedules() {
		return schedules;
	}
	
	
	// Copies name and semester; the id and the schedules are left unchanged.
	public void update(Subject s) {
		setName(s.name);
		setSemester(s.semester);
	}
	
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}
	
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}
	
	
	@Override
	public int hashCode() {
		return (id != null) ? id.hashCode() : 0;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		final Subject other = (Subject) obj;
		return (this.id == null) ? (other.id == null) : this.id.equals(other.id);
	}
	
	
	@Override
	public String toString() {
		return "com.lorvatix.schb.jp.Subject[id=" + id + "]";
	}
}
