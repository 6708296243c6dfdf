package com.lorvatix.schb.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * Line border with rounded corners. The arc matches the rounded rectangle the span renderers fill
 * (30 pixels), and it is drawn on the same area: the full width less one, the height less two.
 */
public class RoundBorder extends AbstractBorder {

    /** Diameter of the corner arcs. */
    public static final int ARC = 30;
    private int thickness = 1;
    private Color lineColor = Color.BLACK;

    @Override
    public void paintBorder(Component c, Graphics gr, int x, int y, int width, int height) {
        Graphics2D g = (Graphics2D) gr.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(lineColor);
        g.setStroke(new BasicStroke(thickness));
        // The stroke is centred on the outline, so the outline is moved in by half the thickness.
        float half = thickness / 2f;
        g.translate(x + half, y + half);
        g.drawRoundRect(0, 0, Math.round(width - 1 - thickness), Math.round(height - 2 - thickness), ARC, ARC);
        g.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Keeps the content clear of the line and of the rounded corners.
        int pad = thickness + 1;
        insets.set(pad, pad, pad + 1, pad);
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }

    public void setThickness(int thickness) {
        this.thickness = Math.max(1, thickness);
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }
}
