package app.messenger;

import com.uvc.data.GroupFolderData;

import java.util.ArrayList;

import javax.swing.Action;

class FolderTransfer
    {
        GroupFolderData folder;
        final ArrayList messages = new ArrayList(10);
        int total;
        int done;
        Action action;
        TransferState state;
        boolean hasFailedMessages;
        boolean hasSkippedMessages;
        boolean hasReceiveFailures;
        boolean hasReceiveSkipped;
        boolean hasReceived; // tells whether there was an attempt to receive.
        boolean hasSent;  // tells whether there was an attempt to send

        FolderTransfer(GroupFolderData group)
        {
            this.folder = group;
        }

        boolean isSending(){  return !hasSkippedMessages && hasSent; }

        boolean isReceiving(){ return !hasReceiveSkipped && hasReceived; }
    }
