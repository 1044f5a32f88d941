/*
 * Passes the editor's mouse events to BubbleEditorKit: moves drive the hover, leaving the pane
 * clears it, and single clicks reach click handling. Press, release, drag and wheel events are
 * ignored.
 */
package app.chat;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;

class BubbleMouseListener extends MouseAdapter implements MouseMotionListener {
    final BubbleEditorKit editorKit;

    BubbleMouseListener(BubbleEditorKit featureId) {
        this.editorKit = featureId;
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Double clicks and popup-trigger clicks are not passed on.
        if(e.getClickCount() == 1 && !e.isPopupTrigger()) {
            this.editorKit.onMouseClicked(e);
        }

    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
        this.editorKit.onMouseExited(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        this.editorKit.onMouseMoved(e);
    }
}
