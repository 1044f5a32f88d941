/*
 * Adds the search panel's entries to a text component's context menu and refreshes their enabled
 * state for the selected message before each display.
 */
package app.messenger.ui;

import com.uvc.gui.TextContextMenu;

import java.awt.Point;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

class TextPopupHandler extends TextContextMenu
  {
  final MailboxController host;
  boolean menuBuilt = false;
  
  TextPopupHandler(MailboxController host, JTextComponent textComp)
    {
    super(textComp, false);
    this.host = host;
    }
  
  @Override
  protected JPopupMenu createPopupMenu()
    {
    JPopupMenu menu = super.createPopupMenu();
      // menuBuilt ensures the search entries are added only on the first build.
      if (menuBuilt) return menu;
      menuBuilt = true;
      host.searchPanel.populateContextMenu(menu);
      return menu;
    }
  
  @Override
  protected void showPopupMenu(Point pt)
    {
    // Runs before the menu opens, so the enabled state matches the current selection.
    host.searchPanel.updateEnabledState(host.selectedMessage, 1);
    super.showPopupMenu(pt);
    }
  };
