package app.messenger.ui;

import a.AutoScrollPane;
import a.MessageFilter;
import a.SearchCardPanel;
import a.UserPreferences;
import a.c.MessageViewHost;
import com.uvc.AppContext;
import com.uvc.b.MessageContent;
import com.uvc.data.UserInfoData;
import com.uvc.h.AppFrame;
import com.uvc.h.BorderedScrollPane;
import com.uvc.h.ButtonStripWrapper;
import com.uvc.h.LabelStyle;
import com.uvc.h.PrintableEditor;
import com.uvc.h.SearchPanel;
import com.uvc.h.SplitPanel;
import com.uvc.h.ToolbarAction;
import com.uvc.h.WarningLabel;
import com.uvc.h.f.ActionButton;
import com.uvc.h.f.ButtonStyle;
import com.uvc.h.f.Mailbox;
import com.uvc.h.f.SearchField;
import com.uvc.h.f.VerticalPanel;
import com.uvc.h.m.FolderTreeNode;
import com.uvc.h.n.FramePosition;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.PreferenceProperties;
import g.b.ClientSession;
import app.messenger.SendRecvSummaryPanel;
import app.messenger.VacationResponderPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeModel;

public final class MailboxController extends AbstractPanelPluggableModule implements MessageViewHost, ModuleItemHandlerInterface, ActionListener, KeyListener, ListSelectionListener {
    ArrayList folderNodes;
    private FolderTreeNode activeMessage;
    private MessageContent[] attachmentsCopy;
    private ListEntry[] listEntries = new ListEntry[0];
    MessageFilter[] flaggedSearches = new MessageFilter[0];
    MessageFilter[] savedSearches = new MessageFilter[0];
    MessageBodyRenderer contentController;
    MessageTableModel2 messageModel;
    UserPreferences userSettings;
    ClientSession session;
    UserInfoData currentUser;
    AppContext appContext;
    MessageActionComponents searchPanel;
    ScreenRefresher screenRefresher;
    FramePosition newMessageFramePos = new FramePosition("NewMessageFramePos", false);
    FolderNode currentFolder;
    public FolderNode inboxFolder;
    public FolderNode rootFolder;
    public FolderNode archiveView;
    private final ArrayMap messageCache = new ArrayMap();
    MessageListTable messageTable;
    PreferenceProperties preferences;
    private FolderTree folderTree;
    CategoryList folderCacheManager;
    FolderButtonPanel folderListener;
    int loadCount = 0;
    private AppFrame dialog;
    private Mailbox mailbox;
    private boolean busy = false;
    private JLabel activeFilterLabel;

    private void selectNode(FolderNode node, int sortOrder, boolean resetSearch) {
        if (resetSearch) {
            this.folderCacheManager.reset();
            if (this.loadCount > 1) {
                this.loadCount = 1;
                this.searchPanel.updateFilterSelection();
            }
        }
        if (this.currentFolder != node) {
            node.setSortOrder(sortOrder);
            if (node.getData().getUserCode() == this.currentUser.getUserCode()) {
                this.folderTree.selectNode(node);
            } else {
                UserInfoData user = this.getUserInfoByCode(node.getData().getUserCode());
                if (user == null) {
                    return;
                }
                this.preferences.setValue(null, "MessageFolderLastSelectedNode-" + node.getData().getUserCode(), node.getData().getType() + "_" + node.getData().getFolderCode());
                if (node.getData().getUserCode() == this.session.getUserIDCode()) {
                    this.activeMessage = node;
                }
                this.screenRefresher.selectUser(user, false);
            }
        }
    }

    public void reselectCurrent() {
        if (this.rootFolder == null || this.rootFolder.getRootCount() == 0) {
            return;
        }
        MessageData data = this.findOldestNewMessage(this.rootFolder);
        int rowIndex = -1;
        if (data != null) {
            rowIndex = this.indexOfMessage(data);
        }
        if (rowIndex != -1 && this.currentFolder == this.rootFolder) {
            // We are already in this folder so nothing else to do
            this.scrollToRow(rowIndex);
            return;
        }
        this.selectNode(this.rootFolder, data == null ? -1 : data.getDBCode(), true);
    }

    public void selectFirstPending() {
        if (this.currentFolder != this.archiveView) {
            this.selectNode(this.archiveView, -1, true);
        }
    }

    public void focusAndSelect() {
        this.messageTable.requestFocus();
        MessageData data = this.findEarliestPendingRequest(this.rootFolder);
        int rowIndex = -1;
        if (data != null) {
            rowIndex = this.indexOfMessage(data);
        }
        if (rowIndex != -1 && this.currentFolder == this.rootFolder) {
            // We are already in this folder so nothing else to do
            this.scrollToRow(rowIndex);
            return;
        }
        this.selectNode(this.rootFolder, data == null ? -1 : data.getDBCode(), true);
    }

    public MessageData findMessage(int type, int ownerID, int messageID) {
        if (messageID == 0 || this.folderNodes == null) {
            return null;
        }
        for (FolderNode node : (ArrayList<FolderNode>) this.folderNodes) {
            MessageData md;
            ArrayList<MessageData> entries = node.getItems();
            // A type of -1 matches folders of any type
            if (entries == null || node.getData().getUserCode() != ownerID || node.getData().getType() != type && type != -1) {
                continue;
            }
            synchronized (node) {
                for (MessageData messageData : entries) {
                    md = messageData;
                    if (md.getDBCode() != messageID) {
                        continue;
                    }
                    return md;
                }
                continue;
            }
        }
        return null;
    }

    private void scrollToRow(int rowIndex) {
        if (rowIndex >= this.messageModel.getRowCount() || rowIndex < 0) {
            return;
        }
        this.messageTable.setRowSelectionInterval(rowIndex, rowIndex);
        Rectangle cellRect = this.messageTable.getCellRect(rowIndex, 0, false);
        if (cellRect != null) {
            this.messageTable.scrollRectToVisible(cellRect);
        }
    }

    final void refreshNode(FolderNode node) {
        ((DefaultTreeModel)this.folderTree.getModel()).nodeChanged(node);
        this.updateUnreadCounts(node, true);
        this.folderListener.setUnreadCount(node, node.getUnreadCount());
    }

    @Override
    public void updateUI() {
        super.updateUI();
        if (this.searchPanel != null) {
            this.searchPanel.updateComponentTrees();
        }
        if (this.dialog != null) {
            this.dialog.refreshLayout();
        } else if (SendRecvSummaryPanel.getInstance() != null) {
            SendRecvSummaryPanel.getInstance().updateUI();
        }
        if (this.newMessageFramePos != null) {
            this.newMessageFramePos.reset();
        }
        if (this.userSettings != null) {
            this.applyFont(this.userSettings.fontSize);
        }
        if (this.currentFolder != null) {
            this.updateUnreadCounts(this.currentFolder, true);
        }
    }

    @Override
    public void applyComponentOrientation(ComponentOrientation o) {
        super.applyComponentOrientation(o);
        if (this.searchPanel != null) {
            this.searchPanel.applyOrientation(o);
        }
        this.newMessageFramePos.applyOrientation(o);
    }

    JPanel mainPanel;
    private JPanel searchHolder;
    private JButton embeddedImagesButton;
    private JButton approveButton;
    private JLabel attachmentsLabel;
    private JPanel attachmentsContainer;
    private JLabel bccLabel;
    private JScrollPane attachmentScroll;
    private JPanel attachmentsScroll;
    private JLabel blockedImagesLabel;
    private JButton categoryButton;
    private JPanel categoryPanel;
    private JScrollPane lowerFolderScroll;
    private JLabel ccLabel;
    private JScrollPane ccScroll;
    private JButton categoryLabelButton;
    private JScrollPane categoryScroll;
    JPanel approvalPanel;
    private JButton declineButton;
    private JLabel contactsLabel;
    private JSplitPane mainSplit;
    private JLabel sendLaterLabel;
    private JPanel priorityPanel;
    private JLabel fromLabel;
    private JScrollPane fromScroll;
    private JPanel folderPanel2;
    JPanel rightPanel;
    private JButton deleteButton;
    private JPanel bodyPanel4;
    private JSplitPane listSplit;
    private JPanel bodyPanel2;
    private JLabel bodyLabel;
    JPanel headerStack;
    private JPanel borderPanel;
    private JPanel headerBox;
    private JLabel statusLabel;
    JPanel messagePanel;
    JPanel containerPanel;
    private JPanel leftPanel;
    private JPanel folderPanel;
    JScrollPane treeScroll;
    private JPanel buttonPanel3;
    private JPanel expandedPanel;
    private JPanel tablePanel;
    private JPanel headerPanel;
    private JPanel buttonPanel;
    private JLabel emptyLabel;
    private JLabel priorityLabel;
    private JPanel attachmentPanel;
    private JLabel receiptLabel;
    private JPanel infoPanel;
    private JPanel bodyPanel;
    JPanel spacerPanel;
    private JPanel searchCards;
    private JPanel containerPanel2;
    private JSeparator separatorTop;
    private JSeparator bottomSeparator;
    private JButton blockImagesButton;
    private JButton contactButton;
    private JTextField searchField;
    JScrollPane messageListScroll;
    JTextPane bodyPane;
    private JScrollPane bodyScroll;
    private JPanel buttonGroupPanel;
    private JLabel toLabel;
    private JScrollPane toScroll;
    private JSplitPane contentSplit;
    private JScrollPane folderScroll;
    JPanel vacationPanel;
    private JPanel bodyPanel3;

    private void buildLayout() {
        this.buttonPanel3 = new JPanel();
        this.bodyPanel2 = new JPanel();
        this.contentSplit = new FolderPanelLayout(this);
        this.folderPanel2 = new SearchPanel();
        this.expandedPanel = new SearchPanel();
        this.mainSplit = new SplitPanel(false, false);
        this.folderScroll = new BorderedScrollPane();
        this.lowerFolderScroll = new BorderedScrollPane();
        this.folderPanel = new SearchPanel();
        this.treeScroll = SwingPluggableExtensions.createScrollPane();
        this.bodyPanel = new JPanel();
        this.headerBox = new SearchPanel();
        this.containerPanel2 = new SearchCardPanel();
        this.searchCards = new SearchPanel(true);
        this.searchHolder = new SearchPanel(true);
        this.mainPanel = new ButtonStripWrapper(false, 0);
        this.activeFilterLabel = new WarningLabel();
        this.listSplit = new ResizableSplitPane(this);
        this.rightPanel = new SearchPanel(false);
        this.messageListScroll = new MessageTableScrollPane(this);
        this.spacerPanel = new SearchPanel(false);
        this.messagePanel = new SearchPanel(true);
        this.leftPanel = new SearchPanel(false);
        this.headerStack = new VerticalPanel(0);
        this.tablePanel = new SearchPanel();
        this.fromLabel = new WarningLabel(LabelStyle.SECONDARY);
        this.searchField = new SearchField();
        this.emptyLabel = new JLabel();
        this.fromScroll = new ChipDropTarget(true, false, this.appContext);
        this.toScroll = new ChipDropTarget(true, false, this.appContext);
        this.ccScroll = new ChipDropTarget(true, false, this.appContext);
        this.attachmentScroll = new ChipDropTarget(true, false, this.appContext);
        this.toLabel = new WarningLabel(LabelStyle.SECONDARY);
        this.ccLabel = new WarningLabel(LabelStyle.SECONDARY);
        this.bccLabel = new WarningLabel(LabelStyle.SECONDARY);
        this.buttonGroupPanel = new SearchPanel();
        this.headerPanel = new SearchPanel();
        this.categoryPanel = new SearchPanel();
        this.categoryButton = new ActionButton();
        this.approvalPanel = new SearchPanel();
        this.categoryLabelButton = new ActionButton();
        this.categoryScroll = new AutoScrollPane(false);
        this.priorityPanel = new ButtonStripWrapper(true, 0);
        this.sendLaterLabel = new JLabel();
        this.attachmentPanel = new ButtonStripWrapper(true, 0);
        this.priorityLabel = new WarningLabel();
        this.infoPanel = new ButtonStripWrapper(true, 0);
        this.receiptLabel = new WarningLabel();
        this.buttonPanel = new SearchPanel(false);
        this.approveButton = new ToolbarAction();
        this.declineButton = new ToolbarAction();
        this.bodyPanel3 = new ButtonStripWrapper(true, 0);
        this.blockedImagesLabel = new WarningLabel();
        this.attachmentsScroll = new SearchPanel();
        this.blockImagesButton = new ActionButton(ButtonStyle.FLAT, 32);
        this.embeddedImagesButton = new ActionButton(ButtonStyle.FLAT, 32);
        this.bodyPanel4 = new ButtonStripWrapper(true, 0);
        this.deleteButton = new ActionButton(ButtonStyle.FLAT, 32);
        this.attachmentsContainer = new SearchPanel();
        this.attachmentsLabel = new WarningLabel(LabelStyle.SECONDARY);
        this.contactButton = new ActionButton(ButtonStyle.FLAT, 32);
        this.borderPanel = new SearchPanel();
        this.bodyScroll = new BorderedScrollPane();
        this.bodyPane = new PrintableEditor();
        this.containerPanel = new SearchPanel(true);
        this.statusLabel = new WarningLabel(LabelStyle.CAPTION);
        this.separatorTop = new JSeparator();
        this.contactsLabel = new WarningLabel(LabelStyle.CAPTION);
        this.bottomSeparator = new JSeparator();
        this.bodyLabel = new WarningLabel(LabelStyle.CAPTION);
        this.vacationPanel = new VacationResponderPanel(this.appContext, this);
        this.setMinimumSize(new Dimension(80, 50));
        this.setLayout(new BorderLayout());
        this.buttonPanel3.setLayout(new BorderLayout());
        this.bodyPanel2.setLayout(new BorderLayout());
        this.contentSplit.setDividerLocation(200);
        this.contentSplit.setContinuousLayout(true);
        this.folderPanel2.setLayout(new CardLayout());
        this.expandedPanel.setLayout(new BorderLayout());
        this.mainSplit.setDividerLocation(450);
        this.mainSplit.setOrientation(0);
        this.mainSplit.setResizeWeight(1.0);
        this.mainSplit.setContinuousLayout(true);
        this.folderScroll.setHorizontalScrollBarPolicy(31);
        this.folderScroll.setMinimumSize(new Dimension(20, 80));
        this.folderScroll.setPreferredSize(new Dimension(100, 100));
        this.mainSplit.setTopComponent(this.folderScroll);
        this.lowerFolderScroll.setHorizontalScrollBarPolicy(31);
        this.lowerFolderScroll.setMinimumSize(new Dimension(10, 80));
        this.lowerFolderScroll.setPreferredSize(new Dimension(100, 100));
        this.mainSplit.setBottomComponent(this.lowerFolderScroll);
        this.expandedPanel.add(this.mainSplit, "Center");
        this.folderPanel2.add(this.expandedPanel, "expandedPanel");
        this.folderPanel.setLayout(new BorderLayout(0, 2));
        this.treeScroll.setHorizontalScrollBarPolicy(31);
        this.folderPanel.add(this.treeScroll, "Center");
        this.folderPanel2.add(this.folderPanel, "collapsedPanel");
        this.contentSplit.setLeftComponent(this.folderPanel2);
        this.bodyPanel.setPreferredSize(new Dimension(100, 75));
        this.bodyPanel.setLayout(new BorderLayout());
        this.headerBox.setLayout(new BoxLayout(this.headerBox, 1));
        this.containerPanel2.setLayout(new BorderLayout());
        this.searchCards.setLayout(new CardLayout());
        this.searchHolder.setBorder(BorderFactory.createEmptyBorder(8, 6, 1, 6));
        this.searchHolder.setLayout(new BorderLayout());
        this.searchCards.add(this.searchHolder, "AdvancedSearchCard");
        this.containerPanel2.add(this.searchCards, "Center");
        this.headerBox.add(this.containerPanel2);
        this.mainPanel.setLayout(new FlowLayout(3));
        this.mainPanel.add(this.activeFilterLabel);
        this.headerBox.add(this.mainPanel);
        this.bodyPanel.add(this.headerBox, "North");
        this.listSplit.setResizeWeight(0.5);
        this.listSplit.setContinuousLayout(true);
        this.rightPanel.setLayout(new BorderLayout());
        this.messageListScroll.setVerticalScrollBarPolicy(22);
        this.messageListScroll.setMinimumSize(new Dimension(50, 80));
        this.rightPanel.add(this.messageListScroll, "Center");
        this.listSplit.setTopComponent(this.rightPanel);
        this.spacerPanel.setLayout(new BorderLayout());
        this.messagePanel.setBackground(Color.white);
        this.messagePanel.setMinimumSize(new Dimension(50, 110));
        this.messagePanel.setPreferredSize(new Dimension(50, 110));
        this.messagePanel.setLayout(new BorderLayout());
        this.leftPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
        this.leftPanel.setLayout(new BorderLayout());
        this.headerStack.setLayout(new BoxLayout(this.headerStack, 1));
        this.tablePanel.setLayout(new GridBagLayout());
        this.fromLabel.setForeground(Color.gray);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = 22;
        gridBagConstraints1.insets = new Insets(0, 4, 0, 0);
        this.tablePanel.add(this.fromLabel, gridBagConstraints1);
        this.searchField.setColumns(20);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridwidth = 0;
        gridBagConstraints2.fill = 2;
        gridBagConstraints2.anchor = 21;
        gridBagConstraints2.weightx = 0.8;
        gridBagConstraints2.insets = new Insets(0, 0, 4, 0);
        this.tablePanel.add(this.searchField, gridBagConstraints2);
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.gridheight = 2;
        gridBagConstraints3.anchor = 21;
        gridBagConstraints3.insets = new Insets(0, 0, 0, 4);
        this.tablePanel.add(this.emptyLabel, gridBagConstraints3);
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 3;
        gridBagConstraints4.gridy = 2;
        gridBagConstraints4.fill = 2;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.insets = new Insets(0, 5, 0, 0);
        this.tablePanel.add(this.fromScroll, gridBagConstraints4);
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 3;
        gridBagConstraints5.gridy = 3;
        gridBagConstraints5.fill = 2;
        gridBagConstraints5.insets = new Insets(0, 5, 0, 0);
        this.tablePanel.add(this.toScroll, gridBagConstraints5);
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 3;
        gridBagConstraints6.gridy = 4;
        gridBagConstraints6.fill = 2;
        gridBagConstraints6.insets = new Insets(0, 5, 0, 0);
        this.tablePanel.add(this.ccScroll, gridBagConstraints6);
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 3;
        gridBagConstraints7.gridy = 5;
        gridBagConstraints7.fill = 2;
        gridBagConstraints7.insets = new Insets(0, 5, 0, 0);
        this.tablePanel.add(this.attachmentScroll, gridBagConstraints7);
        this.toLabel.setForeground(Color.gray);
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 2;
        gridBagConstraints8.gridy = 3;
        gridBagConstraints8.anchor = 22;
        gridBagConstraints8.insets = new Insets(0, 4, 0, 0);
        this.tablePanel.add(this.toLabel, gridBagConstraints8);
        this.ccLabel.setForeground(Color.gray);
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 2;
        gridBagConstraints9.gridy = 4;
        gridBagConstraints9.anchor = 22;
        gridBagConstraints9.insets = new Insets(0, 4, 0, 0);
        this.tablePanel.add(this.ccLabel, gridBagConstraints9);
        this.bccLabel.setForeground(Color.gray);
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 2;
        gridBagConstraints10.gridy = 5;
        gridBagConstraints10.anchor = 22;
        gridBagConstraints10.insets = new Insets(0, 4, 0, 0);
        this.tablePanel.add(this.bccLabel, gridBagConstraints10);
        this.buttonGroupPanel.setLayout(new BoxLayout(this.buttonGroupPanel, 2));
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 4;
        gridBagConstraints11.gridy = 2;
        gridBagConstraints11.gridheight = 0;
        gridBagConstraints11.anchor = 26;
        gridBagConstraints11.insets = new Insets(0, 4, 0, 2);
        this.tablePanel.add(this.buttonGroupPanel, gridBagConstraints11);
        this.headerStack.add(this.tablePanel);
        this.headerPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        this.headerPanel.setLayout(new BoxLayout(this.headerPanel, 1));
        this.categoryPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
        this.categoryPanel.setLayout(new BorderLayout());
        this.categoryButton.setForeground(Color.blue);
        this.categoryButton.setHorizontalAlignment(10);
        this.categoryPanel.add(this.categoryButton, "Center");
        this.headerPanel.add(this.categoryPanel);
        this.approvalPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 4));
        this.approvalPanel.setLayout(new BorderLayout(10, 0));
        this.categoryLabelButton.setForeground(Color.gray);
        this.approvalPanel.add(this.categoryLabelButton, "Before");
        this.categoryScroll.setMaximumSize(new Dimension(10000, 50));
        this.approvalPanel.add(this.categoryScroll, "Center");
        this.headerPanel.add(this.approvalPanel);
        this.priorityPanel.setLayout(new FlowLayout(3));
        this.priorityPanel.add(this.sendLaterLabel);
        this.headerPanel.add(this.priorityPanel);
        this.attachmentPanel.setLayout(new FlowLayout(3));
        this.attachmentPanel.add(this.priorityLabel);
        this.headerPanel.add(this.attachmentPanel);
        this.infoPanel.setLayout(new BorderLayout());
        this.receiptLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        this.infoPanel.add(this.receiptLabel, "Center");
        this.buttonPanel.add(this.approveButton);
        this.buttonPanel.add(this.declineButton);
        this.infoPanel.add(this.buttonPanel, "East");
        this.headerPanel.add(this.infoPanel);
        this.bodyPanel3.setLayout(new BorderLayout(5, 0));
        this.blockedImagesLabel.setIcon(new ImageIcon(this.getClass().getResource("/Icons/Warn16.png")));
        this.blockedImagesLabel.setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 4));
        this.blockedImagesLabel.setIconTextGap(6);
        this.bodyPanel3.add(this.blockedImagesLabel, "North");
        this.attachmentsScroll.setBorder(BorderFactory.createEmptyBorder(2, 27, 4, 4));
        this.attachmentsScroll.setLayout(new BoxLayout(this.attachmentsScroll, 2));
        this.blockImagesButton.setForeground(new Color(0, 0, 255));
        this.blockImagesButton.setHorizontalAlignment(10);
        this.attachmentsScroll.add(this.blockImagesButton);
        this.embeddedImagesButton.setForeground(new Color(0, 0, 255));
        this.attachmentsScroll.add(this.embeddedImagesButton);
        this.bodyPanel3.add(this.attachmentsScroll, "Center");
        this.headerPanel.add(this.bodyPanel3);
        this.bodyPanel4.setLayout(new FlowLayout(3));
        this.deleteButton.setForeground(Color.blue);
        this.bodyPanel4.add(this.deleteButton);
        this.headerPanel.add(this.bodyPanel4);
        this.headerStack.add(this.headerPanel);
        this.attachmentsContainer.setLayout(new BorderLayout(10, 0));
        this.attachmentsContainer.add(this.attachmentsLabel, "Before");
        this.contactButton.setForeground(new Color(0, 0, 255));
        this.contactButton.setHorizontalAlignment(10);
        this.attachmentsContainer.add(this.contactButton, "After");
        this.headerStack.add(this.attachmentsContainer);
        this.leftPanel.add(this.headerStack, "North");
        this.messagePanel.add(this.leftPanel, "North");
        this.borderPanel.setLayout(new BorderLayout());
        this.bodyScroll.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 10));
        this.bodyScroll.setViewportBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.bodyScroll.setPreferredSize(new Dimension(200, 100));
        this.bodyPane.setEditable(false);
        this.bodyPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        this.bodyScroll.setViewportView(this.bodyPane);
        this.borderPanel.add(this.bodyScroll, "Center");
        this.messagePanel.add(this.borderPanel, "Center");
        this.containerPanel.setBackground(Color.white);
        this.containerPanel.setLayout(new BoxLayout(this.containerPanel, 2));
        this.statusLabel.setHorizontalAlignment(2);
        this.statusLabel.setText(" ");
        this.statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        this.containerPanel.add(this.statusLabel);
        this.separatorTop.setOrientation(1);
        this.containerPanel.add(this.separatorTop);
        this.containerPanel.add(this.contactsLabel);
        this.bottomSeparator.setOrientation(1);
        this.containerPanel.add(this.bottomSeparator);
        this.bodyLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        this.containerPanel.add(this.bodyLabel);
        this.messagePanel.add(this.containerPanel, "South");
        this.spacerPanel.add(this.messagePanel, "Center");
        this.listSplit.setBottomComponent(this.spacerPanel);
        this.bodyPanel.add(this.listSplit, "Center");
        this.contentSplit.setRightComponent(this.bodyPanel);
        this.bodyPanel2.add(this.contentSplit, "Center");
        this.buttonPanel3.add(this.bodyPanel2, "Center");
        this.buttonPanel3.add(this.vacationPanel, "First");
        this.add(this.buttonPanel3, "Center");
    }

    public void appendNodes(ArrayList names, FolderNode[] nodeList, int scrollOffset) {
        if (nodeList == null || names.size() <= 0) {
            return;
        }
        for (FolderNode fn : nodeList) {
            this.refreshNode(fn);
        }
        if (scrollOffset <= 0) {
            return;
        }
        this.messageTable.attachScrollPane(this.messageListScroll, true);
        synchronized (this.getSelectedFolder()) {
            // Notify the table about the rows appended at its end
            int startIndex = this.getMessageModel().getRows().size() - scrollOffset;
            if (startIndex < 0) {
                startIndex = 0;
            }
            this.getMessageModel().fireTableRowsInserted(startIndex, this.getMessageModel().getRows().size() - 1);
        }
        this.updateStatusLabels();
    }
}
