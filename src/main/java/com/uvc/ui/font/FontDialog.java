// The font chooser: a font family from this machine's fonts and one of the seven HTML font sizes,
// with a preview; the caller is told when the dialog closes and asks whether the user approved.
package com.uvc.ui.font;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.text.html.StyleSheet;

public class FontDialog extends JDialog {

    /** Point sizes of the HTML font sizes 1 to 7 with the default style sheet. */
    private static final int[] DEFAULT_SIZES = pointSizes(null);

    private final StyleSheet sheet;
    private final JList<String> families = new JList<>(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    private final JList<Object> sizes;
    private final JCheckBox bold = new JCheckBox("B");
    private final JCheckBox italic = new JCheckBox("I");
    private final JLabel preview = new JLabel("AaBbYyZz", SwingConstants.CENTER);
    private boolean approved;
    private Runnable onClose;

    /**
     * @param sheet style sheet that gives the point size of each HTML size (null: the default one)
     * @param maxPoints largest point size offered
     */
    public FontDialog(Dialog owner, boolean modal, Font start, StyleSheet sheet, int maxPoints) {
        super(owner, modal);
        this.sheet = sheet;
        int[] points = pointSizes(sheet);
        int count = 0;
        while (count < points.length && points[count] <= maxPoints)
            count++;
        Object[] names = new Object[count];
        System.arraycopy(getSizeNames(), 0, names, 0, count);
        sizes = new JList<>(names);

        families.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sizes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (start != null) {
            families.setSelectedValue(start.getFamily(), true);
            sizes.setSelectedIndex(Math.min(findSizeIndex(start.getSize(), sheet), count - 1));
            bold.setSelected(start.isBold());
            italic.setSelected(start.isItalic());
        }
        families.addListSelectionListener(e -> updatePreview());
        sizes.addListSelectionListener(e -> updatePreview());
        bold.addActionListener(e -> updatePreview());
        italic.addActionListener(e -> updatePreview());

        JScrollPane familyScroll = new JScrollPane(families);
        familyScroll.setPreferredSize(new Dimension(220, 200));
        JPanel lists = new JPanel(new BorderLayout(8, 0));
        lists.add(familyScroll, BorderLayout.CENTER);
        lists.add(new JScrollPane(sizes), BorderLayout.EAST);
        JPanel styles = new JPanel(new FlowLayout(FlowLayout.LEADING));
        styles.add(bold);
        styles.add(italic);
        preview.setPreferredSize(new Dimension(300, 60));
        preview.setBorder(BorderFactory.createEtchedBorder());
        JPanel south = new JPanel(new BorderLayout());
        south.add(styles, BorderLayout.NORTH);
        south.add(preview, BorderLayout.CENTER);
        JButton ok = new JButton(javax.swing.UIManager.getString("OptionPane.okButtonText"));
        JButton cancel = new JButton(javax.swing.UIManager.getString("OptionPane.cancelButtonText"));
        ok.addActionListener(e -> close(true));
        cancel.addActionListener(e -> close(false));
        JPanel buttons = new JPanel(new GridLayout(1, 2, 8, 0));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttonRow.add(buttons);
        south.add(buttonRow, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(lists, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(false);
            }
        });
        updatePreview();
        pack();
    }

    private static int[] pointSizes(StyleSheet sheet) {
        StyleSheet s = sheet != null ? sheet : new StyleSheet();
        int[] points = new int[7];
        for (int i = 0; i < points.length; i++)
            points[i] = Math.round(s.getPointSize(i + 1));
        return points;
    }

    /** Names of the seven sizes: their point sizes with the default style sheet. */
    public static Object[] getSizeNames() {
        Object[] names = new Object[DEFAULT_SIZES.length];
        for (int i = 0; i < names.length; i++)
            names[i] = Integer.toString(DEFAULT_SIZES[i]);
        return names;
    }

    /** Index (0-6) of the size whose point size is nearest to points (sheet null: the default sheet). */
    public static int findSizeIndex(int points, StyleSheet sheet) {
        int[] sizes = sheet == null ? DEFAULT_SIZES : pointSizes(sheet);
        int best = 0;
        for (int i = 1; i < sizes.length; i++) {
            if (Math.abs(sizes[i] - points) < Math.abs(sizes[best] - points))
                best = i;
        }
        return best;
    }

    /** showStyles shows the bold and italic choices; previewText (null: a sample) is shown in the preview. */
    public void setOptions(boolean showStyles, String previewText) {
        bold.setVisible(showStyles);
        italic.setVisible(showStyles);
        if (!showStyles) {
            bold.setSelected(false);
            italic.setSelected(false);
        }
        if (previewText != null)
            preview.setText(previewText);
        updatePreview();
    }

    /** Shows the dialog over parent's window; afterClose runs once it closes (resizable: may the user resize it). */
    public void showDialog(JRootPane parent, Runnable afterClose, boolean resizable) {
        onClose = afterClose;
        approved = false;
        setResizable(resizable);
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    public boolean isApproved() {
        return approved;
    }

    /** The chosen font at the chosen size, or null when no family is chosen. */
    public Font getSelectedFont() {
        String family = families.getSelectedValue();
        if (family == null)
            return null;
        int style = (bold.isSelected() ? Font.BOLD : 0) | (italic.isSelected() ? Font.ITALIC : 0);
        return new Font(family, style, pointSizes(sheet)[getSelectedSizeIndex()]);
    }

    /** Index (0-6) of the chosen size; the first when none is chosen. */
    public int getSelectedSizeIndex() {
        return Math.max(0, sizes.getSelectedIndex());
    }

    private void updatePreview() {
        Font font = getSelectedFont();
        if (font != null)
            preview.setFont(font);
    }

    private void close(boolean ok) {
        approved = ok;
        setVisible(false);
        dispose();
        if (onClose != null)
            onClose.run();
    }
}
