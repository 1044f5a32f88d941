/*
 * Receives the delete confirmation's result; a value of 0 moves the chosen contact out of the
 * table and into the model's pending removals.
 */
package app.chat.prefs;

import com.uvc.ui.DialogResultListener;

class DeleteConfirmListener
  implements DialogResultListener
{
  private final ContactEntry contact;
  final PrivacyPanel owner;

  DeleteConfirmListener(PrivacyPanel panel, ContactEntry entry)
  {
    this.owner = panel;
    this.contact = entry;
  }

  public void onDialogResult(int result, int value)
  {
    if (value == 0)
      this.owner.model.markRemoved(this.contact);
  }
}
