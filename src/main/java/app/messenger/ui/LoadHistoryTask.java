/*
 * Background task that fetches a contact's message history for the dialog. The work pass fetches
 * the user list once, picks the matching contact, and asks the table model for rows. The Swing
 * pass installs those rows, refreshes the table and clears the wait cursor.
 */
package app.messenger.ui;

import com.uvc.services.MessengerModuleInterface;
import com.uvc.gui.BackgroundTask;

import java.util.List;

class LoadHistoryTask
implements BackgroundTask
{
    /**
     * Set by run and consumed by runSwingUpdate; it is null until run assigns it.
     */
    private List rows;
    final boolean archived;
    final int mode;
    final boolean includeShared;
    final String searchText;
    final HistoryDialog dialog;


    LoadHistoryTask(HistoryDialog dialog, boolean archived, int mode, boolean includeShared, String searchText)
    {
       this.dialog = dialog;
       this.archived = archived;
       this.mode = mode;
       this.includeShared = includeShared;
       this.searchText = searchText;
    }

    @Override
    public void runSwingUpdate()
    {
       this.dialog.tableModel.setRows(this.rows);
       this.dialog.tableModel.fireTableDataChanged();
       this.dialog.setCursor(null);
    }

    @Override
    public void run()
    {
       // The user list is fetched only on the dialog's first load; later loads reuse it and keep
       // the contact chosen then.
       if(this.dialog.userInfos == null) {
          this.dialog.userInfos = this.dialog.context.getMessengerModule().getUserInfoData(MessengerModuleInterface.UserInfoType.ALLLIST);

          for(int i = 0; i < this.dialog.userInfos.length; ++i) {
             if(this.dialog.userInfos[i].getUserCode() == this.dialog.userCode) {
                this.dialog.contact = this.dialog.userInfos[i];
                break;
             }
          }
       }

       this.rows = this.dialog.tableModel.loadRows(this.archived, this.mode, this.includeShared, this.searchText);
    }
     
} // end LoadHistoryTask class
