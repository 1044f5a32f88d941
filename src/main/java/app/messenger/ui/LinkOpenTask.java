/*
 * Finds an item linked to a message and opens it, or else hands the message to another module's UI
 * link. The background run first makes sure the message is loaded, then reads link rows when
 * certain status bits are set, and for task targets it may also look up ticket links. The Swing
 * update tries each module item handler for the found link's table and otherwise falls back to the
 * module UI link with ticketItem, passing a ModuleOpenTask that changes the message flags
 * afterwards. Fields written in run are read in runSwingUpdate.
 */
package app.messenger.ui;

import com.uvc.core.ApplicationInterface;
import com.uvc.data.ModuleItemData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.ModuleUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import java.awt.event.ActionEvent;

import shared.ActivityReference;
import shared.LinkRecord;
import shared.db.LinkQuery;

class LinkOpenTask implements com.uvc.gui.BackgroundTask
{
    private boolean busy;
    private int sortOrder;
    private boolean includeAll;
    private LinkRecord foundLink;
    /**
     * Starts as the message itself and is replaced by a copy with a ticket tag in its subject only
     * when a ticket reference exists but no link was found.
     */
    private MessageData ticketItem;

    final MessageData item;
    final MailboxController browser;
    final ApplicationInterface.ModuleType moduleType;
    final boolean anyModule;
    final boolean skipTicketLinks;
    final String actionCommand;

    /**
     * Creates <code>LinkOpenTask</code> object.
     * @param bph the parent viewer panel.
     * @param item the message to check for links.
     * @param moduleType the module type.
     * @param anyModule true to accept links to any module.
     * @param skipTicketLinks true to skip ticket links.
     * @param actionCommand the action command.
     */

    LinkOpenTask(MailboxController bph, MessageData item, ApplicationInterface.ModuleType moduleType, boolean anyModule, boolean skipTicketLinks, String actionCommand)
    {
        this.browser = bph;
        this.item = item;
        this.moduleType = moduleType;
        this.anyModule = anyModule;
        this.skipTicketLinks = skipTicketLinks;
        this.actionCommand = actionCommand;
        this.sortOrder = this.browser.plainTextButton.isSelected() ? 0 : 1;
        this.includeAll = this.browser.headersButton.isSelected();
        this.busy = false;
        this.ticketItem = item;
    }

    /**
     * Executes background task.
     * INHERITDOC.
     */

    @Override
    public void run()
    {
        this.busy = true;

        // wait for the current message to finish loading, otherwise load it

        int loopCount;

        // The selected message is polled at most 20 times, 500 ms apart, here only until its text
        // is present; a message that is not selected is loaded directly.
        if(this.browser.selectedMessage == this.item) {
            loopCount = 0;

            while(loopCount < 20 && this.item.getMessageString(0) == null) {
                if(!SystemUtils.sleep(500L)) {
                    break;
                }

                ++loopCount;
            }
        }
        else {
            this.browser.updateMessageFlags(this.item, this.sortOrder, this.includeAll);
        }
        // Link rows are read only when at least one of the bits in mask 0x70 is set in
        // statusFlags.
        if((this.item.statusFlags & 0x70) > 0) {
            LinkQuery.prepare(this.browser.session, this.item.getFolderUserCode());

            LinkQuery reader = new LinkQuery(0, 0, 100,
                                                               this.item.getDBCode(),
                                                               this.item.getFolderUserCode(),
                                                               this.browser.appContext);
            ResultSetInterface rs = reader.execute();

            if(rs != null) {
                int ownerCode;
                int folderCode;
                short tableRef;
                int itemCode;
                short itemType;
                int linkCode;

                // Columns are read as link code, table ref, item code, item type, owner and folder
                // code. With anyModule false, rows for other tables are skipped and the loop goes
                // on, so the last matching row wins; with anyModule true, the first row that is
                // read ends the loop.
                while(rs.moveNext()) {
                    try {
                        linkCode = rs.getLong(0);
                        tableRef = rs.getShort(1);
                        itemCode = rs.getLong(2);
                        itemType = rs.getShort(3);
                        ownerCode = rs.getLong(4);
                        folderCode = rs.getLong(5);

                        int selectedTableRef = ModuleUtils.getTableRefFromModuleID(this.moduleType);

                        // skip links to other modules

                        if(!this.anyModule && selectedTableRef != tableRef) {
                            continue;
                        }

                        // a null folder code can mean a stale cache, so
                        // query again

                        if(ownerCode != this.browser.session.getUserIDCode() && !rs.isRemoteResultSet() && rs.isFieldNull(5)) {
                            UVCLogger.log(UVCLogger.WARNING, "SelectLinks returning a null FolderCode due to possible dirty cache");

                            // When another user owns the item and a local result set has a null
                            // folder code, the query is run again and iteration restarts on the
                            // new result set; if the requery returns null, the row is used as it
                            // is.
                            ResultSetInterface tmpRs = reader.requery();

                            if(tmpRs != null) {
                                rs.close();
                                rs = tmpRs;
                                continue;
                            }
                        }

                        this.foundLink = new LinkRecord(linkCode, itemType,
                            100, this.item.getDBCode(), tableRef, itemCode,
                            this.item.getFolderUserCode(), ownerCode, folderCode);
                        if(this.anyModule) {
                            break;
                        }
                    }
                    catch(Throwable t) {
                        // A failure on one row is logged and the loop moves on to the next row.
                        UVCLogger.logException(t, null, true);
                    }
                }
                // This may close the requeried result set, since rs is replaced on a requery.
                rs.close();
            }
        }

        // check for ticket links as well

        if(!this.skipTicketLinks && this.foundLink == null && this.moduleType == ApplicationInterface.ModuleType.TASK &&
          (this.item.statusFlags & 1) > 0) {
            // Ticket links are looked up only when no link was found, skipping is off, the module
            // is TASK and bit 1 of statusFlags is set; without a matching reference nothing more
            // is done.
            ActivityReference ref = ActivityReference.find(this.browser.session, 0,
                this.item.getDBCode(), 0, this.item.getDBCode(), this.item.getFolderUserCode());

            if(ref != null) {
                RemoteProcedureInterface select = this.browser.session.getRemoteProcedure("GV_SelectTicketLinks_790",
                    3, null);

                select.setParamValue(0, (short) 0);
                select.setParamValue(1, ref.code);
                select.setParamValue(2, (short) 2);

                // A return code of zero counts as success, and only the first returned row is
                // read.
                boolean result = select.executeQuery(true) == 0;

                if(result && select.moveNext()) {
                    try {
                        int linkCode = select.getLong(0);
                        short tableRef = select.getShort(1);
                        int itemCode = select.getLong(2);
                        short itemType = select.getShort(3);
                        int ownerCode = select.getLong(4);
                        int folderCode = select.getLong(5);
                        this.foundLink = new LinkRecord(linkCode, itemType,
                            100, this.item.getDBCode(), tableRef, itemCode,
                            this.item.getFolderUserCode(), ownerCode, folderCode);
                    }
                    catch(Throwable t) {
                        UVCLogger.log(UVCLogger.ERROR, "SelectTicketLinksTamsin937 failed: " + t);
                    }
                }
                select.close();
                // With no ticket link and no ticket tag in the subject, the fallback gets a copy
                // whose subject ends with the ticket number padded to eight digits; for example,
                // 42 becomes " [Ticket #00000042]", while the original item is left unchanged.
                if(this.foundLink == null && !this.item.getSubject().contains("[Ticket #")) {
                    this.ticketItem = new MessageData(this.item);
                    this.ticketItem.subject = this.ticketItem.getSubject() + " [Ticket #" + String.format("%08d", ref.ticketNumber) + "]";
                }
            }
        }
    }

    /**
     * Updates Swing UI.
     * INHERITDOC.
     */

    @Override
    public void runSwingUpdate()
    {
        if(this.busy) {
            this.browser.setCursor(null);
        }
        // The first handler whose openItem returns true ends the update; if none does, or no link
        // was found, the module UI link fallback runs.
        if(this.foundLink != null) {
            for(ModuleItemHandlerInterface handler: this.browser.appContext.getModuleItemHandlers(this.foundLink.tableRef)) {
                if(handler.openItem(new ModuleItemData(this.foundLink.ownerCode, this.foundLink.ownerCode, this.foundLink.folderCode, this.foundLink.itemCode, this.foundLink.linkCode), false, null)) {
                    return;
                }
            }
        }

        ModuleActionComponentLinkInterface link = this.browser.appContext.getModuleUILink(this.moduleType, ApplicationInterface.ModuleType.INBOX);

        // When there is no UI link between the two modules, nothing is opened.
        if(link == null) {
            return;
        }

        // ModuleOpenTask gets this task so it can read the module type, browser and item when it
        // later runs.
        link.moduleUILinkActionPerformed(new ActionEvent(this, 0, this.actionCommand), this.browser.session.getUserIDCode(),
            new MessageData[] {this.ticketItem}, new ModuleOpenTask(this));
    }
}

// End of LinkOpenTask.java
