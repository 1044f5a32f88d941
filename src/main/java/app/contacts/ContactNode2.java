/*
 * Tree node that holds a ContactItem as its user object and gives a tree cell renderer its icon,
 * font, color and label. Every accessor casts the user object to ContactItem, so the node must
 * never hold anything else. The label adds a localized status suffix for offline contacts of list
 * type 5, chosen by the node's stored color.
 */
package app.contacts;

import app.contacts2.ChatContactList;

import com.uvc.data.UserAvailabilityData;
import com.uvc.utils.LocaleUtils;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public final class ContactNode2 extends DefaultMutableTreeNode implements com.uvc.gui.tree.TreeCellData {

    /**
     * Shared by all nodes and null at first; getIcon dereferences it for default-icon chat-list
     * contacts, so it must be assigned before those nodes are painted.
     */
    static ContactTree iconProvider = null;

    private Color color;

	public ContactNode2(ContactNode item, Color color) {
		super (item);
		setColor(color);
	}

    public Icon getIcon() {
        ContactNode item = (ContactNode)this.getUserObject();
        return item.useDefaultIcons && item.getAccount() instanceof ChatContactList ? iconProvider.getNodeIcon(this, true) : item.getIcon();
    }

    public Font getFont() {
        ContactNode item = (ContactNode)this.getUserObject();
        Font f = null;
        // List type 0 gets the regular font only when not blocked, 5 italic, 6 bold; every other
        // case returns null.
        switch(item.getListType()) {
        case 0:
            if (!item.isBlocked()) {
                f = ContactNode.regularFont;
            }
            break;
        case 5:
            f = ContactNode.italicFont;
            break;
        case 6:
            f = ContactNode.boldFont;
        }

        return f;
    }

    void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        ContactNode item = (ContactNode)this.getUserObject();
        // Selection overrides the stored color, so a selected contact is always painted red.
        return item.selected ? Color.RED : this.color;
    }

    @Override
    public String toString() {
        ContactNode item = (ContactNode)this.getUserObject();
        String val = item.toString();
        if (item.getListType() == 5 && item.getOnlineStatus() == UserAvailabilityData.OnlineStatus.USEROFFLINE) {
            // The stored color, not getColor's selected override, picks the suffix: red gives
            // "(Disconnected)", any other color "(Connecting)".
            if (this.color == Color.red) {
                val = val + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "(Disconnected)");
            } else {
                val = val + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "(Connecting)");
            }
        }

        return val;
    }

    public Icon getDisplayIcon() {
        return this.getIcon();
    }

    @Override
    public String getTreeCellText(JTree jt, boolean expanded) {
        return this.toString();
    }

}
