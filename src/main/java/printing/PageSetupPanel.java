// The page setup tab of a print panel: paper, orientation and margins, kept in the user's
// properties under the panel's name, and the page format made from them.
package printing;

import com.uvc.utils.LocaleUtils;

import java.awt.GridLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class PageSetupPanel extends JPanel {

    /** Paper names with their width and height in inches. */
    static final String[] PAPER_NAMES = {"Letter", "Legal", "A4"};
    static final double[][] PAPER_SIZES = {{8.5, 11}, {8.5, 14}, {8.27, 11.69}};

    private final String name;
    private final Properties settings;
    private final boolean millimetres;
    private final String printerName;
    private final JComboBox<String> paperBox = new JComboBox<>(PAPER_NAMES);
    private final JCheckBox landscapeBox = new JCheckBox(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Landscape"));
    private final JSpinner[] marginSpinners = new JSpinner[4];

    /** Margins are top, bottom, left, right, in inches or, with millimetres, in millimetres. */
    PageSetupPanel(String name, Properties settings, boolean landscape, String printerName, String paperName,
            boolean millimetres, double[] margins) {
        super(new GridLayout(0, 2, 6, 6));
        this.name = name;
        this.settings = settings;
        this.millimetres = millimetres;
        this.printerName = printerName;

        paperBox.setSelectedItem(setting("paper", paperName));
        landscapeBox.setSelected(Boolean.parseBoolean(setting("landscape", String.valueOf(landscape))));
        add(new JLabel(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Paper")));
        add(paperBox);
        add(new JLabel());
        add(landscapeBox);
        String[] keys = {"Top margin", "Bottom margin", "Left margin", "Right margin"};
        for (int i = 0; i < 4; i++) {
            double value = Double.parseDouble(setting("margin" + i, String.valueOf(margins[i])));
            marginSpinners[i] = new JSpinner(new SpinnerNumberModel(value, 0.0, millimetres ? 100.0 : 4.0, millimetres ? 1.0 : 0.05));
            add(new JLabel(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", keys[i])));
            add(marginSpinners[i]);
        }
    }

    private String setting(String key, String value) {
        return settings == null ? value : settings.getProperty(name + "." + key, value);
    }

    /** The printer chosen for this panel; empty for the default printer. */
    String getPrinterName() {
        return printerName;
    }

    /** The page format of the current choices; with remember, the choices are kept in the user's properties. */
    public PageFormat getSelectedFormat(boolean remember) {
        int paperIndex = Math.max(0, paperBox.getSelectedIndex());
        double[] margins = new double[4];
        for (int i = 0; i < 4; i++) {
            double value = ((Number) marginSpinners[i].getValue()).doubleValue();
            margins[i] = (millimetres ? value / 25.4 : value) * 72;
        }

        Paper paper = new Paper();
        double width = PAPER_SIZES[paperIndex][0] * 72;
        double height = PAPER_SIZES[paperIndex][1] * 72;
        paper.setSize(width, height);
        paper.setImageableArea(margins[2], margins[0], width - margins[2] - margins[3], height - margins[0] - margins[1]);
        PageFormat format = new PageFormat();
        format.setPaper(paper);
        format.setOrientation(landscapeBox.isSelected() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);

        if (remember && settings != null) {
            settings.setProperty(name + ".paper", PAPER_NAMES[paperIndex]);
            settings.setProperty(name + ".landscape", String.valueOf(landscapeBox.isSelected()));
            for (int i = 0; i < 4; i++)
                settings.setProperty(name + ".margin" + i, String.valueOf(marginSpinners[i].getValue()));
        }

        return format;
    }

    /** The printable area of the format, in inches or else in points. */
    public Rectangle2D.Double getPrintableBounds(PageFormat format, boolean inches) {
        double unit = inches ? 72 : 1;
        return new Rectangle2D.Double(format.getImageableX() / unit, format.getImageableY() / unit,
                format.getImageableWidth() / unit, format.getImageableHeight() / unit);
    }
}
