/*
 * Panel that listens to its own resize events and resets the mailbox list style when its width and
 * the view mode disagree; hidden, moved and shown events are ignored.
 */
package app.messenger.ui;

import com.uvc.gui.BasePanel;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class ResizeAwarePanel extends BasePanel implements ComponentListener {

  // Class variables

  final MailboxController panel;

  ResizeAwarePanel(MailboxController parentPanel) {
    super();
    panel = parentPanel;

    addComponentListener(this);
  }

  @Override
  public void componentHidden(ComponentEvent e) {
  }

  @Override
  public void componentMoved(ComponentEvent e) {
  }

  @Override
  public void componentResized(ComponentEvent e) {

    // update the layout when the width crossing 600 pixels no longer matches layout mode 2
    if (panel.folderTree != null && panel.defaultFolderCode == 0
                    && ((getWidth() > 600) ^ (panel.getViewMode() == 2))) {
      // For example, width 700 in mode 1 or width 500 in mode 2 triggers this, but width 700 in
      // mode 2 does not. It applies only when a folder tree exists and defaultFolderCode is 0.
      panel.setListStyle(0, false);
    }

  }

  @Override
  public void componentShown(ComponentEvent e) {
  }

}
