package app.messenger.ui;

import com.uvc.gui.EditableTextPane;
import com.uvc.gui.html.HtmlUtils;
import com.uvc.gui.html.RichEditorKit;
import com.uvc.utils.UVCLogger;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.text.html.HTML;

class PasteSafeEditor extends EditableTextPane implements java.awt.event.ActionListener {
   final MessageDetailPanel composeMessage;

   PasteSafeEditor(MessageDetailPanel composeMessage) {
      this.composeMessage = composeMessage;
   }

   void pasteText(String text) {
      if (this.composeMessage.appContext.isSandboxRestricted()) {
         return;
      }

      int tagIndex = HtmlUtils.search(text, 0, false, false, new HTML.Tag[]{HTML.Tag.HTML});
      if (tagIndex == -1) {
         try {
            this.getDocument().insertString(this.getCaretPosition(), text, this.getInputAttributes());
         } catch (Throwable error) {
            UVCLogger.log(error, null, true);
         }

         return;
      }

      // HTML is rendered in a scratch pane and pasted through the clipboard, then the clipboard is restored
      EditableTextPane scratchPane = new EditableTextPane();
      scratchPane.setEditorText(text, null, new RichEditorKit());
      Toolkit toolkit = this.getToolkit();
      Clipboard clipboard = toolkit.getSystemClipboard();
      Transferable previousContents = clipboard.getContents(this);
      scratchPane.selectAll();
      scratchPane.copy();
      this.paste(false, true);
      clipboard.setContents(previousContents, null);
   }

   @Override
   public String processTransferText(String text, DataFlavor flavor, boolean html) {
      return super.processTransferText(text, flavor, html);
   }

   private javax.swing.JPopupMenu popupMenu;
   private float zoom = 1.0f;
   private java.awt.Font baseFont;

   /** "FindAction": finds a text after the caret; "HorizontalLineAction": inserts a horizontal line. */
   @Override
   public void actionPerformed(java.awt.event.ActionEvent event) {
      String command = event.getActionCommand();
      if ("HorizontalLineAction".equals(command)) {
         if (this.isEditable() && this.getDocument() instanceof javax.swing.text.html.HTMLDocument) {
            new javax.swing.text.html.HTMLEditorKit.InsertHTMLTextAction("InsertHR", "<hr>", HTML.Tag.BODY, HTML.Tag.HR)
                  .actionPerformed(new java.awt.event.ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, command));
         }
      } else if ("FindAction".equals(command)) {
         String wanted = javax.swing.JOptionPane.showInputDialog(this,
               com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Find"), this.getSelectedText());
         if (wanted != null && !wanted.isEmpty()) {
            this.find(wanted);
         }
      }
   }

   /** Selects the next occurrence of the text after the caret (from the start when none follows); false if absent. */
   boolean find(String wanted) {
      try {
         String text = this.getDocument().getText(0, this.getDocument().getLength()).toLowerCase();
         String needle = wanted.toLowerCase();
         int index = text.indexOf(needle, this.getSelectionEnd());
         if (index < 0) {
            index = text.indexOf(needle);
         }
         if (index < 0) {
            this.getToolkit().beep();
            return false;
         }
         this.select(index, index + needle.length());
         return true;
      } catch (javax.swing.text.BadLocationException e) {
         return false;
      }
   }

   /** The right-click menu of the body: cut, copy, paste and select all (callers add their items). */
   javax.swing.JPopupMenu getPopupMenu() {
      if (this.popupMenu == null) {
         this.popupMenu = new javax.swing.JPopupMenu();
         for (javax.swing.JMenuItem item : this.createEditItems(false)) {
            this.popupMenu.add(item);
         }
         this.setComponentPopupMenu(this.popupMenu);
      }
      return this.popupMenu;
   }

   /** The Edit menu of the window: cut, copy, paste, select all and find. */
   javax.swing.JMenu getEditMenu() {
      javax.swing.JMenu menu = new javax.swing.JMenu(com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Edit"));
      for (javax.swing.JMenuItem item : this.createEditItems(true)) {
         menu.add(item);
      }
      return menu;
   }

   private java.util.List<javax.swing.JMenuItem> createEditItems(boolean withFind) {
      java.util.List<javax.swing.JMenuItem> items = new java.util.ArrayList<>();
      items.add(this.editItem("Cut", javax.swing.KeyStroke.getKeyStroke('X', java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), this::cut));
      items.add(this.editItem("Copy", javax.swing.KeyStroke.getKeyStroke('C', java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), this::copy));
      items.add(this.editItem("Paste", javax.swing.KeyStroke.getKeyStroke('V', java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), this::paste));
      items.add(this.editItem("Select_All", javax.swing.KeyStroke.getKeyStroke('A', java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), this::selectAll));
      if (withFind) {
         javax.swing.JMenuItem find = new javax.swing.JMenuItem(com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Find"));
         find.setActionCommand("FindAction");
         find.addActionListener(this);
         items.add(find);
      }
      return items;
   }

   private javax.swing.JMenuItem editItem(String key, javax.swing.KeyStroke accelerator, Runnable action) {
      javax.swing.JMenuItem item = new javax.swing.JMenuItem(com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", key));
      item.setAccelerator(accelerator);
      item.addActionListener(e -> action.run());
      return item;
   }

   /**
    * The View menu of the window: zoomItems adds zoom in and out, resetItem the normal size, mnemonics
    * gives the items their keyboard letters, trailingSeparator ends the menu with a separator.
    */
   javax.swing.JMenu createViewMenu(boolean zoomItems, boolean resetItem, boolean mnemonics, boolean trailingSeparator) {
      javax.swing.JMenu menu = new javax.swing.JMenu(com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "View"));
      if (zoomItems) {
         menu.add(this.zoomItem("Zoom_In", 1.1f, mnemonics ? 'I' : 0));
         menu.add(this.zoomItem("Zoom_Out", 1 / 1.1f, mnemonics ? 'O' : 0));
      }
      if (resetItem) {
         menu.add(this.zoomItem("Normal_Size", 0f, mnemonics ? 'N' : 0));
      }
      if (trailingSeparator && menu.getItemCount() > 0) {
         menu.addSeparator();
      }
      return menu;
   }

   private javax.swing.JMenuItem zoomItem(String key, float factor, int mnemonic) {
      javax.swing.JMenuItem item = new javax.swing.JMenuItem(com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", key));
      if (mnemonic != 0) {
         item.setMnemonic(mnemonic);
      }
      // the zoom is the window's editor kit's (not the document's), so it does not go out with the mail
      item.addActionListener(e -> {
         this.zoom = factor == 0f ? 1.0f : Math.max(0.5f, Math.min(3.0f, this.zoom * factor));
         common.UserPreferences settings = this.composeMessage.userSettings;
         this.composeMessage.editorKit.setZoom(settings.zoomFactors[settings.zoomIndex] * this.zoom);
      });
      return item;
   }

   private final HtmlHelper htmlHelper = new HtmlHelper();

   /** The pending-edit side of the body: what is typed but not yet in the document. */
   HtmlHelper getHtmlHelper() {
      return this.htmlHelper;
   }

   /** Brings text still being composed (through an input method) into the document. */
   final class HtmlHelper {
      void flush() {
         java.awt.im.InputContext context = PasteSafeEditor.this.getInputContext();
         if (context != null) {
            context.endComposition();
         }
      }
   }

   private com.uvc.services.SpellCheckInstanceInterface bodySpellChecker;

   /** Underlines the misspelled words of the body as the user types (a null spell check turns it off). */
   void setSpellCheck(com.uvc.services.SpellCheck spellCheck) {
      if (this.bodySpellChecker != null) {
         this.bodySpellChecker.dispose(this);
         this.bodySpellChecker = null;
      }
      if (spellCheck != null) {
         this.bodySpellChecker = spellCheck.getSpellCheckAsYouTypeInstance(true);
         this.bodySpellChecker.setSpellCheckAsYouTypeComponent(this);
      }
   }

   /** The font of the body text: the message font when given, else the default font. */
   void setBodyFont(java.awt.Font defaultFont, java.awt.Font messageFont) {
      this.baseFont = messageFont != null ? messageFont : defaultFont;
      this.applyFont(this.baseFont);
   }

   private void applyFont(java.awt.Font font) {
      this.setFont(font);
      this.putClientProperty(javax.swing.JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
      if (this.getDocument() instanceof javax.swing.text.html.HTMLDocument) {
         ((javax.swing.text.html.HTMLDocument) this.getDocument()).getStyleSheet().addRule(
               "body { font-family: " + font.getFamily() + "; font-size: " + Math.round(font.getSize2D()) + "pt; }");
      }
   }
}
