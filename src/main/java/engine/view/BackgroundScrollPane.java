// A scroll pane that paints a background color and an optional image behind its view (the contact
// list, the chat history, a message body). The image stays put while the view scrolls.
package engine.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class BackgroundScrollPane extends JScrollPane {

    /** Positions of the image: tiled over the whole area (0), in a corner (1-4), centered (5), stretched (6). */
    public static final int TILED = 0;
    public static final int TOP_LEFT = 1;
    public static final int TOP_RIGHT = 2;
    public static final int BOTTOM_LEFT = 3;
    public static final int BOTTOM_RIGHT = 4;
    public static final int CENTERED = 5;
    public static final int STRETCHED = 6;

    private Image image;
    private int position;
    private Color color = Color.white;

    public BackgroundScrollPane() {
        setViewport(new BackgroundViewport());
    }

    /**
     * Sets the image (null for none) and where it goes. The view is made transparent while an
     * image is shown, so that the image shows through it.
     */
    public void setBackgroundImage(Image image, int position, JComponent view) {
        this.image = image;
        this.position = position;
        if (view != null) {
            view.setOpaque(image == null);
            if (image == null && color != null) {
                view.setBackground(color);
            }
        }
        getViewport().repaint();
    }

    public void setBackgroundColor(Color color) {
        this.color = color;
        getViewport().setBackground(color);
        java.awt.Component view = getViewport().getView();
        if (view != null && color != null) {
            view.setBackground(color);
        }
        getViewport().repaint();
    }

    private final class BackgroundViewport extends JViewport {

        BackgroundViewport() {
            setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        }

        @Override
        protected void paintComponent(Graphics g) {
            int width = getWidth();
            int height = getHeight();
            if (color != null) {
                g.setColor(color);
                g.fillRect(0, 0, width, height);
            }
            if (image == null) {
                return;
            }
            int iw = image.getWidth(this);
            int ih = image.getHeight(this);
            if (iw <= 0 || ih <= 0) {
                return;
            }
            switch (position) {
                case TOP_LEFT:
                    g.drawImage(image, 0, 0, this);
                    break;
                case TOP_RIGHT:
                    g.drawImage(image, width - iw, 0, this);
                    break;
                case BOTTOM_LEFT:
                    g.drawImage(image, 0, height - ih, this);
                    break;
                case BOTTOM_RIGHT:
                    g.drawImage(image, width - iw, height - ih, this);
                    break;
                case CENTERED:
                    g.drawImage(image, (width - iw) / 2, (height - ih) / 2, this);
                    break;
                case STRETCHED:
                    g.drawImage(image, 0, 0, width, height, this);
                    break;
                default:
                    for (int y = 0; y < height; y += ih) {
                        for (int x = 0; x < width; x += iw) {
                            g.drawImage(image, x, y, this);
                        }
                    }
            }
        }
    }
}
