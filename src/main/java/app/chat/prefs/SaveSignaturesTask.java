/*
 * Writes the signature panel's pending edits in the background. Signature rows are saved or
 * deleted first. Then one prepared stored-procedure call is reused to send each account whose key
 * is in changedSignatures, after its three signature ids are refreshed from the panel's
 * per-account maps. changed records whether anything was written, and runSwingUpdate asks for a
 * preferences refresh only in that case. run ends by releasing the panel's saveWaitObj, which
 * saveSignatures creates before queueing this task.
 */
package app.chat.prefs;

import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.BackgroundTask;

import app.mail.ops.MessageSecurityQuery;
import app.messenger.ui.MessageSignature;
import com.uvc.mail.MessageContent;

import java.util.Iterator;

class SaveSignaturesTask implements BackgroundTask {
  boolean changed;
  final SignaturePanel panel;

  SaveSignaturesTask(SignaturePanel panel) {
    this.panel = panel;
    this.changed = false;
  }

  public void run() {
    Iterator rsp = this.panel.signatureTableModel.rows.iterator();

    MessageSignature signature;
    while(rsp.hasNext()) {
      signature = (MessageSignature) rsp.next();
      // A row is saved when edited (isDefault) or new (id 0), but a new row with an empty body and
      // template code 0 is skipped. A new row holding only template 12 is still saved.
      if((signature.isDefault || signature.id == 0) && (signature.id != 0 || signature.body.length() != 0 || signature.timestamp != 0)) {
        MessageSecurityQuery.saveSignature(signature, this.panel.application);
        this.changed = true;
      }
    }

    rsp = this.panel.signatureTableModel.removedRows.iterator();

    while(rsp.hasNext()) {
      signature = (MessageSignature) rsp.next();
      // Rows that never got an id have nothing stored to delete.
      if(signature.id != 0) {
        MessageSecurityQuery.deleteSignature(signature, this.panel.application);
        this.changed = true;
      }
    }

    RemoteProcedureInterface remoteProcedure = this.panel.application.getGlobalPool().getRemoteProcedure("GV_UpdateUserEmailAccountSignatureMapping_790", 8, null);
    rsp = this.panel.templateTableModel.rows.iterator();

    while(true) {
      while(rsp.hasNext()) {
        Object obj = rsp.next();
        MessageContent account = (MessageContent) obj;
        // A mapped signature whose id is still 0 is ignored, so the account keeps its current id.
        MessageSignature sign = (MessageSignature) this.panel.userSignatures.get(obj);
        if(sign != null && sign.id != 0) {
          account.signatureId = sign.id;
          // An account with code 0 is sent only if it was already marked, for example by
          // GroupMenuHandler's migration.
          if(account.accountCode != 0) {
            this.panel.changedSignatures.put(obj, Boolean.valueOf(true));
          }
        }

        sign = (MessageSignature) this.panel.emailSignatures.get(obj);
        if(sign != null && sign.id != 0) {
          account.replySignatureId = sign.id;
          if(account.accountCode != 0) {
            this.panel.changedSignatures.put(obj, Boolean.valueOf(true));
          }
        }

        sign = (MessageSignature) this.panel.fallbackSignatures.get(obj);
        if(sign != null && sign.id != 0) {
          account.forwardSignatureId = sign.id;
          if(account.accountCode != 0) {
            this.panel.changedSignatures.put(obj, Boolean.valueOf(true));
          }
        }

        if(this.panel.changedSignatures.containsKey(obj)) {
          this.changed = true;
          // All eight parameters are set again for each account because the one procedure object
          // is reused across the loop.
          remoteProcedure.setParamValue(0, (short) 0);
          remoteProcedure.setParamValue(1, account.accountCode);
          remoteProcedure.setParamValue(2, account.ownerCode);
          remoteProcedure.setParamValue(3, account.signatureId);
          remoteProcedure.setParamValue(4, account.replySignatureId);
          remoteProcedure.setParamValue(5, account.forwardSignatureId);
          remoteProcedure.setParamValue(6, (short) 0);
          remoteProcedure.setParamValue(7, (String) null);
          remoteProcedure.executeSql(2);
        }
      }

      remoteProcedure.close();
      this.panel.saveWaitObj.release();
      return;
    }
  }

  public void runSwingUpdate() {
    if(this.changed) {
      this.panel.templateManager.refreshScreen(RefreshType.UPDATEPREF2, null);
    }

  }
}
