/*
 * Builds a modal, fixed-size dialog from labels whose texts come from a resource map, then packs
 * it. The constructor lays everything out through initComponents and only then makes the close
 * button the default button, so Enter closes the dialog. The close button gets its action from the
 * framework's action map by the key "closeAboutBox", which is the name of the annotated method
 * below. The labels are arranged with GroupLayout: a title and a description, two columns of field
 * names and values, and the button at the bottom right.
 */
package com.lorvatix.schb;

import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The about box: the program's name, version, vendor, home page and description, all read from
 * this class's resource map (whose parent is the application's, so the texts may use
 * ${Application.*}).
 */
public class MainAboutBox extends JDialog {

    public MainAboutBox(JFrame parent) {
        super(parent);
        initComponents();
        // closeButton is created in initComponents, so this call must come after it or the default
        // button would be null.
        getRootPane().setDefaultButton(closeButton);
    }

    /**
     * The framework registers this method under its own name; initComponents fetches it by that
     * string, so renaming the method leaves the button without an action.
     */
    @Action
    public void closeAboutBox() {
        // Window-close also disposes (DISPOSE_ON_CLOSE), so both ways end the same; being modal,
        // the dialog blocks its caller's setVisible(true) until then.
        dispose();
    }

    private void initComponents() {
        closeButton = new JButton();
        JLabel appTitleLabel = new JLabel();
        JLabel versionLabel = new JLabel();
        JLabel appVersionLabel = new JLabel();
        JLabel vendorLabel = new JLabel();
        JLabel appVendorLabel = new JLabel();
        JLabel homepageLabel = new JLabel();
        JLabel appHomepageLabel = new JLabel();
        JLabel appDescLabel = new JLabel();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Keys such as "title" and "Application.version" are looked up in this map; a missing key
        // yields whatever getString returns for it, set as the label text.
        ResourceMap resourceMap = Application.getInstance(Main.class).getContext().getResourceMap(MainAboutBox.class);
        setTitle(resourceMap.getString("title")); // NOI18N
        setModal(true);
        setName("aboutBox"); // NOI18N
        setResizable(false);

        closeButton.setAction(Application.getInstance(Main.class).getContext().getActionMap(MainAboutBox.class, this).get("closeAboutBox")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N

        // Adds bold to the current style and enlarges the size by 4, e.g. a 12-point plain font
        // becomes 16-point bold.
        appTitleLabel.setFont(appTitleLabel.getFont().deriveFont(appTitleLabel.getFont().getStyle() | Font.BOLD, appTitleLabel.getFont().getSize() + 4));
        appTitleLabel.setText(resourceMap.getString("Application.title")); // NOI18N
        appTitleLabel.setName("appTitleLabel"); // NOI18N

        // Field names are bold and their values plain, set apart only by font.
        versionLabel.setFont(versionLabel.getFont().deriveFont(versionLabel.getFont().getStyle() | Font.BOLD));
        versionLabel.setText(resourceMap.getString("versionLabel.text")); // NOI18N
        versionLabel.setName("versionLabel"); // NOI18N

        appVersionLabel.setText(resourceMap.getString("Application.version")); // NOI18N
        appVersionLabel.setName("appVersionLabel"); // NOI18N

        vendorLabel.setFont(vendorLabel.getFont().deriveFont(vendorLabel.getFont().getStyle() | Font.BOLD));
        vendorLabel.setText(resourceMap.getString("vendorLabel.text")); // NOI18N
        vendorLabel.setName("vendorLabel"); // NOI18N

        appVendorLabel.setText(resourceMap.getString("Application.vendor")); // NOI18N
        appVendorLabel.setName("appVendorLabel"); // NOI18N

        homepageLabel.setFont(homepageLabel.getFont().deriveFont(homepageLabel.getFont().getStyle() | Font.BOLD));
        homepageLabel.setText(resourceMap.getString("homepageLabel.text")); // NOI18N
        homepageLabel.setName("homepageLabel"); // NOI18N

        appHomepageLabel.setText(resourceMap.getString("Application.homepage")); // NOI18N
        appHomepageLabel.setName("appHomepageLabel"); // NOI18N

        appDescLabel.setText(resourceMap.getString("appDescLabel.text")); // NOI18N
        appDescLabel.setName("appDescLabel"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        // Horizontally, the names and values form two aligned columns separated by a related gap,
        // while the button hugs the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(appTitleLabel)
            .addComponent(appDescLabel)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(versionLabel)
                    .addComponent(vendorLabel)
                    .addComponent(homepageLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(appVersionLabel)
                    .addComponent(appVendorLabel)
                    .addComponent(appHomepageLabel)))
            .addComponent(closeButton, GroupLayout.Alignment.TRAILING)
        );
        // Each name sits on the same baseline as its value; the last gap can grow without limit,
        // so any extra height goes above the button and keeps it at the bottom.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addComponent(appTitleLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(appDescLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(versionLabel)
                .addComponent(appVersionLabel))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(vendorLabel)
                .addComponent(appVendorLabel))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(homepageLabel)
                .addComponent(appHomepageLabel))
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(closeButton)
        );

        // Packing comes last because the preferred sizes depend on the texts and fonts set above.
        pack();
    }

    /**
     * Kept as a field, unlike the labels, because the constructor needs it after initComponents.
     */
    private JButton closeButton;
}
