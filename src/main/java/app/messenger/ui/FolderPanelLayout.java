/*
 * Split layout for the mailbox panel. Its minimum width follows the folder tree, and expanding the
 * pane resets folderCacheManager to its first entry.
 */
package app.messenger.ui;

class FolderPanelLayout extends com.uvc.ui.panels.CollapsibleSplitLayout {

  // Class variables

  final MailboxController panel;

  FolderPanelLayout(MailboxController parentPanel) {
    super();

    panel = parentPanel;

  }

  @Override
  protected int computeMinimumWidth() {
    if (panel.folderTreePanel == null)
      return super.computeMinimumWidth();
    // For example, a tree minimum of 180 with left and right insets of 4 each gives 188. Until the
    // tree exists, the base layout's minimum is used.
    return (panel.folderTreePanel.getMinimumSize().width + panel.contentPanel.getInsets().left + panel.contentPanel.getInsets().right);
  }

  @Override
  protected void onCollapsed(boolean collapsed) {
    super.onCollapsed(collapsed);

    if (!collapsed && panel.folderCacheManager.getSelectedIndex() != 0) {
      // reset the layout selection to the first entry
      panel.folderCacheManager.setSelectedIndex(0);
    }

  }

}
