/*
 * Loads one contact's stored permissions into a ChatPermissionPanel in two phases. run queries the
 * stored procedure, fills the panel's shared permissions object in fixed column order, sets
 * approved, and hands the data to the folder selector; for a contact that is not new, a second
 * query decides whether the add-to-contacts box is offered. runSwingUpdate then fills the form,
 * marks the panel loaded, either shows a notice or enables the controls, and, if a completion
 * callback is set, saves at once through doOk.
 */
package app.contacts;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;
import com.uvc.gui.BackgroundTask;
import com.uvc.widgets.NoticeDialog;

class PermissionLoader
  implements BackgroundTask
{
  /**
   * Set in run only for an existing contact, when the second query returns no row or its column 3
   * holds 4.
   */
  boolean addToContactsAllowed;
  final ChatPermissionPanel panel;

  PermissionLoader(ChatPermissionPanel panel)
  {
    this.panel = panel;
    this.addToContactsAllowed = false;
  }

  @Override
  public void run()
  {
    // The procedure takes two parameters: a mode (2 here, 3 for the second query) and the
    // contact's user ID.
    RemoteProcedureInterface procedure = this.panel.globalPool.getRemoteProcedure("GV_SelectUserChatContactPermissions_380", 2, null);

    procedure.setParamValue(0, (short)2);
    procedure.setParamValue(1, this.panel.userId);
    procedure.executeQuery(true);

    this.panel.permissions.userId = this.panel.userId;
    if (procedure.moveNext())
    {
      try
      {
        // The columns are read by position, so their order must match the procedure's result: IDs,
        // description, status, the three detail masks, then seven module access values.
        int i = 0;
        this.panel.permissions.requestId = procedure.getLong(i++);
        this.panel.permissions.contactId = procedure.getLong(i++);
        this.panel.permissions.description = procedure.getString(i++);
        this.panel.permissions.status = procedure.getShort(i++);
        this.panel.permissions.personalDetailAccess = procedure.getShort(i++);
        this.panel.permissions.homeDetailAccess = procedure.getShort(i++);
        this.panel.permissions.businessDetailAccess = procedure.getShort(i++);
        this.panel.permissions.calendarAccess = procedure.getShort(i++);
        this.panel.permissions.contactAccess = procedure.getShort(i++);
        this.panel.permissions.taskAccess = procedure.getShort(i++);
        this.panel.permissions.noteAccess = procedure.getShort(i++);
        this.panel.permissions.tabooAccess = procedure.getShort(i++);
        this.panel.permissions.projectAccess = procedure.getShort(i++);
        this.panel.permissions.inboxAccess = procedure.getShort(i++);
        // Only status 1 counts as approved; any other value, or no row at all, leaves approved
        // false.
        this.panel.approved = (this.panel.permissions.status == 1);
      }
      catch (Throwable e)
      {
        // A column that fails to read is logged and skipped; fields read before it keep their
        // values and later ones keep their defaults.
        UVCLogger.logException(e, "GV_SelectUserChatContactPermissions_380: " + e, false);
      }
    }
    // Runs even when no row was found, so the folder selector still gets the default permissions
    // object.
    this.panel.folderSelector.setModuleRights(this.panel.permissions);

    if (!this.panel.isNew)
    {
      procedure.setParamValue(0, (short)3);
      procedure.setParamValue(1, this.panel.userId);
      procedure.executeQuery(true);
      if (!procedure.moveNext())
      {
        this.addToContactsAllowed = true;
      }
      else
      {
        try
        {
          // Zero-based column 3 of the second result is compared with status value 4.
          if (procedure.getShort(3) == 4)
          {
            this.addToContactsAllowed = true;
          }
        }
        catch (Throwable e)
        {
          UVCLogger.logException(e, "GV_SelectUserChatContactPermissions_380: " + e, false);
        }
      }
    }

    procedure.close();
  }

  @Override
  public void runSwingUpdate()
  {
    this.panel.populateFields();
    // The box is shown and pre-selected together, and only for an existing contact, so doOk then
    // asks to add the user unless it is unticked.
    this.panel.addToContactsCheck.setVisible((!this.panel.isNew) && (this.addToContactsAllowed));
    this.panel.addToContactsCheck.setSelected((!this.panel.isNew) && (this.addToContactsAllowed));
    this.panel.setCursor(null);
    this.panel.loaded = true;
    // Without a request, or with status 2, a notice appears and the controls stay disabled from
    // the constructor.
    if ((this.panel.permissions.requestId == 0) && (!this.panel.isNew))
    {
      NoticeDialog.showMessage(this.panel, this.panel.strings.getString("This_user_has_not_yet_requested_access_to_your_information.\nPermission_settings_will_not_be_available."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, true);
    }
    else if (this.panel.permissions.status == 2)
    {
      NoticeDialog.showMessage(this.panel, this.panel.strings.getString("This_user_is_currently_set_to_denied_access.\nTo_reset_that_status,_you_will_have_to_delete_the_user_and_they_must_make_a_new_request."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, true);
    }
    else
    {
      // Mode 15 enables both radio buttons as well as the checkboxes and folder buttons.
      this.panel.setAccessEnabled(true, 15);
    }

    // loaded is already true here, so doOk does a real save; the callback runs only when doOk
    // returns true.
    if ((this.panel.completionCallback != null) && (this.panel.doOk(true)))
      this.panel.completionCallback.run();
  }
}
