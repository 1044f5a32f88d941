/*
 * Removes the row at the stored index from the panel's signature table when the dialog answers
 * with status 0 or 100; any other status changes nothing.
 */
package app.chat.prefs;

import com.uvc.ui.DialogResultListener;

class DeleteSignatureTask implements DialogResultListener {
  private final int rowIndex;
  static final int FULL_PROGRESS = 100;
  final SignaturePanel panel;

  DeleteSignatureTask(SignaturePanel panel, int rowIndex) {
    this.panel = panel;
    this.rowIndex = rowIndex;
  }

  public void onDialogResult(int progress, int status) {
    if(status == 0 || status == 100) {
      this.panel.signatureTableModel.removeRow(this.rowIndex);
    }

  }
}
