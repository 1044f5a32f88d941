/*
 * Loads, in a background task, the messages related to one message through a MessageResultSet
 * query, then on the Swing thread inserts a header block for each into the editor, in front of the
 * history anchor. Nodes form a chain through parent links, and isAncestor walks up that chain.
 * renderBlock is shared with MessageBodyTask, which may call run directly, so run returns early
 * once the history is loaded. queued is true from schedule until the Swing update runs.
 */
package app.messenger.ui;

import quote.MessageQuoter;
import app.mail.ops.MessageResultSet;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.BackgroundTask;
import com.uvc.gui.html.HtmlUtils;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.UVCLogger;
import crypto.cipher.IdCipher;

import java.util.ArrayList;

import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

class MessageHistoryNode
implements BackgroundTask
{
	final MessageBodyRenderer owner;
	MessageData message;
	MessageData[] historyMessages;
	MessageHistoryNode parent;
	boolean queued;
					
	MessageHistoryNode(MessageBodyRenderer owner, MessageData message, MessageHistoryNode parent)
	{
		this.owner = owner;
		historyMessages = null;
		queued = false;
		this.message = message;
		this.parent = parent;	
	}
	
	void schedule()
	{
		queued = true;
		// queued is set before hand-off, so it stays true until runSwingUpdate clears it.
		owner.session.getThreadPool().invokeInBackground(this);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof MessageHistoryNode)
		{
			// Nodes are equal when their messages share a DB code; hashCode adds that code to 329
			// (0x2f times 7), so a code of 10 hashes to 339 and equal nodes hash alike.
			return (((MessageHistoryNode)obj).message.getDBCode() == message.getDBCode());
		}
		return super.equals(obj);
	}
	
	@Override
	public int hashCode()
	{
		return 0x2f * 7 + (message != null ? message.getDBCode() : 0);
	}
	
	/**
	 * Decrypts the text with IdCipher into a 64-byte buffer, reads the first dataLength bytes as
	 * UTF-8, and parses them as hexadecimal; any exception gives 0.
	 */
	private int parseHexId(String s)
	{
	    IdCipher cipher = new IdCipher();
	    try
	    {
	      byte[] buffer = new byte[64];
	      cipher.setKey("CHANGEME".getBytes("US-ASCII"));
	      cipher.decrypt(s.getBytes(), buffer, false);
	      s = new String(buffer, 0, IdCipher.dataLength(buffer), "UTF-8");
	      return Integer.parseInt(s, 16);
	    }
	    catch (Throwable throwable) { }
	    return 0;
	}
	
	@Override
	public void run()
	{
		if (historyMessages != null)
		{
			return;
		}
		// A non-zero extraCode is used as the id as it is.
		int messageID = message.extraCode;
		// Without a stored id, take it from the message id header.
		if ((messageID == 0) && (message.messageIdHeader != null) && ((message.messageIdHeader.contains(".v1@acmemail.example")) || (message.messageIdHeader.contains(".ACME-UID")) || (message.messageIdHeader.toLowerCase().contains(".acmemail@acme.example"))))
		{
			String messageUid = "";
			boolean hexID = false;
			if (message.messageIdHeader.contains(".v1@acmemail.example"))
			{
				messageUid = message.messageIdHeader.substring(0, message.messageIdHeader.indexOf(".v1@acmemail.example"));
				hexID = true;
			}
			else if (message.messageIdHeader.contains(".ACME-UID"))
			{
				messageUid = message.messageIdHeader.substring(0, message.messageIdHeader.indexOf(".ACME-UID"));
			}
			else
			{
				messageUid = message.messageIdHeader.substring(0, message.messageIdHeader.toLowerCase().indexOf(".acmemail@acme.example"));
			}
			if (messageUid.startsWith("<"))
			{
				messageUid = messageUid.substring(1);
			}
			if (hexID)
			{
				messageID = parseHexId(messageUid);
			}
			else
			{
				messageID = NumberUtils.parseInt(messageUid, 0);
			}
		}
	
		MessageResultSet mrs = new MessageResultSet(message.getFolderUserCode(), messageID, message.messageIdHeader, message.getDBCode(), message.inReplyTo, owner.session);
		
		ResultSetInterface rs = mrs.getResultSet();
		// A null result set leaves historyMessages null, so a later run queries again and
		// runSwingUpdate inserts nothing.
		if (rs != null)
		{
			MessageRecipientData defaultRecipient = new MessageRecipientData(0, owner.session.getMessengerModule().getUserInfoDataFromCode(message.getFolderUserCode(), ""));
			ArrayList msgs = new ArrayList(3);
			while (rs.moveNext())
			{
				MessageData msgData = MessageData.fromDbRow(rs, null, message.getFolderUserCode(), 0, defaultRecipient);
				if (msgData != null)
				{
					msgs.add(msgData);
					// Rows where the folder's user is neither sender nor recipient get a folder
					// keyed by the sender, or by the recipient when the sender code is -1.
					if ((msgData.getSrcUserIDCode() != message.getFolderUserCode()) && (msgData.getDestUserIDCode() != message.getFolderUserCode()))
					{
						int id = msgData.getSrcUserIDCode();
						if (id == -1)
						{
							id = msgData.getDestUserIDCode();
						}
						GroupFolderData folder = new GroupFolderData(0, id, 0, "", 0, GroupFolderData.RecordType.DEFAULT);
						msgData.setFolder(folder);
					}
				}
			}
			rs.close();
			// An empty result gives a zero-length array rather than null, so later run calls
			// return at once.
			historyMessages = ((MessageData[])msgs.toArray(new MessageData[msgs.size()]));
		}
	}
        
    @Override
    public void runSwingUpdate()
    {
    	queued = false;
    	// Inserts only if the same message is still displayed; a result for an earlier selection
    	// is dropped.
    	if ((owner.currentMessage != null) && (owner.currentMessage.getDBCode() == message.getDBCode()))
    	{
    		if ((historyMessages != null) && (historyMessages.length > 0))
    		{
    			try
    			{
    				HTMLDocument doc = (HTMLDocument)owner.editor.getDocument();
    				Element historyElem = doc.getElement("messagehistoryid");
    				if (historyElem == null)
    				{
    					historyElem = doc.getParagraphElement(owner.editor.getInsertPosition());
    				}
    				// Each block goes directly before the anchor, so blocks end up in descending
    				// index order: index 1, then index 0, then the anchor.
    				for (int i = historyMessages.length - 1; i >= 0; i--)
    				{
    					String html = renderBlock(i);
    					doc.insertBeforeStart(historyElem, html);
    				}
    				if (!owner.editor.getScrollControl().hasUserScrolled())
    				{
    					owner.editor.getScrollControl().scrollTo(0);
    				}
    			}
    			catch (Throwable t)
    			{
    				UVCLogger.log(t, null, true);
    			}
    		}
    	}
    }
    
    public boolean isAncestor(MessageData msgData)
    {
		int c = 0;
		// Checks at most ten ancestors, starting with the parent; the node itself is not compared.
		for (MessageHistoryNode node = parent; (node != null) && (c++ < 10); node = node.parent)
		{
			if (msgData.getDBCode() == node.message.getDBCode())
			{
				return true;
			}
		}
		return false;
    }
    
    public String renderBlock(int index)
    {
		// Produces only a header line (localized "From:", the sender description and the escaped
		// sent date) in a blockquote whose id is the message's DB code.
		String quoteInfo = MessageQuoter.describeSender(historyMessages[index], owner.controller.findAccountForMessage(historyMessages[index], false), true);
		return "<BLOCKQUOTE id=\"" + historyMessages[index].getDBCode() + "\" class=\"messagehistoryblock\">\r\n<p style=\"margin-top: 0\">\r\n<font face=Arial size=2 color=#808080><b>" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:") + "</b> " + quoteInfo + " - " + HtmlUtils.escape(DateUtils.formatDate(historyMessages[index].getSentDate(), owner.controller.getDateFormat(1), owner.controller.getDateFormat(0), owner.controller.getDateFormat(3), false, false)) + "</font>\r\n</p></BLOCKQUOTE>\r\n";
    }
}
