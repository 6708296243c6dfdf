package com.lorvatix.schb.jp;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A professor. The id is an identity column: professors are built with a null id and the
 * database assigns one on insert. Equal by name, since a professor parsed afresh (null id) must
 * match the one stored.
 */
@Entity
@Table(name = "Professor")
public class Professor implements Serializable {
	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;
	@Column(name = "name", nullable = false)
	private String name;
	// Read only by JPQL ("p.schedules IS EMPTY").
	@OneToMany(mappedBy = "professor")
	private List<Schedule> schedules;
	
	
	public Professor() {
	}
	
	
	public Professor(Integer id, String name) {
		this.id = id;
		this.name = name;
	}
	
	
	public Integer getId() {
		return id;
	}
	
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	
	public String getName() {
		return name;
	}
	
	
	@Override
	public int hashCode() {
		return (name != null) ? name.hashCode() : 0;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		final Professor other = (Professor) obj;
		return (this.name == null) ? (other.name == null) : this.name.equals(other.name);
	}
	
	
	@Override
	public String toString() {
		return "com.lorvatix.schb.jp.Professor[id=" + id + ", name=" + name + "]";
	}
}
