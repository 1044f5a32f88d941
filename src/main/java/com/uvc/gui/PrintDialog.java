package com.uvc.gui;

import com.uvc.module.PluggablePanelInterface;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import printing.PrintPanel;

/**
 * The print dialog: the print panels' pages (page setup, what to print) with OK printing, and with
 * preview the first pages of the document beside them, at half size.
 */
public class PrintDialog extends PreferenceDialog {

    /** The pages the preview shows at most. */
    private static final int PREVIEW_PAGES = 5;

    public PrintDialog(Window owner, PluggablePanelInterface[] panels, boolean preview, Object data) {
        super(owner, panels, data);
        setTitle(LocaleUtils.getString(preview ? "Print_Preview..." : "Print..."));
        if (preview && panels.length > 0 && panels[0] instanceof PrintPanel) {
            JPanel pages = new JPanel();
            pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
            for (BufferedImage page : render(((PrintPanel) panels[0]).prepare(PrinterJob.getPrinterJob(), PREVIEW_PAGES))) {
                JLabel label = new JLabel(new ImageIcon(page));
                label.setBorder(BorderFactory.createLineBorder(Color.gray));
                pages.add(label);
                pages.add(Box.createVerticalStrut(8));
            }
            getContentPane().add(new JScrollPane(pages), BorderLayout.EAST);
            pack();
            setLocationRelativeTo(owner);
        }
    }

    /** The pages of a prepared document (a Pageable, or a Printable on the default page) drawn at half size. */
    private static java.util.List<BufferedImage> render(Object document) {
        java.util.List<BufferedImage> images = new java.util.ArrayList<>();
        for (int i = 0; i < PREVIEW_PAGES; i++) {
            PageFormat format;
            Printable printable;
            if (document instanceof Pageable) {
                Pageable pageable = (Pageable) document;
                int count = pageable.getNumberOfPages();
                if (count != Pageable.UNKNOWN_NUMBER_OF_PAGES && i >= count)
                    break;
                format = pageable.getPageFormat(i);
                printable = pageable.getPrintable(i);
            } else if (document instanceof Printable) {
                format = PrinterJob.getPrinterJob().defaultPage();
                printable = (Printable) document;
            } else {
                break;
            }
            BufferedImage image = new BufferedImage((int) format.getWidth() / 2, (int) format.getHeight() / 2, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.scale(0.5, 0.5);
            try {
                if (printable.print(g, format, i) == Printable.NO_SUCH_PAGE)
                    break;
            } catch (PrinterException e) {
                com.uvc.utils.UVCLogger.logError(e, null, false);
                break;
            } finally {
                g.dispose();
            }
            images.add(image);
        }
        return images;
    }
}
