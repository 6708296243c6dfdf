/*
 * Maps one group of a subject as a JPA entity, keyed by the group code together with the subject
 * id, with its professor and its detail rows. The subject id field mirrors the subject relation,
 * and setSubject keeps the two in step. A weekday bitmask is built lazily from the details and
 * used by contains. Equality and hashing compare group, subject id and location.
 */
package com.lorvatix.schb.jp;

import com.lorvatix.schb.Day;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "Schedule")
@IdClass(SchedulePK.class)
@NamedQueries({
@NamedQuery(name = "Schedule.findAll", query = "SELECT s FROM Schedule s")})
public class Schedule implements Serializable {
	// ================================
	// ===============MAIN==============
	// ================================
	private static final long serialVersionUID = 1L;
	@Id
	@Basic(optional = false)
	@Column(name = "grupo", length = 4)
	private String grupo;
	// Read-only copy of the subject join column, since insertable and updatable are false; the
	// subject relation below writes the column, and setSubject keeps this field in step for the
	// composite key.
	@Id
	@Column(name = "subject", nullable = false, insertable = false, updatable = false)
	private int subjectId;
	// The details own the foreign key through their schedule field, and cascade ALL carries
	// persist and remove from the schedule to them.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "schedule")
	private List<ScheduleDetail> details;
	@JoinColumn(name = "professor", referencedColumnName = "id", nullable = false)
	@ManyToOne(optional = false)
	private Professor professor;
	@JoinColumn(name = "subject", referencedColumnName = "id", nullable = false)
	@ManyToOne(optional = false)
	private Subject subject;
	
	
	// ================================
	// =============Transient==========
	// ================================
	@Transient
	private transient int days;
	private String location;
	
	
	// ================================
	// ===============Methods==========
	// ================================
	public Schedule() {
		// A zero days value means not yet computed, and getDays treats it that way; grupo starts
		// as "0" until a caller sets it.
		details = new LinkedList<ScheduleDetail>();
		days = 0;
		grupo = "0";
	}
	
	
	public Schedule(String grupo, Subject subject) {
		this(grupo, subject, null);
	}
	
	
	public Schedule(String grupo, Subject subject, Professor professor) {
		this();
		this.grupo = grupo;
		this.subject = subject;
		this.professor = professor;
		// The subject must be non-null here, because its id is read at once.
		setSubjectId(subject.getId());
	}
	
	
	// Builds a fresh key object from the current fields on each call, so a later grupo or subject
	// change shows up in the next result.
	public SchedulePK getID() {
		return new SchedulePK(grupo, subjectId);
	}
	
	
	public String getGrupo() {
		return grupo;
	}
	
	
	public void setGrupo(String group) {
		this.grupo = group;
	}
	
	
	public Professor getProfessor() {
		return professor;
	}
	
	
	public void setProfessor(Professor professor) {
		this.professor = professor;
	}
	
	
	public Subject getSubject() {
		return subject;
	}
	
	
	public void setSubject(Subject subject) {
		this.subject = subject;
		// Updates the id together with the relation so that getID and equals see the new subject.
		this.subjectId = subject.getId();
	}
	
	
	public int getSubjectId() {
		return subjectId;
	}
	
	
	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}
	
	
	public List<ScheduleDetail> getDetails() {
		return details;
	}


	public boolean contains(Day d) {
		// True only when every bit of the day's mask is set; for example days 0b0101 with mask
		// 0b0100 gives true.
		return (getDays() & d.mask()) == d.mask();
	}
	
	
	public int getDays() {
		// The OR of the details is computed only while the cache is zero, so a detail added after
		// a nonzero result does not change the value.
		if(days == 0 && !details.isEmpty()) {
			for(ScheduleDetail d : details)
				days |= d.getDays();
		}
		return days;
	}
	
	
	public String getLocation() {
		return location;
	}
	
	
	public void setLocation(String location) {
		this.location = location;
	}

	
	public void update(Schedule s) {
		// Copies only the day mask and the location; the key, professor and details stay as they
		// are.
		this.days = s.days;
		this.location = s.location;
	}
	
	
	@Override
	public int hashCode() {
		int hash = 0;
		hash += 53 * ((grupo != null) ? grupo.hashCode() : 0);
		hash += 11 * subjectId;
		hash += 53 * (location != null ? location.hashCode() : 0);
		// For example, null grupo and location with subjectId 2 give 22, and 22 ^ (22 << 4) = 374.
		hash ^= hash << 4;
		return hash;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		final Schedule other = (Schedule) obj;
		// Two null groups count as equal, and location is compared in the same null-tolerant way
		// below.
		if((this.grupo == null) ? (other.grupo != null) : !this.grupo.equals(other.grupo))
			return false;
		if(this.subjectId != other.subjectId)
			return false;
		if((this.location == null) ? (other.location != null) : !this.location.equals(other.location))
			return false;
		return true;
	}
	
	
	@Override
	public String toString() {
		// Only the key fields are printed.
		return "com.lorvatix.schb.jp.Schedule[grupo=" + grupo + ", subject=" + subjectId + "]";
	}
}
