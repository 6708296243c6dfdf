package com.lorvatix.schb.swing;

import java.awt.Rectangle;

import org.jdesktop.swingx.JXLabel;

/**
 * Centred label that wraps its text over several lines.
 */
public class CustomLabel extends JXLabel {
    public CustomLabel() {
        this.setHorizontalAlignment(CENTER);
        this.setLineWrap(true);
        setTextAlignment(TextAlignment.CENTER);
    }

    /**
     * Always treats the whole label as visible: the rectangle starts at the
     * origin and has the label's own width and height.
     */
    @Override
    public void computeVisibleRect(Rectangle visibleRect) {
        Rectangle bounds = this.getBounds();
        visibleRect.setBounds(0,0,bounds.width, bounds.height);
    }
}
