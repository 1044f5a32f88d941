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

class PasteSafeEditor extends EditableTextPane {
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
}
