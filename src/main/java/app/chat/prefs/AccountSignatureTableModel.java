/*
 * Shows each email account with three checkboxes telling whether the signature selected in the
 * owning SignaturePanel is used on new messages, replies and forwards. For a signature with a
 * nonzero id, the checkboxes follow the account's signatureId, replySignatureId and
 * forwardSignatureId. For id 0 they follow the owner's userSignatures, emailSignatures and
 * fallbackSignatures maps, compared by identity. setValueAt writes edits back through the same two
 * paths and marks stored accounts in changedSignatures.
 */
package app.chat.prefs;

import com.uvc.mail.MessageContent;
import com.uvc.gui.table.ColumnSpec;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

class AccountSignatureTableModel extends AbstractTableModel {
   final ColumnSpec[] columns = new ColumnSpec[]{new ColumnSpec("Resources/Messenger/LocaleInfo", "Account_Name", 100, 10, true), new ColumnSpec("Resources/Messenger/LocaleInfo", "SignatureOnNewMessage", 10, 0, true), new ColumnSpec("Resources/Messenger/LocaleInfo", "SignatureOnReply", 10, 0, true), new ColumnSpec("Resources/Messenger/LocaleInfo", "SignatureOnForward", 10, 0, true)};
   ArrayList rows = new ArrayList();
   final SignaturePanel owner;

   AccountSignatureTableModel(SignaturePanel owner) {
      this.owner = owner;
   }

   MessageContent getAccount(int row) {
      return (MessageContent)this.rows.get(row);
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

   /**
    * Infers the class from row 0: with no rows this is String, and without a selected signature
    * the checkbox columns report Boolean.
    */
   public Class getColumnClass(int column) {
      return this.getValueAt(0, column).getClass();
   }

   /**
    * Only the account name column is read-only.
    */
   public boolean isCellEditable(int row, int column) {
      return column > 0;
   }

   public Object getValueAt(int row, int column) {
      int rowCount = this.getRowCount();
      if(row >= 0 && row < rowCount) {
         MessageContent account = (MessageContent)this.rows.get(row);
         // With no signature selected every checkbox reads false, and setValueAt ignores edits.
         if(column > 0 && this.owner.selectedSignature == null) {
            return Boolean.valueOf(false);
         } else {
            switch(column) {
            case 0:
               return account.toString();
            case 1:
               // A signature with a nonzero id is compared with the account's stored id; one with
               // id 0 is looked up by identity in the owner's map.
               if(this.owner.selectedSignature.id != 0) {
                  return Boolean.valueOf(account.signatureId == this.owner.selectedSignature.id);
               }

               return Boolean.valueOf(this.owner.userSignatures.get(account) == this.owner.selectedSignature);
            case 2:
               if(this.owner.selectedSignature.id != 0) {
                  return Boolean.valueOf(account.replySignatureId == this.owner.selectedSignature.id);
               }

               return Boolean.valueOf(this.owner.emailSignatures.get(account) == this.owner.selectedSignature);
            case 3:
               if(this.owner.selectedSignature.id != 0) {
                  return Boolean.valueOf(account.forwardSignatureId == this.owner.selectedSignature.id);
               }

               return Boolean.valueOf(this.owner.fallbackSignatures.get(account) == this.owner.selectedSignature);
            default:
               return "";
            }
         }
      } else {
         return "";
      }
   }

   public void setValueAt(Object value, int row, int column) {
      MessageContent account = (MessageContent)this.rows.get(row);
      if(this.owner.selectedSignature != null) {
         boolean selected = (Boolean)value;
         // Only accounts with a nonzero accountCode are recorded as changed, whichever column was
         // edited.
         if(account.accountCode != 0) {
            this.owner.changedSignatures.put(account, Boolean.valueOf(true));
         }

         switch(column) {
         case 1:
            // The map entry is removed first so that unchecking clears it. For a nonzero id,
            // checking signature 7 sets signatureId to 7 and unchecking sets it to 0.
            this.owner.userSignatures.remove(account);
            if(this.owner.selectedSignature.id != 0) {
               account.signatureId = selected?this.owner.selectedSignature.id:0;
            } else if(selected) {
               this.owner.userSignatures.put(account, this.owner.selectedSignature);
            }
            break;
         case 2:
            this.owner.emailSignatures.remove(account);
            if(this.owner.selectedSignature.id != 0) {
               account.replySignatureId = selected?this.owner.selectedSignature.id:0;
            } else if(selected) {
               this.owner.emailSignatures.put(account, this.owner.selectedSignature);
            }
            break;
         case 3:
            this.owner.fallbackSignatures.remove(account);
            if(this.owner.selectedSignature.id != 0) {
               account.forwardSignatureId = selected?this.owner.selectedSignature.id:0;
            } else if(selected) {
               this.owner.fallbackSignatures.put(account, this.owner.selectedSignature);
            }
         }

      }
   }
}
