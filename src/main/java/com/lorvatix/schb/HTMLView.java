/*
 * Shows HTML pages in a read-only window, using a non-editable text pane inside an 800x600 scroll
 * pane. load resolves a class-path resource, displays it, and sets the window title from the
 * page's title once the document reports it. Activated hyperlinks navigate within the same pane,
 * and frame links are handed to the HTMLDocument. main opens a help page as a standalone demo.
 */
package com.lorvatix.schb;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class HTMLView extends JFrame {

    private JScrollPane jScrollPane1;
    private JTextPane txtPane;

    /**
     * Default constructor.
     */
    public HTMLView() {
        initComponents();

        txtPane.addHyperlinkListener(new HyperlinkListener() {

            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks count; hover enter and exit events are ignored.
                if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
                    return;
                // Links inside HTML frames must be resolved by the document so that only the
                // target frame changes; other links replace the whole page.
                if (e instanceof HTMLFrameHyperlinkEvent) {
                    ((HTMLDocument)txtPane.getDocument()).processHTMLFrameHyperlinkEvent(
                        (HTMLFrameHyperlinkEvent)e);
                } else {
                    try {
                        txtPane.setPage(e.getURL());
                    } catch (IOException ex) {
                        // A link that fails to load is only logged, and the current page stays.
                        Logger.getLogger(HTMLView.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
    }

    /**
     * Generated graphic components initialization.
     */
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        txtPane = new JTextPane();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form");

        jScrollPane1.setName("jScrollPane1");
        jScrollPane1.setPreferredSize(new Dimension(800, 600));

        txtPane.setEditable(false);
        txtPane.setName("txtPane");
        jScrollPane1.setViewportView(txtPane);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        pack();
    }
    
    public void load(String url) {
        try {
            // The path is resolved relative to this class's package unless it begins with a slash.
            txtPane.setPage(getClass().getResource(url));

            final HTMLDocument doc = (HTMLDocument) txtPane.getDocument();
            // setPage can return before the HTML is parsed, so the title is read on the first
            // attribute-change event. The listener then removes itself, so the title is set once
            // per load.
            doc.addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                }
                public void removeUpdate(DocumentEvent e) {
                }
                public void changedUpdate(DocumentEvent e) {
                    String title = (String)doc.getProperty(Document.TitleProperty);
                    setTitle(title);
                    doc.removeDocumentListener(this);
                }
            });
        } catch (IOException ex) {
            Logger.getLogger(HTMLView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Run this demo from a command line.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                HTMLView v = new HTMLView();
                // Resolved relative to this class's package; a missing file ends the process with
                // status -1.
                URL helpURL = HTMLView.class.getResource("resources/help/es/instrucciones.html");
                if (helpURL != null) {
                    try {
                        v.txtPane.setPage(helpURL);
                    } catch (IOException e) {
                        System.err.println("Attempted to read a bad URL: " + helpURL);
                    }
                } else {
                    System.err.println("Couldn't find file: TextSampleDemoHelp.html");
                    System.exit(-1);
                }
                v.pack();
                v.setVisible(true);
            }
        });
    }
}
