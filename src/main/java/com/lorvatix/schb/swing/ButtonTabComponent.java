package com.lorvatix.schb.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Tab header made of the tab's title and a close button. The title is read from the tabbed pane
 * at this component's index, so a title changed with setTitleAt shows after the next doLayout.
 * The button does not remove the tab itself: it fires an ActionEvent with the command
 * {@link #CLOSE} to the listeners, which decide whether the tab goes.
 */
public class ButtonTabComponent extends JPanel {

    /** Action command of the events fired by the close button. */
    public static final String CLOSE = "close";
    private final JTabbedPane pane;
    private final JLabel label = new JLabel();
    private final EventListenerList listeners = new EventListenerList();

    public ButtonTabComponent(JTabbedPane pane) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if (pane == null)
            throw new NullPointerException("TabbedPane is null");
        this.pane = pane;
        setOpaque(false);
        // Space between the title and the button.
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        add(label);
        add(new TabButton());
        setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
    }

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    protected void fireActionPerformed() {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CLOSE);
        for (ActionListener l : listeners.getListeners(ActionListener.class))
            l.actionPerformed(e);
    }

    /**
     * Takes the title from the tabbed pane before laying out. A changed title revalidates the
     * label, so the header is sized again for it.
     */
    @Override
    public void doLayout() {
        int i = pane.indexOfTabComponent(this);
        if (i != -1) {
            String title = pane.getTitleAt(i);
            if (title != null && !title.equals(label.getText()))
                label.setText(title);
        }
        super.doLayout();
    }

    /** The small button with a cross. */
    private class TabButton extends JButton {

        private static final int SIZE = 17;

        TabButton() {
            setPreferredSize(new Dimension(SIZE, SIZE));
            setToolTipText("Cerrar");
            setUI(new BasicButtonUI());
            setContentAreaFilled(false);
            setFocusable(false);
            setBorder(BorderFactory.createEtchedBorder());
            setBorderPainted(false);
            setRolloverEnabled(true);
            // The border shows only while the mouse is over the button.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    setBorderPainted(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setBorderPainted(false);
                }
            });
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ButtonTabComponent.this.fireActionPerformed();
                }
            });
        }

        @Override
        public void updateUI() {
            // Keeps the plain BasicButtonUI whatever the look and feel.
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            // Shifts the cross down by one pixel while pressed.
            if (getModel().isPressed())
                g2.translate(1, 1);
            g2.setStroke(new BasicStroke(2));
            g2.setColor(getModel().isRollover() ? Color.RED : Color.DARK_GRAY);
            int delta = 6;
            g2.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
            g2.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
            g2.dispose();
        }
    }
}
