/*
 * A paragraph view that draws its text inside a rounded speech bubble with a tail. The paragraph's
 * style name decides the side: the left style keeps the bubble on the left, and the right style
 * moves it to the right with the tail turned. setSize reserves space on the far side, and
 * getBubbleBounds derives the bubble rectangle from the laid-out rows. paint, containsBubblePoint
 * and the tooltip all share that rectangle. The tooltipShown flag is set by showTooltip and
 * cleared by clearTooltip as the editor kit tracks the pointer, and it lightens the fill while the
 * bubble is hovered.
 */
package app.chat;

import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.Calendar;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;

class BubbleParagraphView extends ParagraphView {
    private JEditorPane editorPane;
    /**
     * Read only, never changed in this class, so the time in the tooltip is the moment this view
     * was built.
     */
    private final Calendar calendar;
    private boolean tooltipShown;
    /**
     * leftInset and rightInset are recomputed by setSize. alignOffset is set by getBubbleBounds
     * and reset by setSize.
     */
    private int leftInset;
    private int rightInset;
    private int alignOffset;
    private static final int TAIL_WIDTH = 15;
    private static final int TAIL_HEIGHT = 10;

    public BubbleParagraphView(Element elem, JEditorPane edit) {
        super(elem);
        this.calendar = Calendar.getInstance();
        this.tooltipShown = false;
        this.editorPane = edit;
    }

    @Override
    public String getToolTipText(float x, float y, Shape allocation) {
        // Points outside the bubble get no tooltip. History paragraphs get none, unread history
        // gets the unread text, and otherwise the style picks a sent or received label with the
        // time.
        if (!this.containsBubblePoint((int)x, (int)y, allocation.getBounds())) {
            return null;
        } else {
            Element elem = this.getElement();
            Object fontName = elem.getAttributes().getAttribute("historyAttr");
            if (fontName != null) {
                return null;
            } else {
                fontName = elem.getAttributes().getAttribute("historyUnreadAttr");
                if (fontName != null) {
                    return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Unread_Message(s)");
                } else {
                    fontName = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
                    return isBubbleStyle(fontName, false, true) ? LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent:") + " " + DateUtils.format(this.calendar.getTime(), (String)null, (String)null, (String)null, true, false)
                            : (isBubbleStyle(fontName, true, false) ? LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Received:") + " " + DateUtils.format(this.calendar.getTime(), (String)null, (String)null, (String)null, true, false)
                            : null);
                }
            }
        }
    }

    /**
     * The flags choose which names match: (name, false, true) tests only the right style, and
     * (name, true, false) tests only the left style.
     */
    private static boolean isBubbleStyle(Object name, boolean left, boolean right) {
        if (name == null) {
            return false;
        } else if (right && name.toString().equals("bubbleRightParagraphStyle")) {
            return true;
        } else {
            return left && name.toString().equals("bubbleLeftParagraphStyle");
        }
    }

    @Override
    public void paint(Graphics g, Shape allocation) {
        Rectangle rc = g.getClipBounds();
        Rectangle bounds = allocation instanceof Rectangle ? (Rectangle)allocation : allocation.getBounds();
        // When the paragraph is outside the clip, only the normal text painting runs. Otherwise
        // the bubble is filled first so the text is drawn over it.
        if (!bounds.intersects(rc)) {
            super.paint(g, allocation);
        } else {
            Graphics2D g2 = (Graphics2D)g;
            boolean rightJustify = false;
            Rectangle b = this.getBubbleBounds(allocation, true);
            if (b != null && b.intersects(rc)) {
                Element elem = this.getElement();
                Object fontName = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
                if (isBubbleStyle(fontName, false, true)) {
                    rightJustify = true;
                }

                RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHints(hints);
                Object color = elem.getAttributes().getAttribute(StyleConstants.Background);
                if (color == null) {
                    color = BubbleEditorKit.BUBBLE_COLOR;
                }

                // A hovered bubble is drawn in a shifted shade of its fill.
                if (this.tooltipShown) {
                    color = PopupMenuUtils.adjustColor((Color)color, 1.08F, (float)75.0F, (float)95.0F);
                }

                g2.setPaint((Color)color);
                // The path is built in the bubble's local coordinates for width x1 and height y1.
                // The tail tip is at (0,0) at the top left, and the body runs from x=5 to x1 with
                // corners of radius 10.
                int x1 = b.width;
                int y1 = b.height;
                g2.translate(b.x, b.y);
                // Right-aligned bubbles are drawn rotated so the tail ends up on the other side
                if (rightJustify) {
                    // This maps a local point (x,y) to (x1+5-x, y1-y). The body still covers x 5
                    // to x1, but the tail tip moves to (x1+5, y1), the bottom right. For example,
                    // with width 100 the tip lands at (105, height).
                    g2.translate(x1 + 5, y1);
                    g2.rotate(Math.toRadians((double)180.0F));
                }

                GeneralPath triangle = new GeneralPath();
                triangle.moveTo(5.0F, 10.0F);
                triangle.curveTo(5.0F, 10.0F, 7.0F, 5.0F, 0.0F, 0.0F);
                triangle.curveTo(0.0F, 0.0F, 12.0F, 0.0F, 12.0F, 5.0F);
                triangle.curveTo(12.0F, 5.0F, 12.0F, 0.0F, 20.0F, 0.0F);
                triangle.lineTo((float)(x1 - 10), 0.0F);
                triangle.curveTo((float)(x1 - 10), 0.0F, (float)x1, 0.0F, (float)x1, 10.0F);
                triangle.lineTo((float)x1, (float)(y1 - 10));
                triangle.curveTo((float)x1, (float)(y1 - 10), (float)x1, (float)y1, (float)(x1 - 10), (float)y1);
                triangle.lineTo(15.0F, (float)y1);
                triangle.curveTo(15.0F, (float)y1, 5.0F, (float)y1, 5.0F, (float)(y1 - 10));
                triangle.lineTo(5.0F, 15.0F);
                triangle.closePath();
                g2.fill(triangle);
                if (rightJustify) {
                    // The transforms are undone in reverse order, so the following text painting
                    // is neither rotated nor shifted.
                    g2.rotate(Math.toRadians((double)-180.0F));
                    g2.translate(-x1 - 5, -y1);
                }

                g2.translate(-b.x, -b.y);
                if (rightJustify) {
                    super.paint(g, allocation);
                } else {
                    super.paint(g, allocation);
                }
            } else {
                super.paint(g, allocation);
            }

        }
    }

    protected boolean clearTooltip(JEditorPane edit, Point pt) {
        // The pane is repainted only when the flag actually changes, which brings back the normal
        // fill.
        if (this.tooltipShown) {
            this.tooltipShown = false;
            edit.setToolTipText((String)null);
            edit.repaint();
        }

        return true;
    }

    protected boolean showTooltip(JEditorPane edit, Point pt, Shape allocation) {
        if (!this.tooltipShown) {
            this.tooltipShown = true;
            // The tooltip text is computed once when hovering starts, not on every move.
            edit.setToolTipText(this.getToolTipText((float)pt.x, (float)pt.y, allocation));
            edit.repaint();
        }

        return true;
    }

    protected boolean hitsBubble(JEditorPane edit, Point pt, Shape allocation) {
        // A paragraph with no child views never counts as hit.
        if (this.getViewCount() == 0) {
            return false;
        } else {
            Rectangle bounds = allocation.getBounds();
            return !this.containsBubblePoint(pt.x, pt.y, bounds) ? false : true;
        }
    }

    @Override
    protected short getLeftInset() {
        // These amounts are added to ParagraphView's own insets. That narrows the layout width, so
        // rows wrap inside the bubble and alignOffset moves right bubbles across.
        return (short)(super.getLeftInset() + this.leftInset + this.alignOffset);
    }

    @Override
    protected short getRightInset() {
        return (short)(super.getRightInset() + this.rightInset);
    }

    @Override
    public void setSize(float width, float height) {
        // All three values are reset on each layout, so alignOffset is worked out again by the
        // next painting call to getBubbleBounds.
        this.alignOffset = this.rightInset = this.leftInset = 0;
        Object fontName = this.getElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
        // A quarter of any width over 100 is reserved on the far side. For example, width 500
        // gives (500-100)*25/100 = 100 px. A width of 100 or less reserves nothing.
        if (isBubbleStyle(fontName, true, false) && width > (float)100) {
            this.rightInset = (int)((width - (float)100) * 25.0F / (float)100);
        } else if (isBubbleStyle(fontName, false, true) && width > (float)100) {
            this.leftInset = (int)((width - (float)100) * 25.0F / (float)100);
        }

        super.setSize(width, height);
    }

    /**
     * Takes x as the smallest child x and the width as the widest child row, then moves the top
     * down by 4 and cuts the height by 6. For bubble styles it widens the box by 25 and moves it
     * 15 to the left to make room for the tail. It returns null when there are no rows or the
     * style is not a bubble style.
     */
    Rectangle getBubbleBounds(Shape allocation, boolean alignBubble) {
        Rectangle bounds = allocation.getBounds();
        bounds.width = 0;
        bounds.x = 0;

        // Horizontal extent is the union of the child rows
        for(int i = 0; i < this.getViewCount(); ++i) {
            Shape ca = this.getChildAllocation(i, allocation);
            if (ca != null) {
                Rectangle rc = ca instanceof Rectangle ? (Rectangle)ca : ca.getBounds();
                // An x of 0 counts as unset, so the first row with an allocation sets it.
                if (bounds.x == 0 || rc.x < bounds.x) {
                    bounds.x = rc.x;
                }

                if (rc.width > bounds.width) {
                    bounds.width = rc.width;
                }
            }
        }

        bounds.y += 4;
        bounds.height -= 6;
        if (bounds.width == 0) {
            return null;
        } else {
            Element elem = this.getElement();
            Object fontName = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
            if (isBubbleStyle(fontName, false, true)) {
                bounds.x -= 15;
                bounds.width += 25;
                // Only when painting, the right bubble is pushed once toward the parent's width
                // minus 8. For example, with a parent 600 wide, a bubble 200 wide and leftInset
                // 100, the offset is 592-300 = 292. After that the offset takes effect through
                // getLeftInset on the next layout.
                if (this.alignOffset == 0 && alignBubble && this.editorPane != null && this.editorPane.getParent() != null) {
                    int rightMargin = this.editorPane.getParent().getWidth() - 8;
                    if (rightMargin > bounds.width) {
                        this.alignOffset = rightMargin - (bounds.width + this.leftInset);
                    }

                    bounds.translate(this.alignOffset, 0);
                }

                return bounds;
            } else if (isBubbleStyle(fontName, true, false)) {
                bounds.x -= 15;
                bounds.width += 25;
                return bounds;
            } else {
                return null;
            }
        }
    }

    protected boolean containsBubblePoint(int x, int y, Rectangle allocation) {
        // The plain allocation is tested first. Passing false means hit testing never changes
        // alignOffset.
        if (!allocation.contains(x, y)) {
            return false;
        } else {
            Rectangle bounds = this.getBubbleBounds(allocation, false);
            return bounds == null ? false : bounds.contains(x, y);
        }
    }
}
