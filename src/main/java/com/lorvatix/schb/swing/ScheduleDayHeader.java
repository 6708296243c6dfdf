/*
 * Shows six day labels in one row, Monday to Saturday, as the column header of a schedule.
 * initComponents builds the labels with one shared gloss painter and one shared border, and loads
 * their text from the application's ResourceMap. The constructor then makes the gloss translucent
 * white and fills the days array in display order. The layout manager is null, so doLayout places
 * the columns itself by splitting the inner width evenly, and the panel's preferred height is the
 * Monday label's height.
 */
package com.lorvatix.schb.swing;

import com.lorvatix.schb.Main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.painter.AbstractPainter;
import org.jdesktop.swingx.painter.GlossPainter;

public class ScheduleDayHeader extends JPanel
{
	/**
	 * Layout order follows this array, so every slot must be filled before doLayout runs; the
	 * constructor fills it right after initComponents.
	 */
	private JLabel days[] = new JLabel[6];
	protected int printWidth;
	private TableHeaderBorder border;
	private JXLabel friday;
	private GlossPainter gloss;
	private JXLabel monday;
	private JXLabel saturday;
	private JXLabel thursday;
	private JXLabel tuesday;
	private JXLabel wednesday;

	/** Creates new form Form */
	public ScheduleDayHeader()
	{
		initComponents();
		// Set after initComponents because the painter only exists from then on; white at 0.6
		// alpha lets the label background show through.
		this.gloss.setPaint(new Color(1.0f, 1.0f, 1.0f, 0.6f));
		days[0] = this.monday;
		days[1] = this.tuesday;
		days[2] = this.wednesday;
		days[3] = this.thursday;
		days[4] = this.friday;
		days[5] = this.saturday;
	}

	@Override
	public void doLayout()
	{
		Insets ins = this.getInsets();
		// Only the width inside the left and right insets is shared among the columns.
		this.doLayout(this.getWidth() - ins.left - ins.right);
	}

	private void doLayout(int width)
	{
		Insets ins = this.getInsets();
		// Example: width 100 gives dayWidth 16 and spare 4.
		int dayWidth = width / days.length;
		int spare = width - dayWidth * days.length;
		// x starts one column left of ins.left so the first increment in the loop lands the Monday
		// label at ins.left.
		Rectangle bounds = new Rectangle(ins.left - dayWidth, ins.top, dayWidth, this.monday.getPreferredSize().height);
		for (int i = 0; i < days.length - 1; i++)
		{
			JLabel l = days[i];
			bounds.x += bounds.width;
			// The first `spare` columns get one extra pixel each; with spare 4, columns 0 to 3 are
			// 17 wide and column 4 is 16, at x 0, 17, 34, 51 and 68.
			if (spare-- > 0)
				bounds.width = dayWidth + 1;
			else
				bounds.width = dayWidth;
			l.setBounds(bounds);
		}
		// Saturday takes what is left rather than dayWidth; in the example it starts at 84, and
		// with no left inset its width 100 - 84 = 16 ends it exactly at width.
		bounds.x += bounds.width;
		bounds.width = width - bounds.x;
		days[days.length - 1].setBounds(bounds);
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		// Only the height is overridden, so the header is exactly one label tall.
		size.height = this.monday.getPreferredSize().height;
		return size;
	}

	/**
	 * This method is called from within the constructor to create and place the day labels.
	 */
	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">
	private void initComponents() {
		this.gloss = new GlossPainter();
		this.border = new TableHeaderBorder();
		this.monday = new JXLabel();
		this.tuesday = new JXLabel();
		this.wednesday = new JXLabel();
		this.thursday = new JXLabel();
		this.friday = new JXLabel();
		this.saturday = new JXLabel();

		this.gloss.setInterpolation(AbstractPainter.Interpolation.Bilinear);

		this.setName("Form"); // NOI18N
		// With no layout manager, the setBounds calls below are only starting sizes that doLayout
		// replaces.
		this.setLayout(null);

		this.monday.setBackgroundPainter(this.gloss);
		// Every label shares the same TableHeaderBorder and GlossPainter instances, plus one pixel
		// of left padding.
		this.monday.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 1, 0, 0)));
		this.monday.setHorizontalAlignment(SwingConstants.CENTER);
		// Needs the Main application instance to be running so its context can supply the
		// ResourceMap.
		ResourceMap resourceMap = Application.getInstance(Main.class).getContext()
				.getResourceMap(ScheduleDayHeader.class);
		this.monday.setText(resourceMap.getString("monday.text")); // NOI18N
		this.monday.setName("monday"); // NOI18N
		this.add(this.monday);
		this.monday.setBounds(0, 0, 52, 21);

		this.tuesday.setBackgroundPainter(this.gloss);
		this.tuesday.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 1, 0, 0)));
		this.tuesday.setHorizontalAlignment(SwingConstants.CENTER);
		this.tuesday.setText(resourceMap.getString("tuesday.text")); // NOI18N
		this.tuesday.setName("tuesday"); // NOI18N
		this.add(this.tuesday);
		this.tuesday.setBounds(0, 0, 55, 21);

		this.wednesday.setBackgroundPainter(this.gloss);
		this.wednesday.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 1, 0, 0)));
		this.wednesday.setHorizontalAlignment(SwingConstants.CENTER);
		this.wednesday.setText(resourceMap.getString("wednesday.text")); // NOI18N
		this.wednesday.setName("wednesday"); // NOI18N
		this.add(this.wednesday);
		this.wednesday.setBounds(0, 0, 73, 21);

		this.thursday.setBackgroundPainter(this.gloss);
		this.thursday.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 1, 0, 0)));
		this.thursday.setHorizontalAlignment(SwingConstants.CENTER);
		this.thursday.setText(resourceMap.getString("thursday.text")); // NOI18N
		this.thursday.setName("thursday"); // NOI18N
		this.add(this.thursday);
		this.thursday.setBounds(0, 0, 61, 21);

		this.friday.setBackgroundPainter(this.gloss);
		this.friday.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 1, 0, 0)));
		this.friday.setHorizontalAlignment(SwingConstants.CENTER);
		this.friday.setText(resourceMap.getString("friday.text")); // NOI18N
		this.friday.setName("friday"); // NOI18N
		this.add(this.friday);
		this.friday.setBounds(0, 0, 41, 21);

		this.saturday.setBackgroundPainter(this.gloss);
		this.saturday.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 1, 0, 0)));
		this.saturday.setHorizontalAlignment(SwingConstants.CENTER);
		this.saturday.setText(resourceMap.getString("saturday.text")); // NOI18N
		this.saturday.setName("saturday"); // NOI18N
		this.add(this.saturday);
		this.saturday.setBounds(0, 0, 57, 21);

	}// </editor-fold>

}
