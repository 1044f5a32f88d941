package app.messenger.ui;

import com.uvc.ui.SplitPanel;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;

/**
 * Split pane between the message list and the preview pane; hides the header details when the preview pane
 * becomes too small for them.
 */
class ResizableSplitPane extends SplitPanel
{
  final MailboxController host;
  boolean layoutBusy = false;

  ResizableSplitPane(MailboxController host)
    {
    super(3, false, 250);
    this.host = host;
    }

  @Override
  public void setDividerLocation(int x)
    {
    super.setDividerLocation(x);
    host.detailsPanel.setVisible(host.headerPanel.getHeight() + host.detailsPanel.getHeight() + 10 < host.messagePanel.getHeight());
    }

  /** Lays the two panes out again and redraws them (after the list's columns changed). */
  void refresh()
    {
    revalidate();
    repaint();
    }

  @Override
  public void updateLayout()
    {
    super.updateLayout();
    host.updatePreviewLayout();
    }

  /**
	 * Re-adds the message list and the preview pane, swapping their sides for orientation 1 in right-to-left
	 * locales.
	 */
  @Override
  public void setOrientation(int newValue)
    {
    super.setOrientation(newValue);
      
    if (host.rightPanel == null) return;
      
      // swap the list pane with the preview pane
    host.rightPanel.removeAll();
    host.spacerPanel.removeAll();
    if ((getOrientation() != 1) ||
        LocaleUtils.getComponentOrientation().isLeftToRight())
      {
      host.rightPanel.add(host.messageListScroll, BorderLayout.CENTER);
      host.spacerPanel.add(host.messagePanel, BorderLayout.CENTER);
      }
    else
      {
      host.spacerPanel.add(host.messageListScroll, BorderLayout.CENTER);
      host.rightPanel.add(host.messagePanel, BorderLayout.CENTER);
      }
      
      // force a relayout
    host.rightPanel.revalidate();
    host.spacerPanel.revalidate();
    }
  }
