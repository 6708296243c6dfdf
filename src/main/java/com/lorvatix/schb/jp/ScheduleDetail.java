package com.lorvatix.schb.jp;

import com.lorvatix.schb.Day;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One time span of a schedule: the same hours on every day of a day mask (bit = Day ordinal).
 * The id is an identity column; the schedule is referenced by its key columns grupo and subject.
 */
@Entity
@Table(name = "ScheduleDetail")
public class ScheduleDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;
	@JoinColumns({
	@JoinColumn(name = "grupo", referencedColumnName = "grupo", nullable = false),
	@JoinColumn(name = "subject", referencedColumnName = "subject", nullable = false)})
	@ManyToOne(optional = false)
	private Schedule schedule;
	@Column(name = "days", nullable = false)
	private int days;
	@Column(name = "beginning")
	@Temporal(TemporalType.TIME)
	private Date beginning;
	@Column(name = "ending")
	@Temporal(TemporalType.TIME)
	private Date ending;
	
	
	public ScheduleDetail() {
	}
	
	
	// Does not add itself to the schedule's details.
	public ScheduleDetail(Schedule schedule) {
		this.schedule = schedule;
	}
	
	
	public int getDays() {
		return days;
	}
	
	
	public void addDay(Day d) {
		days |= d.mask();
	}
	
	
	public boolean contains(Day d) {
		return (days & d.mask()) != 0;
	}
	
	
	public Date getBeginning() {
		return beginning;
	}
	
	
	public void setBeginning(Date beginning) {
		this.beginning = beginning;
	}
	
	
	public Date getEnding() {
		return ending;
	}
	
	
	public void setEnding(Date ending) {
		this.ending = ending;
	}
	
	
	@Override
	public String toString() {
		return "com.lorvatix.schb.jp.ScheduleDetail[id=" + id + ", schedule=" + schedule + "]";
	}
}
