// Test printer job: draws each page of the job into an image instead of sending it to a printer.
package app.print;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

class ImagePrinterJob extends PrinterJob {

    private static int jobs;
    final List<BufferedImage> pages = new ArrayList<>();
    private Pageable pageable;
    private Printable printable;
    private PageFormat format;
    private String jobName = "";

    @Override
    public void setPrintable(Printable painter) {
        setPrintable(painter, defaultPage());
    }

    @Override
    public void setPrintable(Printable painter, PageFormat format) {
        printable = painter;
        this.format = format;
    }

    @Override
    public void setPageable(Pageable document) {
        pageable = document;
    }

    @Override
    public void print() throws PrinterException {
        int count = pageable == null ? Pageable.UNKNOWN_NUMBER_OF_PAGES : pageable.getNumberOfPages();
        for (int i = 0; count == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < count; i++) {
            PageFormat pf = pageable == null ? format : pageable.getPageFormat(i);
            Printable p = pageable == null ? printable : pageable.getPrintable(i);
            BufferedImage image = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            int result = p.print(g, pf, i);
            g.dispose();
            if (result == Printable.NO_SUCH_PAGE)
                break;
            pages.add(image);
        }

        String dir = System.getProperty("print.out");
        int job = ++jobs;
        for (int i = 0; dir != null && i < pages.size(); i++) {
            try {
                ImageIO.write(pages.get(i), "png", new File(dir, "job" + job + "-page" + (i + 1) + ".png"));
            } catch (java.io.IOException e) {
                throw new PrinterException(e.toString());
            }
        }
    }

    @Override
    public boolean printDialog() {
        return true;
    }

    @Override
    public PageFormat pageDialog(PageFormat page) {
        return page;
    }

    @Override
    public PageFormat defaultPage(PageFormat page) {
        return (PageFormat) page.clone();
    }

    @Override
    public PageFormat validatePage(PageFormat page) {
        return page;
    }

    @Override
    public void setCopies(int copies) {
    }

    @Override
    public int getCopies() {
        return 1;
    }

    @Override
    public String getUserName() {
        return "test";
    }

    @Override
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    @Override
    public String getJobName() {
        return jobName;
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
