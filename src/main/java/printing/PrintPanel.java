// A panel of the print dialog (a PluggablePanelInterface of the host): its page setup tab, the
// document it prepares for a printer job and the printing of that document through java.awt.print.
package printing;

import com.klg.jclass.page.JCDocument;
import com.klg.jclass.page.JCTextStyle;
import com.uvc.data.ModuleItemData;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.utils.UVCLogger;

import java.awt.Component;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.print.PrintService;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public abstract class PrintPanel extends JPanel implements PluggablePanelInterface {

    protected boolean bDefaultPanel;
    protected Properties localeProps;
    protected PageSetupPanel pageSetupPanel;
    protected Window parentDialog;
    /** The flow document made by prepareFlowDocument. */
    protected JCDocument document;
    /** Where the dialog previews the document; null when it shows none. */
    protected Component previewPane;
    private PrinterJob printerJob;
    private Object prepared;

    protected abstract void initializeComponents();

    public abstract Object prepareDocument(Object userData, PageFormat pageFormat, int maxNumPages);

    /** Builds the panel's tabs inside the print dialog that holds it. */
    @Override
    public void initialize(Window owner, Object data) {
        parentDialog = owner;
        initializeComponents();
    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public boolean isDefaultPanel() {
        return bDefaultPanel;
    }

    @Override
    public ImageIcon getIcon(IconType type) {
        return null;
    }

    @Override
    public void setItemData(ModuleItemData item, Object data) {
    }

    @Override
    public void componentShown() {
    }

    @Override
    public boolean isModified(int point) {
        return false;
    }

    @Override
    public boolean componentClosing(boolean ok) {
        return true;
    }

    /** Prepares the document for the job with the chosen page format, e.g. to preview it. */
    public Object prepare(PrinterJob job, int maxNumPages) {
        printerJob = job;
        prepared = prepareDocument(job, pageSetupPanel.getSelectedFormat(false), maxNumPages);
        return prepared;
    }

    /**
     * Makes the page setup tab. Margins (top, bottom, left, right) are in inches, or in
     * millimetres with millimetres set; the user's last choices, kept under name, win.
     */
    protected void initPageSetup(String name, boolean landscape, String printerName, String paperName, boolean millimetres,
            double top, double bottom, double left, double right) {
        pageSetupPanel = new PageSetupPanel(name, localeProps, landscape, printerName, paperName, millimetres,
                new double[] {top, bottom, left, right});
    }

    /**
     * Makes an empty flow document of the page format with a header line and, with numberPages, a
     * footer holding the page number ({0} of pageNumberFormat, "{0}" when it is null).
     */
    protected JCDocument prepareFlowDocument(Object userData, boolean numberPages, String headerText, String footerText,
            JCTextStyle headerStyle, JCTextStyle footerStyle, String pageNumberFormat, PageFormat pageFormat, int maxNumPages) {
        document = new JCDocument(pageFormat);
        document.setHeader(headerText, headerStyle);
        String footer = footerText == null ? null : footerText.replace("'", "''").replace("{", "'{'");
        if (numberPages) {
            String number = pageNumberFormat == null ? "{0}" : pageNumberFormat;
            footer = footer == null ? number : footer + "  " + number;
        }
        document.setFooter(footer, footerStyle);
        return document;
    }

    /** Prints the prepared document (preparing it first if the dialog did not) on the chosen printer. */
    protected void startPrinting() {
        PageFormat format = pageSetupPanel.getSelectedFormat(true);
        if (printerJob == null)
            printerJob = PrinterJob.getPrinterJob();
        if (prepared == null)
            prepared = prepareDocument(printerJob, format, -1);

        try {
            String printerName = pageSetupPanel.getPrinterName();
            if (printerName != null && printerName.length() > 0) {
                for (PrintService service : PrinterJob.lookupPrintServices()) {
                    if (service.getName().equals(printerName))
                        printerJob.setPrintService(service);
                }
            }

            printerJob.setJobName(getTitle());
            if (prepared instanceof Pageable)
                printerJob.setPageable((Pageable) prepared);
            else
                printerJob.setPrintable((Printable) prepared, format);
            printerJob.print();
        } catch (PrinterException e) {
            UVCLogger.logError(e, getTitle(), true);
        }
    }
}
