package app.messenger.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import filters.MessageFilter;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;

public final class FolderNode extends com.uvc.gui.tree.FolderTreeNode implements Comparable {
	private final GroupFolderData data;
	public boolean refreshPending;
	private int totalCount, pendingCount, rootCount, flaggedCount, flaggedPendingCount;
	boolean loaded = false;
	int sortOrder;
	int itemIndex;
	private long lastLoadTime = 0;
	private Object cachedItems = null;
	MessageFilter folderKeys;
	boolean needsLoad = false, sorted = false;

	public FolderNode(GroupFolderData data) {
		this.data = data;
		refreshPending = false;
		totalCount = 0;
		pendingCount = 0;
		rootCount = 0;
		flaggedCount = 0;
		flaggedPendingCount = 0;
		sortOrder = 0;
	}
	
	public boolean matchesFolder(MessageData data) {
		if(getData().getUserCode()!=data.getFolderUserCode()) return false;
		if(data.getMessageType()==5) {
			if(getData().getFolderCode()==0 && getData().getType()==5) {
				return true;
			}
		} else {
			if(getData().getFolderCode()==data.getFolderCode() && (getData().getFolderCode()!=0 || getData().getType()==data.getMessageType())) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<MessageData> getItems() {
		if(cachedItems instanceof java.lang.ref.SoftReference) return (ArrayList<MessageData>) (((java.lang.ref.SoftReference) cachedItems).get());
		return (ArrayList<MessageData>) cachedItems;
	}
	
	public boolean needsReload() {
		return (refreshPending && System.currentTimeMillis() - getLastLoadTime() > 1000*30) 
			|| System.currentTimeMillis() - getLastLoadTime() > 1000*60*90 
			|| getItems() == null;
	}
	public long getLastLoadTime() {
		return lastLoadTime;
	}
	public boolean isLoaded() {
		return loaded;
	}
	public void markLoaded() {
		this.lastLoadTime = System.currentTimeMillis();
	}
	
	public void setItems(ArrayList<MessageData> items) {
		refreshPending = false;
		sorted = false;
		needsLoad = false;
		if(items == null) cachedItems = items;
		else {
			cachedItems = new java.lang.ref.SoftReference(items);
			markLoaded();
		}
	}

	/** The user whose folder this is. */
	public int getUserCode() {
		return getData().getUserCode();
	}

	public boolean addItem(MessageData messageData) {
		ArrayList<MessageData> items = getItems();
		if(items == null) {
			if (messageData.isUnread() && !messageData.isFlagged()) {
				pendingCount++;
			}
			return false; 
			
		}
		items.add(messageData);
		totalCount++;
		if (messageData.isTopLevel() && messageData.deliveryFlags==0) rootCount++;
		if (messageData.isUnread()) pendingCount++;
		if (messageData.isFlagged()) {
			flaggedCount++;
			if (messageData.isUnread()) flaggedPendingCount++;
		}
		return messageData.isTopLevel() || messageData.isUnread();
	}

	boolean removeItem(MessageData messageData) {
		ArrayList<MessageData> items = getItems(); 
		if(items == null) {
			if (pendingCount>0 && messageData.isUnread() && !messageData.isFlagged()) {
				pendingCount--;
			}
			return false; 
			
		}
		items.remove(messageData);
		if (totalCount>0) totalCount--;
		if (rootCount>0 && messageData.isTopLevel() && messageData.deliveryFlags==0) rootCount--;
		if (pendingCount>0 && messageData.isUnread()) pendingCount--;
		if (flaggedCount>0 && messageData.isFlagged()) flaggedCount--;
		if (flaggedPendingCount>0 && messageData.isFlagged() && messageData.isUnread()) flaggedPendingCount--;
		return messageData.isTopLevel() || messageData.isUnread();
	}

	FolderNode[] resolveFolders(ArrayList<FolderNode> allFolders) {
		if(folderKeys==null) return new FolderNode[0];
		// entries are "userCode_type_folderCode", separated by commas
		String[] folderData = StringUtils.split(folderKeys.shortcut, ',');
		FolderNode resolvedFolders[] = new FolderNode[folderData.length];
		for (int i = 0; i < resolvedFolders.length; i++) {
			String[] pk = StringUtils.split(folderData[i], '_');
			if (pk.length < 3) continue;
			int userCode = NumberUtils.parseInt(pk[0], 0);
			int folderType = NumberUtils.parseInt(pk[1], 0);
			int folderCode = NumberUtils.parseInt(pk[2], 0);
			for (FolderNode folder : allFolders) {
				if (folder.getData().getUserCode() == userCode && folder.getData().getFolderCode() == folderCode && folder.getData().getType() == folderType) {
					resolvedFolders[i] = folder;
					break;
				}
			}
		}
		return resolvedFolders;
	}

	static ImageIcon smallFolderIcon, smallInboxIcon, smallOutboxIcon, smallSentIcon, smallDraftsIcon, smallTemplatesIcon, smallDeletedIcon, smallImapIcon, folderIcon, inboxIcon, outboxIcon, sentIcon, draftsIcon, templatesIcon, deletedIcon, imapIcon, defaultIcon;

	static void loadIcons(Class resourceClass) {
		smallFolderIcon = new ImageIcon(resourceClass.getResource("/Icons/Folder20.png"));
		smallInboxIcon = new ImageIcon(resourceClass.getResource("/Icons/Inbox20.png"));
		smallOutboxIcon = new ImageIcon(resourceClass.getResource("/Icons/Outbox20.png"));
		smallSentIcon = new ImageIcon(resourceClass.getResource("/Icons/SentItems20.png"));
		smallDraftsIcon = new ImageIcon(resourceClass.getResource("/Icons/Drafts20.png"));
		smallTemplatesIcon = new ImageIcon(resourceClass.getResource("/Icons/Templates20.png"));
		smallDeletedIcon = new ImageIcon(resourceClass.getResource("/Icons/DeletedItems20.png"));
		smallImapIcon = new ImageIcon(resourceClass.getResource("/Icons/Imap20.png"));
		folderIcon = new ImageIcon(resourceClass.getResource("/Icons/Folder24.png"));
		inboxIcon = new ImageIcon(resourceClass.getResource("/Icons/Inbox24.png"));
		outboxIcon = new ImageIcon(resourceClass.getResource("/Icons/Outbox24.png"));
		sentIcon = new ImageIcon(resourceClass.getResource("/Icons/SentItems24.png"));
		draftsIcon = new ImageIcon(resourceClass.getResource("/Icons/Drafts24.png"));
		templatesIcon = new ImageIcon(resourceClass.getResource("/Icons/Templates24.png"));
		deletedIcon = new ImageIcon(resourceClass.getResource("/Icons/DeletedItems24.png"));
		imapIcon = new ImageIcon(resourceClass.getResource("/Icons/Imap24.png"));
		defaultIcon = PopupMenuUtils.isLargeIcons() ? folderIcon : smallFolderIcon;

		if (PopupMenuUtils.isLargeIcons()) {
			smallFolderIcon = folderIcon;
			smallInboxIcon = inboxIcon;
			smallOutboxIcon = outboxIcon;
			smallSentIcon = sentIcon;
			smallDraftsIcon = draftsIcon;
			smallTemplatesIcon = templatesIcon;
			smallDeletedIcon = deletedIcon;
			smallImapIcon = imapIcon;
		}
	}

	public static ImageIcon getIcon(Class callerClass, int aFolderType, boolean withText) {
		if (smallFolderIcon == null) {
			loadIcons(callerClass);
		}
		if (withText) {
			if (aFolderType == 0) {
				return inboxIcon;
			} else if (aFolderType == 1) {
				return outboxIcon;
			} else if (aFolderType == 2) {
				return sentIcon;
			} else if (aFolderType == 3) {
				return draftsIcon;
			} else if (aFolderType == 4) {
				return templatesIcon;
			} else if (aFolderType == 5) {
				return deletedIcon;
			} else if (aFolderType == 100) {
				return imapIcon;
			}
			return folderIcon;
		} else {
			if (aFolderType == 0) {
				return smallInboxIcon;
			} else if (aFolderType == 1) {
				return smallOutboxIcon;
			} else if (aFolderType == 2) {
				return smallSentIcon;
			} else if (aFolderType == 3) {
				return smallDraftsIcon;
			} else if (aFolderType == 4) {
				return smallTemplatesIcon;
			} else if (aFolderType == 5) {
				return smallDeletedIcon;
			} else if (aFolderType == 100) {
				return smallImapIcon;
			}
			return smallFolderIcon;
		}
	}

	boolean acceptsItem(MessageData messageData) {
		if (data.getUserCode() != messageData.getFolderUserCode())
			return false;

		if (messageData.getFolder().isIMAPInboxFolder() && data.getFolderCode() == 0 && data.getType() == 0)
			return false;
		
		if((data.getBitflags() & 0x40) > 0) return false;

		if (messageData.getFolderCode() != 0 && messageData.getMessageType() != 5 && messageData.getFolderCode() == data.getFolderCode())
			return false;

		if (messageData.getMessageType() == 1) {
			return data.getType() == 5;
		}

		if (data.getFolderCode() == 0) {
			if (data.getType() == 1 || data.getType() == 1000) {
				return false;
			} else if (data.getType() == 0) {
				return (messageData.getFolderCode() != 0 || messageData.getMessageType() == 5) && messageData.getSrcUserIDCode() != data.getUserCode();
			} else if (data.getType() == 2) {
				return (messageData.getFolderCode() != 0 || messageData.getMessageType() == 5) && messageData.getSrcUserIDCode() == data.getUserCode() && (messageData.deliveryFlags & 0x300) == 0;
			} else if (data.getType() == 3) {
				return (messageData.getFolderCode() != 0 || messageData.getMessageType() == 5) && messageData.getSrcUserIDCode() == data.getUserCode() && (messageData.deliveryFlags & 0x300) == 512;
			} else if (data.getType() == 4) {
				return (messageData.getFolderCode() != 0 || messageData.getMessageType() == 5) && messageData.getSrcUserIDCode() == data.getUserCode() && (messageData.deliveryFlags & 0x300) == 768;
			} else if (data.getType() == 5) {
				return messageData.getMessageType() != 5;
			}
		}

		return true;
	}

	void setCounts(int totalCount, int pendingCount, int rootCount, int flaggedCount, int flaggedPendingCount) {
		if (totalCount != -1)
			this.totalCount = totalCount;
		if (pendingCount != -1)
			this.pendingCount = pendingCount;
		if (rootCount != -1)
			this.rootCount = rootCount;
		if (flaggedCount != -1)
			this.flaggedCount = flaggedCount;
		if (flaggedPendingCount != -1)
			this.flaggedPendingCount = flaggedPendingCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getPendingCount() {
		return pendingCount;
	}

	public int getRootCount() {
		return rootCount;
	}

	int getFlaggedCount() {
		return flaggedCount;
	}

	public int getFlaggedPendingCount() {
		return flaggedPendingCount;
	}

	public GroupFolderData getData() {
		return data;
	}

	void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	int getUnreadCount() {
		return (pendingCount - flaggedPendingCount) < 0 ? 0 : pendingCount - flaggedPendingCount;
	}

	@Override
	public Icon getNodeIcon() {
		return data.getIcon();
	}

	public String getLabel(JTree t, boolean selected) {
		return data.toString();
	}
	
	@Override
	public String toString() {
		return data.toString();
	}

	@Override
	public int compareTo(Object o) {
		if (!(o instanceof FolderNode)) return 0;
		return data.compareTo(((FolderNode) o).data);
	}

	private static final Color highlightColor = new Color(100, 216, 255);

	@Override
	public Object getUserObject() {
		return this;
	}

}
