/*
 * Contract for objects whose display name can be read and replaced.
 */
package com.lorvatix.schb;

public interface Namable {
	String getName();
	void setName(String name);
}
