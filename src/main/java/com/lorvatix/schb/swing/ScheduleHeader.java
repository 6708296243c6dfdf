/*
 * Paints a column of 24 hour labels, 00:00 to 23:00, for the left edge of a schedule. Each label
 * is one lineHeight tall, and labels are two lineHeights apart, so each hour spans two lines.
 * Changing lineHeight fires a property change but does not relayout.
 */
package com.lorvatix.schb.swing;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class ScheduleHeader extends JComponent
{
	public static final String PROP_LINEHEIGHT = "lineHeight";

	private int lineHeight;

	private JLabel[] hours;

	public ScheduleHeader()
	{
		this.setOpaque(false);

		this.lineHeight = 15;
		this.hours = new JLabel[24];

		// Starts at midnight; "%tR" formats each hour as 24-hour HH:MM.
		Calendar c = new GregorianCalendar(0, 0, 0, 0, 0, 0);
		for (int i = 0; i < hours.length; i++)
		{
			hours[i] = new JLabel(String.format("%tR", c));
			c.add(Calendar.HOUR_OF_DAY, 1);
			add(hours[i]);
		}
	}

	@Override
	public void doLayout()
	{
		Insets ins = this.getInsets();
		Rectangle bounds = new Rectangle(ins.left, 0, this.getWidth(), this.lineHeight);
		for (int i = 0; i < hours.length; i++)
		{
			JLabel l = hours[i];
			// Example: with lineHeight 15, hour 3 sits at y = 90 plus the top inset.
			bounds.y = i * lineHeight * 2 + ins.top;
			l.setBounds(bounds);
		}
	}

	public int getLineHeight()
	{
		return this.lineHeight;
	}

	public void setLineHeight(int lineHeight)
	{
		int oldLineHeight = this.lineHeight;
		this.lineHeight = lineHeight;
		this.firePropertyChange(PROP_LINEHEIGHT, oldLineHeight, lineHeight);
	}

	@Override
	public Dimension getPreferredSize()
	{
		if (this.isPreferredSizeSet())
			return super.getPreferredSize();
		Dimension d = super.getPreferredSize();
		// 24 hours of two lines each: 48 × 15 = 720 with the default line height.
		d.height = this.lineHeight * hours.length * 2;
		if (this.hours[0] != null)
			d.width = this.hours[0].getPreferredSize().width;
		return d;
	}
}
