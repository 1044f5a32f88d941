/*
 * Loads the user's stored signatures and account rows off the Swing thread, then installs them in
 * the signature panel's tables. run does nothing while working offline. Otherwise it also migrates
 * each signature lacking flag 4 by copying its id into the matching accounts' reply and forward
 * slots. runSwingUpdate must follow run, since it reads the lists run filled. It also clears the
 * wait cursor that SignaturePanel.initializeComponents set.
 */
package app.chat.prefs;

import com.uvc.ui.ArrayComboBoxModel;
import com.uvc.gui.BackgroundTask;
import com.uvc.ui.DialogUtils;
import com.uvc.utils.LocaleUtils;

import app.messenger.ui.MessageSignature;
import com.uvc.mail.MessageContent;

import java.util.ArrayList;
import java.util.Iterator;

class GroupMenuHandler implements BackgroundTask {
  private ArrayList loadedMappings;
  private ArrayList signatures;
  final SignaturePanel panel;

  GroupMenuHandler(SignaturePanel panel) {
    this.panel = panel;
  }

  public void run() {
    if(!this.panel.application.getGlobalPool().isWorkingOffline()) {
      this.loadedMappings = this.panel.loadSignatures();
      this.signatures = this.panel.collectSignatures();
      this.panel.templates = this.panel.templateManager.getTemplates();
      Iterator iterator = this.loadedMappings.iterator();

      while(true) {
        MessageSignature signature;
        do {
          if(!iterator.hasNext()) {
            return;
          }

          signature = (MessageSignature) iterator.next();
        } while((signature.sequence & 4) != 0);

        // signatures without flag 4 are assigned once to the matching accounts, then marked
        Iterator contentIterator = this.signatures.iterator();

        while(contentIterator.hasNext()) {
          MessageContent content = (MessageContent) contentIterator.next();
          if(content.signatureId == signature.id) {
            // Bit 1 clear means the signature also serves replies, and bit 2 clear means it also
            // serves forwards.
            if((signature.sequence & 1) == 0) {
              content.replySignatureId = signature.id;
            }

            if((signature.sequence & 2) == 0) {
              content.forwardSignatureId = signature.id;
            }

            // Queues the account for the mapping update that SaveSignaturesTask sends.
            this.panel.changedSignatures.put(content, Boolean.valueOf(true));
          }
        }

        // -4 clears bits 1 and 2 before bit 4 is set, so sequence 3 becomes 4. isDefault marks the
        // row for saving so the migrated flags get stored.
        signature.sequence &= -4;
        signature.sequence |= 4;
        signature.isDefault = true;
      }
    }
  }

  public void runSwingUpdate() {
    if(this.panel.application.getGlobalPool().isWorkingOffline()) {
      DialogUtils.showMessage(this.panel, LocaleUtils.getString("Resources/LocaleInfo", "ModuleNotAvailableOffline"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
    } else {
      this.panel.signatureTableModel.rows = this.loadedMappings;
      this.panel.templateTableModel.rows = this.signatures;
    }

    this.panel.signatureTableModel.fireTableDataChanged();
    this.panel.templateTableModel.fireTableDataChanged();
    this.panel.templateComboBox.setModel(new ArrayComboBoxModel(this.panel.templates.toArray(), true));
    this.panel.parentDialog.setCursor(null);
    this.panel.updateButtonStates();
    if(!this.panel.application.getGlobalPool().isWorkingOffline()) {
      // An empty list gets a blank new row. Otherwise selecting row 0 fires valueChanged, which
      // loads that row into the editor.
      if(this.loadedMappings.isEmpty()) {
        this.panel.signatureTableModel.addSignature();
      } else {
        this.panel.signatureTable.setRowSelectionInterval(0, 0);
      }

    }
  }
}
