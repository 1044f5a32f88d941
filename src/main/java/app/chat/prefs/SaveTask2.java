/*
 * Writes pending privacy changes to the server in the background. run sends each dirty row through
 * one reused stored procedure. It then calls addContact on the server connection for every removed
 * entry, records whether anything was sent, and signals the panel's wait object. runSwingUpdate
 * marks the cached contact tables stale only if something changed.
 */
package app.chat.prefs;

import app.mail.ops.ChatContactCache;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.BackgroundTask;

import java.util.List;

class SaveTask2
  implements BackgroundTask
{
  boolean changed;
  final PrivacyPanel owner;

  SaveTask2(PrivacyPanel panel)
  {
    this.owner = panel;
    this.changed = false;
  }

  public void run() {
    // The 16 parameters are filled in a fixed order for each dirty row: a constant 5, id, 0, user
    // id, three rights, a null string, status and seven settings, so 4+3+1+1+7 = 16.
    RemoteProcedureInterface remoteProcedure = this.owner.pool.getRemoteProcedure("GV_UserChatContact_380", 16, null);

    List<ContactEntry> entries = this.owner.model.getRows();
    for (ContactEntry entry : entries)
    {
      if (!entry.dirty) {
        continue;
      }

      this.changed = true;

      int index = 0;
      remoteProcedure.setParamValue(index++, (short)5);
      remoteProcedure.setParamValue(index++, entry.id);
      remoteProcedure.setParamValue(index++, 0);
      remoteProcedure.setParamValue(index++, entry.userId);

      remoteProcedure.setParamValue(index++, (short)entry.rightsMessage);
      remoteProcedure.setParamValue(index++, (short)entry.rightsPresence);
      remoteProcedure.setParamValue(index++, (short)entry.rightsProfile);
      remoteProcedure.setParamValue(index++, (String)null);

      remoteProcedure.setParamValue(index++, (short)entry.status);

      remoteProcedure.setParamValue(index++, (short)entry.settingF);
      remoteProcedure.setParamValue(index++, (short)entry.settingG);
      remoteProcedure.setParamValue(index++, (short)entry.settingH);
      remoteProcedure.setParamValue(index++, (short)entry.settingI);
      remoteProcedure.setParamValue(index++, (short)entry.settingJ);
      remoteProcedure.setParamValue(index++, (short)entry.settingK);
      remoteProcedure.setParamValue(index++, (short)entry.settingL);

      remoteProcedure.executeSql(2);
    }

    remoteProcedure.close();

    Object[] removed = this.owner.model.removedEntries.toArray();
    // Removals alone also count as a change.
    if (removed.length > 0)
    {
      this.changed = true;
    }
    int length = removed.length;
    for (int index = 0; index < length; index++) {
      ContactEntry entry = (ContactEntry)removed[index];
      this.owner.accessService.getServerConnection().addContact(Integer.toString(entry.userId), null, true);
    }

    // Signals the wait object created by saveInBackground once all writes are done.
    this.owner.saveWaitObj.signal();
  }

  public void runSwingUpdate()
  {
    if (this.changed)
      ChatContactCache.markTablesDirty(this.owner.pool, this.owner.pool.getUserIDCode());
  }
}
