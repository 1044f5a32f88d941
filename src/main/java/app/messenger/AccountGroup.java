/*
 * Keeps, for one account, the ordered list of folder transfers, with at most one entry per folder
 * as matched by equals and a null folder standing for its own entry. Lookups and removals run
 * under the list's own monitor, which is the same lock the summary panel takes while it reads the
 * list.
 */
package app.messenger;

import com.uvc.data.GroupFolderData;
import com.uvc.mail.MessageContent;

import java.util.ArrayList;
import java.util.Iterator;

class AccountGroup
    {
        MessageContent account;
        final ArrayList folders = new ArrayList(1);

        AccountGroup(MessageContent account)
        {
            this.account = account;
        }

        public FolderTransfer getOrCreateFolder(GroupFolderData folder)
        {
            synchronized(folders)
            {
                for(Iterator i = folders.iterator(); i.hasNext();)
                {
                    FolderTransfer trans = (FolderTransfer)i.next();
                    // Null matches only null; otherwise equals decides, so two equal folder
                    // objects share one entry.
                    if(folder == null && trans.folder == null || folder != null && folder.equals(trans.folder))
                    {
                        return trans;
                    }
                }
                // New folders go to the end, which keeps the list in first-use order.
                FolderTransfer trans = new FolderTransfer(folder);
                folders.add(trans);
                return trans;
            }
        }

        public void removeFolder(GroupFolderData folder)
        {
            synchronized(folders)
            {
                for(Iterator i = folders.iterator(); i.hasNext();)
                {
                    FolderTransfer trans = (FolderTransfer)i.next();
                    if(folder == null && trans.folder == null || folder != null && folder.equals(trans.folder))
                    {
                        i.remove();
                        return;
                    }
                }
            }
        }
    }
