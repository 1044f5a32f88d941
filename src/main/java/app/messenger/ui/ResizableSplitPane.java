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
    host.detailsPanel.setVisible(host.headerPanel.getHeight() + host.detailsPanel.getHeight() + 10 < host.previewPane.getHeight());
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
      
    if (host.listPanel == null) return;
      
      // swap the list pane with the preview pane
    host.listPanel.removeAll();
    host.previewContainer.removeAll();
    if ((getOrientation() != 1) ||
        LocaleUtils.getComponentOrientation().isLeftToRight())
      {
      host.listPanel.add(host.messageListScroll, BorderLayout.CENTER);
      host.previewContainer.add(host.previewPane, BorderLayout.CENTER);
      }
    else
      {
      host.previewContainer.add(host.messageListScroll, BorderLayout.CENTER);
      host.listPanel.add(host.previewPane, BorderLayout.CENTER);
      }
      
      // force a relayout
    host.listPanel.revalidate();
    host.previewContainer.revalidate();
    }
  }
