// A tooltip that shows a whole panel (a bubble with text, a picture and action buttons) instead of a
// line of text. The owner returns it from createToolTip(); the static calls let the owner ask the
// tooltip manager to look at the mouse again (show) or take the bubble now showing away (hideActive).
package overlay.bubble;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;

public class BubbleTooltip extends JToolTip {

    /** The bubble most recently shown on screen. */
    private static BubbleTooltip active;

    private final JComponent content;
    private final boolean interactive;
    private final boolean restricted;
    private int savedDismissDelay = -1;

    /**
     * owner: the component whose tooltip this is; content: the panel shown; interactive: the bubble
     * holds buttons, so it stays up long enough to reach them; restricted: a sandboxed session, where
     * the bubble must not take the keyboard focus.
     */
    public BubbleTooltip(JComponent owner, JComponent content, boolean interactive, boolean restricted) {
        this.content = content;
        this.interactive = interactive;
        this.restricted = restricted;
        setComponent(owner);
        setLayout(new BorderLayout());
        add(content, BorderLayout.CENTER);
        setFocusable(!restricted && interactive);
        content.setFocusable(!restricted && interactive);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = content.getPreferredSize();
        Insets insets = getInsets();
        return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
    }

    /** The panel paints the bubble; the text of a plain tooltip is not drawn. */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    @Override
    public void addNotify() {
        super.addNotify();
        synchronized (BubbleTooltip.class) {
            active = this;
        }
        if (interactive && savedDismissDelay < 0) {
            ToolTipManager manager = ToolTipManager.sharedInstance();
            savedDismissDelay = manager.getDismissDelay();
            manager.setDismissDelay(Math.max(savedDismissDelay, 60000));
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        restoreDismissDelay();
        synchronized (BubbleTooltip.class) {
            if (active == this) {
                active = null;
            }
        }
    }

    private void restoreDismissDelay() {
        if (savedDismissDelay >= 0) {
            ToolTipManager.sharedInstance().setDismissDelay(savedDismissDelay);
            savedDismissDelay = -1;
        }
    }

    /** Releases the panel: the bubble is taken off the screen if it shows. */
    public void dispose() {
        if (isShowing()) {
            hide(this);
        }
        restoreDismissDelay();
        remove(content);
    }

    /** Lets the tooltip manager look at the mouse position of the event again (it may show a tip). */
    public static void show(MouseEvent event) {
        if (event.getSource() instanceof JComponent) {
            ToolTipManager.sharedInstance().mouseMoved(event);
        }
    }

    /** Takes the bubble now on screen away, if there is one. */
    public static void hideActive() {
        BubbleTooltip bubble;
        synchronized (BubbleTooltip.class) {
            bubble = active;
        }
        if (bubble != null && bubble.isShowing()) {
            hide(bubble);
        }
    }

    private static void hide(BubbleTooltip bubble) {
        JComponent owner = bubble.getComponent();
        if (owner != null) {
            // A press makes the manager hide its tip window and wait for the mouse to rest again.
            ToolTipManager.sharedInstance().mousePressed(new MouseEvent(owner, MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), 0, 0, 0, 0, false));
        }
    }
}
