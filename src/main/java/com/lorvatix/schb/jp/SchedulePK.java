/*
 * Holds a schedule's composite key, a group string and a subject number, and compares keys by both
 * values, so equal keys from separate lookups match in hash maps.
 */
package com.lorvatix.schb.jp;

import java.io.Serializable;

/**
 * The primary key of Schedule (its @IdClass): the field names and types match Schedule's two @Id
 * fields, grupo and subjectId.
 */
public class SchedulePK implements Serializable {
	private static final long serialVersionUID = 1L;
	private String grupo;
	private int subjectId;
	
	
	public SchedulePK() {
	}
	
	
	public SchedulePK(String grupo, int subjectId) {
		this.grupo = grupo;
		this.subjectId = subjectId;
	}
	
	
	@Override
	public int hashCode() {
		int hash = 0;
		// A null group counts as 0; group "2" with subject 1122 hashes to 53 * 50 + 11 * 1122 =
		// 14992.
		hash += 53 * ((grupo != null) ? grupo.hashCode() : 0);
		hash += 11 * subjectId;
		return hash;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		final SchedulePK other = (SchedulePK) obj;
		if((this.grupo == null) ? (other.grupo != null) : !this.grupo.equals(other.grupo))
			return false;
		return this.subjectId == other.subjectId;
	}
	
	
	@Override
	public String toString() {
		return "com.lorvatix.schb.jp.SchedulePK[grupo=" + grupo + ", subject=" + subjectId + "]";
	}
}
