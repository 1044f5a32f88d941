package app.messenger.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class FolderTreeBuilder
{
    public static void buildTree(int userCode, GroupFolderData[] folderData, com.uvc.ui.tree.IconTreeNode rootNode, com.uvc.mail.MessageContent[] imapContent, ImageIcon imapIcon)
    {
        ArrayList<com.uvc.ui.tree.IconTreeNode> folderNodes = new ArrayList<com.uvc.ui.tree.IconTreeNode>();
        ArrayList<com.uvc.ui.tree.IconTreeNode> childNodes = new ArrayList<com.uvc.ui.tree.IconTreeNode>();
        HashMap<String, com.uvc.ui.tree.IconTreeNode> imapFolders = new HashMap<String, com.uvc.ui.tree.IconTreeNode>(10);
        ArrayList<com.uvc.ui.tree.IconTreeNode> imapRootNodes = new ArrayList<com.uvc.ui.tree.IconTreeNode>();

        // To sort folders + create hash of imapFolders
        com.uvc.ui.tree.IconTreeNode imapInbox = null;
        for (GroupFolderData entry : folderData)
        {
            if (entry.getUserCode() == userCode)
            {
                com.uvc.ui.tree.IconTreeNode treeNode = new com.uvc.gui.tree.FolderTreeNode(entry, entry.getIcon(), null, null);
                folderNodes.add(treeNode);

                // Check if folder is at root of tree
                if (entry.getParentCode() == 0)
                {


                    // Check if folder is a imap folder
                    if (entry.isIMAPFolder())
                    {
                        com.uvc.ui.tree.IconTreeNode imapFolderNode = imapFolders.get(entry.getUserCode() + "-" + entry.getURL());

                        if (imapFolderNode == null)
                        {
                            imapFolderNode = new com.uvc.gui.tree.FolderTreeNode(entry.getURL(), imapIcon, null, null);
                            imapFolders.put(entry.getUserCode() + "-" + entry.getURL(), imapFolderNode);

                            // Add imap folders to a list. TO add them to tree later
                            imapRootNodes.add(imapFolderNode);

                            // Check if imap folder is a inbox folder. Inbox folder should be added to root node
                            if (imapInbox == null)
                                for (com.uvc.mail.MessageContent imapFolder : imapContent)
                                    if (imapFolder.getUrl().equalsIgnoreCase(entry.getURL()))
                                    {
                                        if (imapFolder.isInbox())
                                            imapInbox = imapFolderNode;
                                        break;
                                    }
                        }
                        imapFolderNode.add(treeNode);
                    }
                    else
                    {

                        // Add non-imap root folders directly into the root.
                        rootNode.add(treeNode);
                    }
                }
                else
                {
                    childNodes.add(treeNode);
                }
            }
        }

        // Check if parent folder exists for sub folder and place within parent folder

        for (com.uvc.ui.tree.IconTreeNode node : childNodes)
            attachToParent(node, folderNodes, rootNode);

        // If Inbox exists within the imap list, then place it at the root
        if (imapInbox != null)
            rootNode.add(imapInbox);

        // Place any other imap folders onto the root node
        for (com.uvc.ui.tree.IconTreeNode node : imapRootNodes)
        {
            if (node != imapInbox)
                rootNode.add(node);
        }

        // Sort the tree
        com.uvc.ui.tree.IconTreeNode.sortTree(rootNode);
    }

    private static void attachToParent(com.uvc.ui.tree.IconTreeNode childNode, ArrayList<com.uvc.ui.tree.IconTreeNode> allNodes, com.uvc.ui.tree.IconTreeNode rootNode)
    {
        GroupFolderData foldData = (GroupFolderData) childNode.getUserObject();
        for (com.uvc.ui.tree.IconTreeNode eachNode : allNodes)
        {
            GroupFolderData fData = (GroupFolderData) eachNode.getUserObject();
            if (fData.getUserCode() != foldData.getUserCode())
                continue;

            if (foldData.getParentCode() < 10)
            {
                if (fData.getFolderCode() != 0)
                    continue;

                boolean match = false;
                // match ID codes to the "predefined" folder types
                if (foldData.getParentCode() == 1 && fData.getType() == 0)
                    match = true;
                else if (foldData.getParentCode() == 2 && fData.getType() == 2)
                    match = true;
                else if (foldData.getParentCode() == 3 && fData.getType() == 3)
                    match = true;
                else if (foldData.getParentCode() == 4 && fData.getType() == 5)
                    match = true;
                if (match)
                {
                    eachNode.add(childNode);
                    return;
                }
            }
            else
            {
                // not a pre-defined folder - check if we match the parent code to an Folder ID
                if (fData.getFolderCode() != foldData.getParentCode())
                    continue;
                if (!eachNode.isNodeAncestor(childNode))
                {
                    try
                    {
                        eachNode.add(childNode);
                    }
                    catch (Throwable t)
                    {
                        UVCLogger.logError(t, "applyFolderToTree failed for: " + foldData.toString(), true);
                    }
                    return;
                }
                else
                {
                    UVCLogger.log(UVCLogger.WARNING, "applyFolderToTree cirular dependancy for: " + foldData.toString() + " and " + fData.toString());
                    if (childNode == eachNode)
                        break;
                    return;
                }
            }
        }
        rootNode.add(childNode);
    }
}
