package app.contacts;

import com.uvc.services.MessengerInterface;
import com.uvc.services.MessengerMessageInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import com.uvc.AppContext;
import com.uvc.swing.LabeledCheckBox;
import com.uvc.ui.tree.IconTreeNode;

import client.session.ClientSession;

import messenger.protocol.ChannelRequest;

import base.data.UserDataCache;

import app.chat.ChatLinePanel;
import app.chat.ChatMessage;
import app.contacts2.ChatContactList;
import app.contacts2.ImClientBase;
import app.messenger.broadcast.BroadcastRecipientsPanel;
import app.messenger.broadcast.LabeledValue;
import app.messenger.ui.Recipient;
import app.model.ContactRecord;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public final class ContactTreeController
        implements MessengerInterface {
    private final Frame ownerFrame;
    final AccessService presenceManager;
    private final AppContext application;
    private final DefaultTreeModel treeModel;
    final ClientSession localUser;
    private final ContactTree contactTree;
    private ImageIcon mailIcon;
    private final ArrayList recentRequests = new ArrayList();
    final ArrayList pendingChats = new ArrayList();

    public ContactTreeController(Frame ownerFrame, AccessService presenceManager, AppContext application, ClientSession localUser, ContactTree contactTree) {
        this.ownerFrame = ownerFrame;
        this.presenceManager = presenceManager;
        this.application = application;
        this.localUser = localUser;
        this.contactTree = contactTree;
        treeModel = (DefaultTreeModel) contactTree.getModel();
    }

    @Override
    public void newMessage(MessengerMessageInterface mmi, String s, byte[] abyte0) {
    }

    private void updateNodes(ContactNode2 parentNode, ContactNode2[] children, ContactNode2 targetNode, String handle, int status, int extraStatus, int iconIndex) {
        for (ContactNode2 child : children) {
            ContactNode contact = (ContactNode) child.getUserObject();
            ContactNode2 oldParentNode = (ContactNode2) child.getParent();
            if (extraStatus == 16) {
                extraStatus |= 0x40;
            }
            int oldExtraStatus = contact.getExtraStatus() & 0x60;
            int newExtraStatus = extraStatus & 0x60;
            if (status == 0 && newExtraStatus != 0 && oldExtraStatus != newExtraStatus) {
                contact.setExtraStatus(contact.getExtraStatus() & (newExtraStatus ^ 0xFFFFFFFF));
                continue;
            }
            if (status != 0) {
                if (handle != null) {
                    contact.setHandle(handle);
                }
                if (status != -1) {
                    contact.updateStatus(status, 0);
                }
                if (extraStatus != 0) {
                    contact.setExtraStatus(extraStatus | oldExtraStatus);
                }
                if (iconIndex != 0) {
                    contact.setIconIndex(iconIndex);
                }
            } else {
                contact.setVideoCount(0);
                contact.setAudioCount(0);
                contact.updateStatus(0, 1);
            }
            oldParentNode.remove(child);
            if (targetNode == null) {
                targetNode = oldParentNode;
            }
            if (presenceManager.userPrefs.sortMode == 0) {
                ContactNode parentContact = (ContactNode) oldParentNode.getUserObject();
                if (status > 0 && parentContact.getListType() == 1) {
                    targetNode = presenceManager.findChildNode(parentNode, 6, parentContact.getDisplayName());
                } else if (status == 0 && presenceManager.isCategoryHidden(parentNode, parentContact.getDisplayName())) {
                    targetNode = presenceManager.getOrCreateCategoryNode(parentNode, parentContact.getDisplayName());
                } else {
                    targetNode = oldParentNode;
                }
            }
            targetNode.insert(child, insertionIndex(targetNode, contact));
            if (targetNode.getParent() != null) {
                treeModel.reload(targetNode);
            }
            if (oldParentNode != targetNode && oldParentNode.getParent() != null) {
                treeModel.reload(oldParentNode);
                if (status != 0 && targetNode.getChildCount() == 1) {
                    TreeNode[] path = targetNode.getPath();
                    contactTree.expandPath(new TreePath(path));
                }
            }
            presenceManager.notifyContactChanged(contact);
        }
    }

    int insertionIndex(ContactNode2 parentNode, ContactNode contact) {
        Enumeration children = parentNode.children();
        int index = 0;
        while (children.hasMoreElements()) {
            Object child = children.nextElement();
            if (child instanceof ContactNode2) {
                ContactNode contactTarget = (ContactNode) ((ContactNode2) child).getUserObject();
                if (contact.selected && !contactTarget.selected) {
                    return index;
                }
                if ((contact.selected || !contactTarget.selected) && (contactTarget.getListType() > contact.getListType() || contactTarget.getListType() == contact.getListType() && contactTarget.computeHandleText().compareToIgnoreCase(contact.computeHandleText()) > 0)) {
                    return index;
                }
                ++index;
            }
        }
        return index;
    }

    public void newIMPresenceMessage(MessengerMessageInterface mmi, String payload) {
        int srcUserId = mmi.getSrcUserIDCode();
        int cmd = mmi.getCmd();
        if (payload.startsWith("UVC10 ")) {
            payload = payload.substring("UVC10 ".length());
        }
        if (cmd == 65) {
            presenceManager.connectToContact(null, true, srcUserId, -1);
            return;
        }
        if (cmd == 72) {
            this.handleIncomingRequest(mmi, payload);
            return;
        }
        if (cmd == 73) {
            presenceManager.stopTransfersFor(mmi.getSrcUserIDCode());
            return;
        }
        if (cmd == 74) {
            this.sendLabeledValues(srcUserId);
            return;
        }
        if (cmd == 75) {
            this.receiveLabeledValues(payload);
            return;
        }
        Enumeration enumeration = ((ContactNode2) treeModel.getRoot()).children();
        while (enumeration.hasMoreElements()) {
            ContactNode2 parentNode = (ContactNode2) enumeration.nextElement();
            ContactNode parentContact = (ContactNode) parentNode.getUserObject();
            if (!(parentContact.getAccount() instanceof ChatContactList)) continue;
            this.handlePresenceCommand(mmi, payload, cmd, srcUserId, parentNode);
        }
    }

    private boolean hasRecentRequest(int type, ContactNode contact) {
        Date currentDate = Calendar.getInstance().getTime();
        boolean result = false;
        synchronized (this.recentRequests) {
            Iterator iter = this.recentRequests.iterator();
            while (iter.hasNext()) {
                TimestampedEntry entry = (TimestampedEntry) iter.next();
                if (currentDate.getTime() - entry.timestamp.getTime() > 5000L) {
                    iter.remove();
                    continue;
                }
                if (entry.value.getUserId() != contact.getUserId()) continue;
                result = true;
            }
        }
        return result;
    }

    private void recordRequest(int type, ContactNode contact) {
        synchronized (this.recentRequests) {
            this.recentRequests.add(new TimestampedEntry(this, type, contact));
        }
    }

    public void handlePresenceCommand(MessengerMessageInterface mmi, String payload, int cmd, int srcUserId, ContactNode2 parentNode) {
        ContactNode2 onlineGroup = presenceManager.findChildNode(parentNode, 0, null);
        ContactNode2 allGroup = presenceManager.findChildNode(parentNode, 1, null);
        ContactNode2 pendingRequests = presenceManager.findChildNode(parentNode, 2, null);
        ContactNode2[] nodeArr = null;
        if (cmd == 70 || cmd == 76 || cmd == 71) {
            if (presenceManager.userPrefs.sortMode == 0) {
                nodeArr = presenceManager.findMatchingNodes(parentNode, srcUserId, null);
            } else {
                nodeArr = presenceManager.findMatchingNodes(onlineGroup, srcUserId, null);
                if (nodeArr == null) {
                    nodeArr = presenceManager.findMatchingNodes(allGroup, srcUserId, null);
                }
            }
            if (nodeArr != null) {
                this.updateMediaCounts(nodeArr, cmd, payload);
            }
            if (cmd == 71) {
                presenceManager.closeMatchingWindows(mmi.getSrcUserIDCode(), 1, false);
                presenceManager.stopTransfersFor(mmi.getSrcUserIDCode());
            }
            return;
        }
        if (cmd == 85) {
            String[] rows = StringUtils.split(payload, '\r');
            ArrayList<ContactNode2> affectedGroups = new ArrayList<ContactNode2>();
            for (String row : rows) {
                if (row.length() == 0) break;
                String[] columns = StringUtils.split(row, '\t');
                int accessLevel = NumberUtils.parseInt(columns[6], 0);
                nodeArr = accessLevel == 0 ? null : (presenceManager.userPrefs.sortMode == 0 ? presenceManager.findMatchingNodes(parentNode, accessLevel, null) : presenceManager.findMatchingNodes(allGroup, accessLevel, null));
                if (nodeArr != null) {
                    for (ContactNode2 accessGroup : nodeArr) {
                        ContactNode contact = (ContactNode) accessGroup.getUserObject();
                        contact.setExtraStatus(NumberUtils.parseInt(columns[2], 0));
                        contact.setIconIndex(NumberUtils.parseInt(columns[3], 0));
                        contact.setVideoCount(NumberUtils.parseInt(columns[4], 0));
                        contact.setAudioCount(NumberUtils.parseInt(columns[5], 0));
                        contact.updateStatus(NumberUtils.parseInt(columns[1], 0), 0);
                        ContactNode2 oldParent = (ContactNode2) accessGroup.getParent();
                        oldParent.remove(accessGroup);
                        ContactNode2 parentGroup = presenceManager.userPrefs.sortMode == 0 ? oldParent : onlineGroup;
                        if (parentGroup == null) continue;
                        ContactNode parentContact = (ContactNode) parentGroup.getUserObject();
                        if (parentContact.getListType() == 1) {
                            parentGroup = presenceManager.findChildNode(parentNode, 6, parentContact.getDisplayName());
                            if (parentGroup == null) continue;
                        }
                        parentGroup.insert(accessGroup, insertionIndex(parentGroup, contact));
                        if (affectedGroups.contains(parentGroup)) continue;
                        affectedGroups.add(parentGroup);
                    }
                }
            }
            if (presenceManager.userPrefs.sortMode == 0) {
                for (ContactNode2 contactGroup : affectedGroups) {
                    treeModel.reload(contactGroup);
                }
            } else if (affectedGroups.size() > 0) {
                treeModel.reload(allGroup);
                treeModel.reload(onlineGroup);
                TreeNode[] path = onlineGroup.getPath();
                contactTree.expandPath(new TreePath(path));
            }
            presenceManager.notifyContactChanged(null);
            return;
        }
        int extraStatus = 0;
        int iconIndex = 0;
        int status = 0;
        if (cmd == 50 || cmd == 51 || cmd == 52) {
            String[] parts = StringUtils.split(payload, '\t');
            status = NumberUtils.parseInt(parts[0], 0);
            if (parts.length > 2) {
                extraStatus = NumberUtils.parseInt(parts[1], 0);
                iconIndex = NumberUtils.parseInt(parts[2], 0);
            } else {
                UVCLogger.log(UVCLogger.WARNING, "newIMPresenceMessage missing ClientVersion: " + mmi.getSrcUserIDCode());
            }
        } else if (ContactNode.isOnlineCode(cmd)) {
            status = cmd;
        }
        if (cmd == 50 && status == 58) {
            cmd = 58;
        }
        if (cmd == 50 || ContactNode.isOnlineCode(cmd)) {
            if (presenceManager.userPrefs.sortMode == 0) {
                nodeArr = presenceManager.findMatchingNodes(parentNode, srcUserId, null);
            } else {
                nodeArr = presenceManager.findMatchingNodes(allGroup, srcUserId, null);
                if (nodeArr == null) {
                    nodeArr = presenceManager.findMatchingNodes(onlineGroup, srcUserId, null);
                }
            }
            if (nodeArr != null) {
                this.updateNodes(parentNode, nodeArr, onlineGroup, null, status, extraStatus, iconIndex);
                if (cmd == 50) {
                    ContactNode contact = (ContactNode) nodeArr[0].getUserObject();
                    if (!this.hasRecentRequest(1, contact)) {
                        presenceManager.getStatusBar().notifyEvent(AlertType.USERONLINE, contact.computeHandleText(), contact, null, ownerFrame, null);
                        this.recordRequest(1, contact);
                    }
                }
            }
        } else if (cmd == 52) {
            presenceManager.updateStatusOf(srcUserId, status);
        } else if (cmd == 51 || cmd == 53 || cmd == 58) {
            if (cmd == 51) {
                presenceManager.stopTransfersFor(mmi.getSrcUserIDCode());
            }
            if (presenceManager.userPrefs.sortMode == 0) {
                nodeArr = presenceManager.findMatchingNodes(parentNode, srcUserId, null);
            } else {
                nodeArr = presenceManager.findMatchingNodes(onlineGroup, srcUserId, null);
                if (nodeArr == null) {
                    nodeArr = presenceManager.findMatchingNodes(allGroup, srcUserId, null);
                }
            }
            if (nodeArr != null) {
                this.updateNodes(parentNode, nodeArr, allGroup, null, 0, extraStatus, iconIndex);
            }
        } else if (cmd == 66) {
            nodeArr = null;
            if (pendingRequests != null) {
                nodeArr = presenceManager.findMatchingNodes(pendingRequests, srcUserId, null);
            }
            if (nodeArr != null) {
                pendingRequests.remove(nodeArr[0]);
                treeModel.reload(pendingRequests);
                if (pendingRequests.getChildCount() == 0) {
                    int[] indexes = new int[]{parentNode.getIndex(pendingRequests)};
                    parentNode.remove(pendingRequests);
                    treeModel.nodesWereRemoved(parentNode, indexes, new Object[]{pendingRequests});
                }
                UserDataCache.invalidate(this.localUser, this.localUser.getUserIDCode());
                contactTree.getIconCache(false).remove(Recipient.fromUserCode(srcUserId));
                contactTree.getIconCache(true).remove(Recipient.fromUserCode(srcUserId));
                presenceManager.connectToContact(parentNode, false, srcUserId, -1);
                this.application.fireEvent(100, srcUserId, null);
            }
        } else if (cmd == 67 && (nodeArr = presenceManager.findMatchingNodes(pendingRequests, srcUserId, null)) != null) {
            ContactNode contact = (ContactNode) nodeArr[0].getUserObject();
            contact.updateStatus(512, 2);
            treeModel.nodeChanged(nodeArr[0]);
        }
    }

    private void handleIncomingRequest(MessengerMessageInterface mmi, String payload) {
        LabeledValue value = new LabeledValue(mmi.getSrcUserIDCode(), mmi.getHandle(), payload);
        if (((BroadcastRecipientsPanel) presenceManager.getBroadcastController().getActivePanel()).isPrivateBroadcast()) {
            ContactRequestDialog rd = new ContactRequestDialog(ownerFrame, false, mmi.getHandle(), presenceManager, value);
            presenceManager.trackWindow(rd);
            rd.setVisible(true);
            presenceManager.getStatusBar().notifyEvent(AlertType.NEWMESSAGE, mmi.getHandle(), null, null, rd, null);
            application.getDesktopExtensions().flashWindow(null);
        } else {
            presenceManager.addTransfer(value);
        }
    }

    private void updateMediaCounts(ContactNode2[] contactNodes, int cmd, String payload) {
        int videoCount = 0;
        int audioCount = 0;
        if (cmd == 70 || cmd == 76) {
            // the counts follow the third line break of the payload
            int first = payload.indexOf(13);
            if (first == -1) {
                return;
            }
            int second = payload.indexOf(13, first + 1);
            if (second == -1) {
                return;
            }
            int third = payload.indexOf(13, second + 1);
            if (third == -1) {
                return;
            }
            int videoTab = payload.indexOf(9, third + 1);
            videoCount = NumberUtils.parseInt(payload.substring(third + 1, videoTab), 0);
            int lineEnd = payload.indexOf(13, third + 1);
            audioCount = NumberUtils.parseInt(payload.substring(videoTab + 1, lineEnd), 0);
            int typeTab = payload.indexOf(9, lineEnd + 1);
            if (typeTab != -1) {
                int reasonTab = payload.indexOf(9, typeTab + 1);
                int reason = 0;
                int type;
                if (reasonTab != -1) {
                    type = NumberUtils.parseInt(payload.substring(typeTab + 1, reasonTab), 0);
                    reason = NumberUtils.parseInt(payload.substring(reasonTab + 1, payload.indexOf(13, reasonTab + 1)), 0);
                } else {
                    type = NumberUtils.parseInt(payload.substring(typeTab + 1, payload.indexOf(13, typeTab + 1)), 0);
                }
                ContactNode contact = (ContactNode) contactNodes[0].getUserObject();
                if (type == 1 && !contact.hasMediaCounts() && presenceManager.findTransfer(contact.getUserId()) == null) {
                    ContactRequestDialog rd = new ContactRequestDialog(ownerFrame, false, presenceManager, (ContactNode) contactNodes[0].getUserObject(), reason == 2);
                    if (application.isBroadcastAllowed()) {
                        JPanel panel = new JPanel(new FlowLayout(3, 0, 5));
                        LabeledCheckBox myBroadcastCheck = new LabeledCheckBox(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Initiate_my_own_broadcast_as_well"));
                        myBroadcastCheck.setSelected(true);
                        panel.add(myBroadcastCheck);
                        rd.setCenterPanel(panel);
                    }
                    presenceManager.trackWindow(rd);
                    rd.setVisible(true);
                    presenceManager.getStatusBar().notifyEvent(AlertType.NEWMESSAGE, contact.computeHandleText(), null, null, rd, null);
                    application.getDesktopExtensions().flashWindow(null);
                }
            }
        }
        for (ContactNode2 contactNode : contactNodes) {
            ContactNode contact = (ContactNode) contactNode.getUserObject();
            contact.setVideoCount(videoCount);
            contact.setAudioCount(audioCount);
            treeModel.nodeChanged(contactNode);
            presenceManager.notifyContactChanged(contact);
        }
    }

    private void sendLabeledValues(int srcUserId) {
        Object[] values = presenceManager.getHistoryItems();
        StringBuilder buf = new StringBuilder("V1\r");
        buf.append(values.length).append('\r');
        for (Object entry : values) {
            LabeledValue value = (LabeledValue) entry;
            buf.append(value.value).append('\t').append(0).append('\t');
            buf.append(value.toString()).append('\r');
        }
        ChannelRequest request = new ChannelRequest("", presenceManager.userPrefs.myName, this.localUser.getUserIDCode(), srcUserId, 75);
        ChatContactList.sendMessageVia(
                request,
                buf.toString(),
                false,
                this.localUser.getSessionKey());
    }

    private void receiveLabeledValues(String payload) {
        int p = payload.indexOf(13);
        if (p == -1) {
            return;
        }
        int lineEnd = payload.indexOf(13, p + 1);
        if (lineEnd == -1) {
            return;
        }
        int len = NumberUtils.parseInt(payload.substring(p + 1, lineEnd), 0);
        if (len < 0) {
            return;
        }
        // every entry takes at least one terminated line of the remaining payload
        len = Math.min(len, payload.length() - lineEnd - 1);
        LabeledValue[] values = new LabeledValue[len];
        for (int i = 0; i < len; ++i) {
            int nextEnd = payload.indexOf(13, lineEnd + 1);
            if (nextEnd == -1) {
                break;
            }
            String line = payload.substring(lineEnd + 1, nextEnd);
            lineEnd = nextEnd;
            values[i] = AccessService.parseTransferEntry(line);
        }
        presenceManager.setTransferEntries(values);
    }

    @Override
    public void newChatlineMessage(MessengerMessageInterface mmi, String payload) {
        if (mmi.getCmd() == 10
                && mmi.getSrcUserIDCode() == 300060) {
            ChatLinePanel chatLine = presenceManager.findChatWindow((int) mmi.getAttachmentsSize());
            if (chatLine != null) {
                chatLine.getTransferManager().startSession(mmi.getChannelID(), this.localUser.getSessionKey());
            } else {
                UVCLogger.log(UVCLogger.WARNING, "Failed to find chatWindowWithPendingCreateSession: " + payload);
            }
        } else if (mmi.getCmd() == 17
                && mmi.getSrcUserIDCode() == 300060) {
            ChatLinePanel chatLine = presenceManager.findChatWindow((int) mmi.getAttachmentsSize());
            if (chatLine != null) {
                ChatOpenTask ct = new ChatOpenTask(this, chatLine, mmi, payload);
                application.getThreadPool().invokeInBackground(ct);
            } else {
                UVCLogger.log(UVCLogger.WARNING, "Failed to find chatWindowWithPendingCreateSession: " + payload);
            }
        } else if (mmi.getCmd() == 10
                || mmi.getCmd() == 17
                || mmi.getCmd() == 13) {
            application.getThreadPool().invokeInBackground(new ChannelMessageTask(this, payload, mmi));
        } else if ((mmi.getMessageFlags() & 4) > 0) {
            ChatLinePanel chatLine = this.presenceManager.findChatWindowByKey(mmi.getChannelUserID(), mmi.getChannelID(), null, null, null);
            if (chatLine == null) {
                ArrayList arrayList = this.pendingChats;
                synchronized (arrayList) {
                    for (Object pending : this.pendingChats) {
                        ChatOpenTask task = (ChatOpenTask) pending;
                        if (task.message.getChannelID() != mmi.getChannelID()) continue;
                        task.session.getTransferManager().queueReply(new ChatMessage(mmi, payload));
                        return;
                    }
                }
                this.deliverChatMessage(null, new ChatMessage(mmi, payload));
            } else {
                this.deliverChatMessage(chatLine, new ChatMessage(mmi, payload));
            }
        }
    }

    private void deliverChatMessage(ChatLinePanel chatLine, ChatMessage message) {
        String body = message.getText();
        MessengerMessageInterface mmi = message.getMessage();
        if (chatLine == null && body.length() > 0) {
            UVCLogger.log(UVCLogger.WARNING, "Failed to find chatline window for: " + body);
            chatLine = presenceManager.findChatWindowByKey(mmi.getSrcUserIDCode(), 0, null, null, null);
            if (chatLine == null) {
                ContactNode contact = presenceManager.findOrCreateContact(mmi.getSrcUserIDCode(), mmi.getHandle(), null, presenceManager.getServerConnection());
                chatLine = presenceManager.createChatWindow(this.localUser.getUserIDCode(), 0, null, contact, true);
            }
        }
        if (chatLine != null) {
            chatLine.getTransferManager().handleReply(message);
        }
    }

    @Override
    public void reconnectNotify() {
    }

    public void updateContactStatus(ImClientBase account, ContactNode contact, int status, boolean offlineNotify) {
        DefaultMutableTreeNode parentNodes = (DefaultMutableTreeNode) this.treeModel.getRoot();
        Enumeration enumeration = parentNodes.children();
        while (enumeration.hasMoreElements()) {
            ContactNode2 profileNode = (ContactNode2) enumeration.nextElement();
            ContactNode profile = (ContactNode) profileNode.getUserObject();
            if (profile.getAccount() != account || !profile.getDisplayName().equalsIgnoreCase(account.getAccountId())) continue;
            if (profileNode.getChildCount() == 0) {
                return;
            }
            ContactNode2 onlineGroup = this.presenceManager.findChildNode(profileNode, 0, null);
            ContactNode2 allGroup = this.presenceManager.findChildNode(profileNode, 1, null);
            ContactNode2[] nodeArr = null;
            boolean visible = false;
            int activeStatus = status;
            if (status == 50 || ContactNode.isOnlineCode(status)) {
                if (this.presenceManager.userPrefs.sortMode == 0) {
                    nodeArr = this.presenceManager.findMatchingNodes(profileNode, 0, contact.getDisplayName());
                } else {
                    nodeArr = this.presenceManager.findMatchingNodes(onlineGroup, 0, contact.getDisplayName());
                    if (nodeArr == null) {
                        nodeArr = this.presenceManager.findMatchingNodes(allGroup, 0, contact.getDisplayName());
                    }
                }
                if (nodeArr != null) {
                    for (ContactNode2 element : nodeArr) {
                        if (((ContactNode) element.getUserObject()).getListType() != 1) continue;
                        visible = true;
                    }
                    updateNodes(profileNode, nodeArr, onlineGroup, contact.getHandle(), status, 0, 0);
                }
            }
            if (status == 58) {
                activeStatus = 51;
            }
            if (activeStatus == 51 || activeStatus == 58) {
                nodeArr = this.presenceManager.userPrefs.sortMode == 0 ? this.presenceManager.findMatchingNodes(profileNode, 0, contact.getDisplayName()) : this.presenceManager.findMatchingNodes(onlineGroup, 0, contact.getDisplayName());
                if (nodeArr != null) {
                    this.updateNodes(profileNode, nodeArr, allGroup, null, 0, 0, 0);
                }
            }
            if (!visible || offlineNotify) break;
            ContactNode alertContact = contact;
            if (nodeArr != null) {
                alertContact = (ContactNode) nodeArr[0].getUserObject();
            }
            this.presenceManager.getStatusBar().notifyEvent(AlertType.USERONLINE, alertContact.computeHandleText(), alertContact, null, this.ownerFrame, null);
            break;
        }
    }

    public void loadContactList(ImClientBase account, ContactNode[] contacts, ContactNode[] lockedOffContacts, Object[] accessPerspectives, ContactNode[] pendingRequests) {
        boolean sortEnabled = false;
        ContactNode2 parentNodes = (ContactNode2) this.treeModel.getRoot();
        Enumeration enumeration = parentNodes.children();
        ContactNode profile;
        ContactNode2 profileNode;
        while (true) {
            if (!enumeration.hasMoreElements()) {
                if (lockedOffContacts == null) {
                    return;
                }
                profile = new ContactNode(0, account.getDisplayName(), account.getAccountId(), "", account.getConnectionFlags(), account);
                profileNode = new ContactNode2(profile, AccessService.grayColor);
                parentNodes.add(profileNode);
                break;
            }
            profileNode = (ContactNode2) enumeration.nextElement();
            profile = (ContactNode) profileNode.getUserObject();
            if (profile.getAccount() == account && profile.getDisplayName().equalsIgnoreCase(account.getAccountId())) {
                profileNode.removeAllChildren();
                sortEnabled = true;
                break;
            }
        }
        if (lockedOffContacts == null) {
            profileNode.setColor(Color.red);
            profile.updateStatus(51, -1);
            this.treeModel.reload(profileNode);
            return;
        }
        profileNode.setColor(AccessService.grayColor);
        profile.setHandle(account.getDisplayName());
        profile.updateStatus(account.getConnectionFlags(), -1);
        if (this.presenceManager.userPrefs.sortMode == 0) {
            for (ContactNode contact : contacts) {
                profileNode.add(new ContactNode2(contact, AccessService.headerColor));
            }
            new ContactNode(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Contacts_with_access_to_me"), 3, account);
            ContactNode2 allGroup2 = null;
            for (int i = 0; i < lockedOffContacts.length; ++i) {
                String accessName = accessPerspectives[i].toString();
                ContactNode2 parentGroup = this.presenceManager.findChildNode(profileNode, 6, accessName);
                if (parentGroup == null) continue;
                parentGroup.insert(new ContactNode2(lockedOffContacts[i], null), this.insertionIndex(parentGroup, lockedOffContacts[i]));
            }
            if (allGroup2 != null) {
                for (ContactNode pendingRequest : pendingRequests) {
                    allGroup2.add(new ContactNode2(pendingRequest, null));
                }
            }
        } else {
            ContactNode onlineGroup = new ContactNode(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Online"), 0, account);
            ContactNode2 onlineGroup2 = new ContactNode2(onlineGroup, null);
            ContactNode offlineGroup = new ContactNode(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Offline"), 1, account);
            ContactNode2 offlineGroup2 = new ContactNode2(offlineGroup, null);
            new ContactNode(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Contacts_with_access_to_me"), 3, account);
            ContactNode2 node = null;
            profileNode.add(onlineGroup2);
            profileNode.add(offlineGroup2);
            ContactNode lastContact = null;
            for (ContactNode contact : lockedOffContacts) {
                if (contact == lastContact) continue;
                lastContact = contact;
                ContactNode2 online = new ContactNode2(contact, null);
                if (contact.getListType() == 1) {
                    offlineGroup2.insert(online, this.insertionIndex(offlineGroup2, contact));
                    continue;
                }
                onlineGroup2.insert(online, this.insertionIndex(onlineGroup2, contact));
            }
            if (node != null) {
                for (ContactNode pendingRequest : pendingRequests) {
                    node.add(new ContactNode2(pendingRequest, null));
                }
            }
        }
        if (sortEnabled) {
            this.treeModel.reload(profileNode);
        } else {
            int[] indexes = new int[1];
            indexes[0] = parentNodes.getIndex(profileNode);
            this.treeModel.nodesWereInserted(parentNodes, indexes);
        }
        this.presenceManager.expandAccountNode(profileNode);
    }

    public void scheduleStatusUpdate(ImClientBase account, int extraStatus, ContactRecord contact) {
        SwingUtilities.invokeLater(new ChatEventTask(this, account, contact, extraStatus));
    }

    public void handleChatEvent(ImClientBase account, int messageType, String message, String displayName, String handle, String nodeData, MutableAttributeSet style) {
        int i = messageType;
        Runnable task = () -> {

            switch (i) {
                case 10: {
                    ContactNode contact;
                    ChatLinePanel chatLine = this.presenceManager.findChatWindowByKey(0, 0, displayName, account, message);
                    if (chatLine == null) {
                        contact = this.presenceManager.findOrCreateContact(0, handle, displayName, account);
                        chatLine = this.presenceManager.createChatWindow(this.localUser.getUserIDCode(), 0, this.localUser.getSessionKey(), contact, true);
                        if (message != null) {
                            chatLine.sendNotice(account, message);
                            account.setActiveConversation(message);
                        } else {
                            chatLine.setGroupChat(true);
                        }
                    } else if (!chatLine.canSend(account) && message != null) {
                        chatLine.sendNotice(account, message);
                        account.setActiveConversation(message);
                    }
                    chatLine.handleMessageEvent(account, messageType, message, displayName, handle, nodeData, style);
                    break;
                }
                case 12:
                case 11: {
                    ChatLinePanel chatLine = this.presenceManager.findChatWindowByKey(0, 0, displayName, account, message);
                    if (chatLine == null) break;
                    chatLine.handleMessageEvent(account, messageType, message, displayName, handle, nodeData, style);
                    break;
                }
                case 1: {
                    ChatLinePanel chatLine = this.presenceManager.findChatWindowByKey(0, 0, displayName, account, message);
                    if (chatLine == null) break;
                    chatLine.handleMessageEvent(account, messageType, message, displayName, handle, nodeData, style);
                    break;
                }
                case 5: {
                    ChatLinePanel chatLine = this.presenceManager.findChatWindowByKey(0, 0, displayName, account, message);
                    if (chatLine == null) break;
                    chatLine.handleMessageEvent(account, messageType, message, displayName, handle, nodeData, style);
                    break;
                }
                case 13: {
                    ChatLinePanel chatLine = this.presenceManager.findChatWindowByKey(0, 0, null, account, message);
                    if (chatLine == null) break;
                    chatLine.handleMessageEvent(account, messageType, message, displayName, handle, nodeData, style);
                    break;
                }
                case 4: {
                    ChatLinePanel chatLine = this.presenceManager.findChatWindowByKey(0, 0, displayName, account, message);
                    if (chatLine == null) break;
                    if (!chatLine.canSend(account)) {
                        chatLine.sendNotice(account, message);
                    }
                    chatLine.handleMessageEvent(account, messageType, message, displayName, handle, nodeData, style);
                    break;
                }
                case 2: 
                case 3: {
                    ChatLinePanel chatLine = this.presenceManager.findChatWindowByKey(0, 0, displayName, account, message);
                    if (chatLine == null) break;
                    chatLine.handleMessageEvent(account, messageType, message, displayName, handle, nodeData, style);
                    chatLine.removeTarget(account, message);
                }
            }
        };
        SwingUtilities.invokeLater(task);
    }

    public void onAction(String str, int action) {
    }

    void updateMailNotice(int profileType, String profileDisplayName, int mailCount, MailCategory category) {
        ContactNode2 nodeGroup = presenceManager.findCategoryNode(profileType, profileDisplayName);
        if (nodeGroup == null) {
            return;
        }
        String text = "";
        if (mailIcon == null) {
            mailIcon = new ImageIcon(this.getClass().getResource("/Icons/MailEnvelope16.gif"));
        }
        switch (category) {
            case UVCMAIL:
            case MSNMAIL:
                text = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "You_have") + ' ' + Integer.toString(mailCount) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Unread_Message(s)");
                break;
            case PENDINGREQUESTS:
                text = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "You_have") + ' ' + Integer.toString(mailCount) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Pending_Request(s)");
                break;
            case CHATOFFLINEMESSAGES:
                text = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "You_have") + ' ' + Integer.toString(mailCount) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Unread_Chat(s)");
                break;
            default:
                return;
        }
        HtmlTreeLabel htmlNodeUserObject = new HtmlTreeLabel(profileType, text, null, category);
        int i = 0;
        DefaultMutableTreeNode htmlNode = null;
        while (i < nodeGroup.getChildCount() && i < 3) {
            htmlNode = (DefaultMutableTreeNode) nodeGroup.getChildAt(i);
            if (!(htmlNode.getUserObject() instanceof ContactNode)) {
                if (htmlNode.getUserObject() instanceof HtmlTreeLabel && htmlNodeUserObject.profile == ((HtmlTreeLabel) htmlNode.getUserObject()).profile) break;
                ++i;
                continue;
            }
            break;
        }
        if (htmlNode != null && htmlNode.getUserObject() instanceof HtmlTreeLabel) {
            int[] indexes;
            Object[] children;
            if (mailCount == 0) {
                indexes = new int[1];
                children = new Object[1];
                indexes[0] = i;
                children[0] = htmlNode;
                nodeGroup.remove(htmlNode);
                treeModel.nodesWereRemoved(nodeGroup, indexes, children);
            } else {
                htmlNode.setUserObject(htmlNodeUserObject);
                treeModel.nodeChanged(htmlNode);
            }
        } else if (mailCount > 0) {
            IconTreeNode newHtmlTreeNode = new IconTreeNode(htmlNodeUserObject, mailIcon, null, ContactNode.regularFont);
            nodeGroup.insert(newHtmlTreeNode, i);
            int[] indexes = new int[1];
            indexes[0] = nodeGroup.getIndex(newHtmlTreeNode);
            treeModel.nodesWereInserted(nodeGroup, indexes);
        }
    }

    @Override
    public void onWorkingOfflineOnline(boolean isWorkingOffline) {
    }
}
