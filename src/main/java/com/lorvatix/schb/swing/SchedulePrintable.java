/*
 * Prints a CompoundView's schedule and its table on one or two pages. Page 0 holds the day header,
 * the hour row header and the schedule view, clipped to the view's start-to-end range, plus a
 * translucent application-title watermark; the table goes under them if it fits. Otherwise page 1
 * holds the table alone. getScheduleHeight reads start, end and height once and caches them, and
 * print and getPreferredHeight depend on that. dispose releases the view and detaches the table.
 */
package com.lorvatix.schb.swing;

import com.lorvatix.schb.Main;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import org.jdesktop.swingx.JXTable;

public class SchedulePrintable implements Printable
{
	private ScheduleView view;
	private JXTable table;
	private ScheduleDayHeader header;
	private ScheduleHeader rowHeader;
	private Rectangle start;
	private Rectangle end;
	private int headerHeight;
	/**
	 * Zero means getScheduleHeight has not computed it yet.
	 */
	private int height = 0;

	public SchedulePrintable(CompoundView comp)
	{
		this.view = comp.getDesignView();
		this.header = (ScheduleDayHeader) this.view.getColumnHeader();
		this.rowHeader = (ScheduleHeader) this.view.getRowHeader();
		this.table = comp.getTable();

		Dimension size = this.rowHeader.getPreferredSize();
		this.rowHeader.setBounds(0, 0, size.width, size.height);
		this.rowHeader.doLayout();

		this.header.setDoubleBuffered(false);
		this.rowHeader.setDoubleBuffered(false);
		this.view.setDoubleBuffered(false);
		this.table.setDoubleBuffered(false);

		this.headerHeight = header.getPreferredSize().height;
	}

	/**
	 * Print the view and the directory under the view
	 * 
	 * @see java.awt.print.Printable#print(Graphics, PageFormat, int)
	 */
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException
	{
		// get the width & height of the page
		int imgWidth = (int) pageFormat.getImageableWidth();
		int imgHeight = (int) pageFormat.getImageableHeight();

		// if not printable area
		if (imgWidth <= 0)
			throw new PrinterException("Width of printable area is too small.");

		Graphics2D g = (Graphics2D) graphics.create();
		g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

		// Must run before printSchedule, which reads start and end.
		this.getScheduleHeight();

		// figure out the height of the table
		int tableHeight = this.view.getTimetable().size() * this.table.getRowHeight();
		int gap = 5;
		// Example: height 400, 10 rows of 16 and the 5-pixel gap make 565, more than a 500-high
		// page, so the table moves to page 1.
		boolean multipage = height + tableHeight + gap > imgHeight;

		if (pageIndex == 0)
		{ // first page is always the view
			// if there isn't enough space to place the schedule
			if (imgHeight < height)
				throw new PrinterException("Height of printable area is too small.");

			// resize, layout and print the schedule
			this.header.setBounds(0, 0, imgWidth - this.rowHeader.getWidth(), this.headerHeight);
			this.header.doLayout();
			this.view.setBounds(0, 0, this.header.getWidth(), this.rowHeader.getHeight());

			this.printSchedule(g, imgWidth, imgHeight);

			// if all information will fit on the same sheet
			if (!multipage)
			{
				AffineTransform trans = g.getTransform();
				g.translate(0, height + gap);
				// Two extra pixels leave room for the rectangle printDetail draws around the
				// table.
				this.printDetail(g, imgWidth, tableHeight + 2);
				g.setTransform(trans);
			}

			this.printWaterMark(g, imgWidth, imgHeight);

			g.dispose();
			return PAGE_EXISTS;
		}
		else if (pageIndex == 1 && multipage)
		{ // pageIndex==1 indicates 2nd page
			this.printDetail(g, imgWidth, imgHeight);
			g.dispose();
			return PAGE_EXISTS;
		}
		else
		{ // all other pages
			// This also covers pageIndex 1 when everything fit on page 0.
			g.dispose();
			return NO_SUCH_PAGE;
		}
	}

	private void printSchedule(Graphics2D g, int imgWidth, int imgHeight) throws PrinterException
	{
		// determine the offset (get rid of the extra scrolled row)
		int rowOffset = this.rowHeader.getLineHeight() / 2;
		Rectangle clip = new Rectangle(0, 0, this.rowHeader.getWidth(), this.end.y - this.start.y + rowOffset);
		if (imgHeight < clip.height) // if there isn't enough space to place the schedule
			throw new PrinterException("Heigth of printable area is too small.");

		// print the header
		AffineTransform trans = g.getTransform();
		g.translate(this.rowHeader.getWidth(), 0);
		this.header.print(g);
		g.setTransform(trans);

		// print row header
		g.translate(0, this.header.getHeight() - rowOffset);
		g.setClip(clip);
		g.translate(0, -this.start.y);
		this.rowHeader.print(g);

		// print schedule
		g.getClipBounds(clip);
		clip.width = this.view.getWidth();
		clip.x = this.rowHeader.getWidth();
		clip.y += rowOffset;
		clip.height -= rowOffset;
		g.setClip(clip);
		g.translate(this.rowHeader.getWidth(), rowOffset);
		// addNotify and validate make the view lay out its children before it is printed off
		// screen.
		this.view.addNotify();
		this.view.validate();

		this.view.print(g);

		// reset everything
		g.setTransform(trans);
		g.setClip(null);
	}

	private int getScheduleHeight()
	{
		if (height == 0)
		{
			this.start = this.view.getStart();
			this.end = this.view.getEnd();
			this.height = end.y - start.y + this.headerHeight;
		}
		return height;
	}

	public int getPreferredHeight()
	{
		this.getScheduleHeight();
		int size = this.view.getTimetable().size();
		// Adds the schedule height, one table row per timetable entry, the 5-pixel gap and the
		// header's preferred height.
		return height + size * this.table.getRowHeight() + 5 + this.header.getPreferredSize().height;
	}

	private void printWaterMark(Graphics2D g, int imgWidth, int imgHeight)
	{
		// place water mark
		String s = Main.getApplication().getContext().getResourceMap().getString("Application.title");
		Rectangle2D bounds = g.getFontMetrics().getStringBounds(s, g);
		Composite tmp = g.getComposite();
		// Draws at 0.4 alpha, then restores the previous composite so later drawing is opaque.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
		// Places the title at the bottom-right corner of the printable area.
		g.drawString(s, imgWidth - (int) bounds.getWidth(), imgHeight - (int) bounds.getHeight());
		g.setComposite(tmp);
	}

	private void printDetail(Graphics2D g, int imgWidth, int imgHeight) throws PrinterException
	{
		// print directory
		this.table.setBounds(2, 0, imgWidth - 5, imgHeight);
		this.table.doLayout();
		this.table.packAll();
		this.table.print(g);
		g.drawRect(2, 0, imgWidth - 5, imgHeight);
	}

	public void dispose()
	{
		this.view.dispose();
		// Removes the table as a listener of its own model and clears its sorter.
		this.table.getModel().removeTableModelListener(this.table);
		this.table.setRowSorter(null);
	}
}
