/*
 * Lays out a scroll pane as ScrollPaneLayout does, then raises and lengthens the row header by
 * half its line height.
 */
package com.lorvatix.schb.swing;

import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.ScrollPaneLayout;

public class TimetableLayout extends ScrollPaneLayout {
	
	@Override
	public void layoutContainer(Container parent) {
		super.layoutContainer(parent);
		Rectangle r = rowHead.getBounds();
		// The row header's view must be a ScheduleHeader, or this cast throws ClassCastException.
		int extra = ((ScheduleHeader)rowHead.getView()).getLineHeight() / 2;
		r.y -= extra;
		r.height += extra;
		rowHead.setBounds(r);
	}
	
}
