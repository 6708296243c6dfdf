/*
 * Overlays a 100x100 spinning JXBusyLabel, centered in a transparent panel, that shows the wait
 * cursor, takes the mouse events that would reach components beneath it and keeps keyboard focus
 * while visible. setBusy only starts or stops the spinner; showing and hiding the panel is left to
 * its owner.
 */
package com.lorvatix.schb;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.geom.RoundRectangle2D;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

import org.jdesktop.swingx.JXBusyLabel;

public class BusyIndicator extends JPanel {

    private JXBusyLabel busyLabel;

    private final int nBars = 12;
    private final float barWidth = 6.0f;
    private final float outerRadius = 28.0f;

    public BusyIndicator() {
        busyLabel = new JXBusyLabel(new Dimension(100, 100));
        busyLabel.getBusyPainter().setPoints(nBars);
        busyLabel.getBusyPainter().setPointShape(new RoundRectangle2D.Float(0, 0, outerRadius, barWidth, barWidth, barWidth));
        add(busyLabel);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // An empty adapter is enough: because listeners are registered, Swing delivers the mouse
        // events here, and nothing is done with them.
        MouseInputListener blockMouseEvents = new MouseInputAdapter() {};
        addMouseMotionListener(blockMouseEvents);
        addMouseListener(blockMouseEvents);
        InputVerifier retainFocusWhileVisible = new InputVerifier() {
            public boolean verify(JComponent c) {
                return !c.isVisible();
            }
        };
        setInputVerifier(retainFocusWhileVisible);
        setOpaque(false);
    }

    @Override
    public void doLayout() {

        // Centers the fixed 100x100 label: for example, a 300x200 panel gives x 100 and y 50.
        int w = (getWidth() - 100) / 2;
        int h = (getHeight() - 100) / 2;

        busyLabel.setBounds(w, h, 100, 100);
    }

    public void setBusy(boolean busy) {
        busyLabel.setBusy(busy);
    }
}
