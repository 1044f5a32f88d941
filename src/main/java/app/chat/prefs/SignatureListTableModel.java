/*
 * Holds the signatures edited in SignaturePanel as a one-column table of editable names. Removed
 * signatures move to removedRows. addSignature appends either a New signature with the next
 * revision or, when the list is empty, a Default signature that the owner's maps assign to every
 * account for new, reply and forward messages. After adding, the new last row is selected and
 * scrolled into view, and a pendingFocus flag makes its next render move keyboard focus to the
 * owner's signature editor.
 */
package app.chat.prefs;

import app.messenger.ui.MessageSignature;
import com.uvc.mail.MessageContent;
import com.uvc.gui.table.ColumnSpec;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

class SignatureListTableModel extends AbstractTableModel {
   final ColumnSpec[] columns = new ColumnSpec[]{new ColumnSpec("Resources/Messenger/LocaleInfo", "Signature", 100, 10, true)};
   ArrayList rows = new ArrayList();
   ArrayList removedRows = new ArrayList();
   private boolean pendingFocus;
   final SignaturePanel owner;

   SignatureListTableModel(SignaturePanel owner) {
      this.owner = owner;
   }

   MessageSignature getSignature(int row) {
      return (MessageSignature)this.rows.get(row);
   }

   void removeRow(int row) {
      // The removed signature is kept in removedRows rather than dropped.
      this.removedRows.add(this.rows.get(row));
      this.rows.remove(row);
      this.fireTableRowsDeleted(row, row);
   }

   void addSignature() {
      if(this.rows.size() > 0) {
         MessageSignature last = (MessageSignature)this.rows.get(this.rows.size() - 1);
         // A later signature gets the revision after the last row's: for example, 3 becomes 4.
         this.rows.add(new MessageSignature(0, 0, 0, this.owner.localeBundle.getString("New"), "", 4, last.revision + 1, 0));
      } else {
         // The first signature becomes the default for every account
         MessageSignature defaultSignature = new MessageSignature(0, 0, 0, this.owner.localeBundle.getString("Default"), "", 4, 0, 0);
         this.rows.add(defaultSignature);
         Iterator iterator = this.owner.templateTableModel.rows.iterator();

         while(iterator.hasNext()) {
            MessageContent account = (MessageContent)iterator.next();
            this.owner.userSignatures.put(account, defaultSignature);
            this.owner.emailSignatures.put(account, defaultSignature);
            this.owner.fallbackSignatures.put(account, defaultSignature);
         }
      }

      int size = this.rows.size();
      // Set before the insert event so that the repaint of the new last row moves focus to the
      // editor.
      this.pendingFocus = true;
      this.fireTableRowsInserted(size - 1, size - 1);
      this.owner.signatureTable.setRowSelectionInterval(size - 1, size - 1);
      Rectangle cellRect = this.owner.signatureTable.getCellRect(size - 1, 0, false);
      if(cellRect != null) {
         this.owner.signatureTable.scrollRectToVisible(cellRect);
      }

   }

   /**
    * Exchanges two rows and their revision numbers so revisions keep following row order, and sets
    * isDefault on both.
    */
   void swapRows(int first, int second) {
      MessageSignature secondSignature = (MessageSignature)this.rows.get(second);
      int revision = secondSignature.revision;
      MessageSignature firstSignature = (MessageSignature)this.rows.get(first);
      secondSignature.revision = firstSignature.revision;
      firstSignature.revision = revision;
      firstSignature.isDefault = true;
      secondSignature.isDefault = true;
      this.rows.set(second, firstSignature);
      this.rows.set(first, secondSignature);
   }

   public int getRowCount() {
      return this.rows == null?0:this.rows.size();
   }

   public int getColumnCount() {
      return this.columns.length;
   }

   public String getColumnName(int column) {
      return this.columns[column].toString();
   }

   public Class getColumnClass(int column) {
      return this.getValueAt(0, column).getClass();
   }

   public boolean isCellEditable(int row, int column) {
      return true;
   }

   public Object getValueAt(int row, int column) {
      int rowCount = this.getRowCount();
      if(row >= 0 && row < rowCount) {
         // The focus request fires only once and is deferred with invokeLater so it runs after the
         // current table update.
         if(row == rowCount - 1 && this.pendingFocus) {
            this.pendingFocus = false;
            SwingUtilities.invokeLater(() -> {
               this.owner.signatureEditor.requestFocusInWindow();
            });
         }

         MessageSignature signature = (MessageSignature)this.rows.get(row);
         switch(column) {
         case 0:
            return signature.name;
         default:
            return "";
         }
      } else {
         return "";
      }
   }

   public void setValueAt(Object value, int row, int column) {
      MessageSignature signature = (MessageSignature)this.rows.get(row);
      switch(column) {
      case 0:
         // An unchanged name leaves the signature untouched. A new name sets isDefault and is cut
         // to 50 characters, so a 60-character name keeps its first 50.
         if(!value.toString().equals(signature.name)) {
            signature.isDefault = true;
            signature.name = value.toString();
            if(signature.name.length() > 50) {
               signature.name = signature.name.substring(0, 50);
            }
         }
      default:
      }
   }
}
