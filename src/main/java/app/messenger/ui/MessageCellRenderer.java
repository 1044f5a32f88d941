/*
 * Renders one message row as a two-line cell: sender and date on top, and the subject with its
 * priority icon and the category below. getTableCellRendererComponent fills the shared labels from
 * a MessageRow and picks hover, selection or plain colors. It stores the attachment, category icon
 * and dimmed state in fields that paintComponent reads to draw the fade overlay and the trailing
 * icons. One instance serves every cell, so each call overwrites that state. Each call also
 * resizes the table row to the renderer's preferred height.
 */
package app.messenger.ui;

import com.uvc.data.CategoryData;
import com.uvc.data.MessageRecipientData;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LookUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

class MessageCellRenderer extends com.uvc.ui.table.RendererPanel implements TableCellRenderer {
	private final com.uvc.ui.table.RendererLabel senderLabel;
	private final com.uvc.ui.table.RendererLabel subjectLabel;
	private final com.uvc.ui.table.RendererLabel dateLabel;
	private final com.uvc.ui.table.RendererLabel categoryLabel;
	private final com.uvc.ui.table.RendererPanel bottomPanel;
	private final MailboxController controller;
	/**
	 * This is set from the table's dimmed flag for hovered or selected rows and cleared for plain
	 * rows. When it is true, paintComponent fades the background.
	 */
	private boolean dimmed = false;
	private boolean hasAttachment;
	/**
	 * priorityIcon gets a new image on each call for junk, high or low priority.
	 * normalPriorityIcon holds no image and is used for any other priority.
	 */
	private final com.uvc.ui.icons.PaddedIcon normalPriorityIcon;
	private final com.uvc.ui.icons.PaddedIcon priorityIcon;
	private Icon categoryIcon;
	private final Color dateColor = new Color(128, 128, 160);

	MessageCellRenderer(MailboxController controller) {
		super(false, false);
		this.controller = controller;

		senderLabel = new com.uvc.ui.table.RendererLabel();
		subjectLabel = new com.uvc.ui.table.RendererLabel();
		dateLabel = new com.uvc.ui.table.RendererLabel();
		categoryLabel = new com.uvc.ui.table.RendererLabel();
		bottomPanel = new com.uvc.ui.table.RendererPanel(false, false);
		normalPriorityIcon = new com.uvc.ui.icons.PaddedIcon(null, 8, 16);
		priorityIcon = new com.uvc.ui.icons.PaddedIcon(null, 24, 16);

		senderLabel.setHorizontalAlignment(SwingConstants.LEADING);
		subjectLabel.setHorizontalAlignment(SwingConstants.LEADING);
		subjectLabel.setHorizontalTextPosition(SwingConstants.LEADING);
		categoryLabel.setHorizontalTextPosition(SwingConstants.LEADING);
		setLayout(new BorderLayout(5, 1));
		bottomPanel.setLayout(new BorderLayout(5, 1));

		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		add(senderLabel, BorderLayout.CENTER);
		add(dateLabel, BorderLayout.EAST);
		add(bottomPanel, BorderLayout.SOUTH);
		
		bottomPanel.add(subjectLabel, BorderLayout.NORTH);
		bottomPanel.add(categoryLabel, BorderLayout.CENTER);
	}	

	/**
	 * Filling both text lines with sample text makes the preferred height match a full two-line
	 * cell before any real row is rendered.
	 */
	public int computeRowHeight() {
		senderLabel.setText("Test");
		subjectLabel.setText("Test");
		return getPreferredSize().height;
	} 

	public Dimension getPreferredSize() {
		Dimension result = super.getPreferredSize();

		// The native and the custom look and feel each add two pixels to the height.
		if (LookUtils.isNativeLook() || LookUtils.isCustomLook())
			result.height += 2;

		return result;
	}
	
	public void updateUI() {
		super.updateUI();
		if (senderLabel == null) return; // updateUI() may be called before constructor
		senderLabel.setOpaque(false);
		subjectLabel.setOpaque(false);
		dateLabel.setOpaque(false);
	}

	/**
	 * Only the sender label takes the panel foreground; the other labels get their colors later in
	 * getTableCellRendererComponent. The null check covers calls that arrive before the labels
	 * exist.
	 */
	public void setForeground(Color fg) {
		if (senderLabel == null) return;
		senderLabel.setForeground(fg);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// A null value, a missing table or any value that is not a MessageRow gives a blank cell
		// with the category line hidden.
		if (value == null || table == null || !(value instanceof MessageRow)) {
			senderLabel.setText("");
			subjectLabel.setText("");
			dateLabel.setText("");
			categoryLabel.setVisible(false);
			return this;
		}

		MessageRow row2 = (MessageRow)value;
		// update our JLabel labels with the message for this row.

		// set from
		String senderName;		
		// Received messages show the sender and sent ones show the recipients. If the recipients
		// are not loaded yet, a load is requested and the name stays blank for this paint.
		if (row2.message.isReceived()) {
			senderName = row2.message.isFromUserInfoSet() ? 
					MessageRecipientData.getRecipientStr(row2.message.getFrom(), false) : "";
		} else if (row2.message.needsRecipientLoad()) {
			controller.loadRecipientsFor(row2.message); 
			senderName = "";
		} else {
			senderName = MessageRecipientData.getRecipientStr(row2.message.getRecipients(), false);
		}
		senderLabel.setText(senderName);

		// set subject
		String subject = row2.message.getSubject();
		// An empty subject becomes one space so the subject label keeps its line height.
		if (subject == null || subject.length() == 0) subject = " ";
		subjectLabel.setText(subject);

		// set category
		categoryIcon = null;
		if (row2.message.categoryName != null && row2.message.categoryName.length() > 0) {
			categoryLabel.setVisible(true);
			categoryLabel.setText(row2.message.categoryName);
			// The icon is built from the controller's categories that match the message's category
			// string. paintComponent draws it.
			categoryIcon = CategoryData.getIcon(CategoryData.getCategoriesFromString(controller.categories, row2.message.categoryName, false), 60, CategoryData.SmallIconHeight - 2);
		} else {
			categoryLabel.setVisible(false);
		}

		// set date
		dateLabel.setText(DateUtils.format(row2.message.getDate(),
						MessageTableModel2.dateFormat, MessageTableModel2.timeFormat, MessageTableModel2.dateTimeFormat, false, false));

		Font font = table.getFont();
		subjectLabel.setFont(font); 
		categoryLabel.setFont(font); 
		dateLabel.setFont(font);
		// When flag bit 0x1000 is set, paintComponent draws the attachment icon.
		hasAttachment = ((row2.message.getMessageFlags() & 0x1000) > 0);

		// set sender
		if (row2.message.isUnread()) font = font.deriveFont(Font.BOLD);
		senderLabel.setFont(font);

		// hovered, selected and plain rows get different colors
		dimmed = ((HistoryTable)table).isDimmed();
		// Hover wins over selection, and a selected hovered row uses the selection-hover key. If
		// the look and feel defines no color for the chosen key, the table's selection background
		// is brightened instead.
		if (((HistoryTable)table).isHoverRow(row) && ((HistoryTable)table).isHoverEnabled()) {
			setForeground(table.getSelectionForeground());
			Color hoverColor = UIManager.getColor("Table.hoverBackground");
			if(isSelected) hoverColor=UIManager.getColor("Table.selectionHoverBackground");
			if (hoverColor == null) hoverColor = table.getSelectionBackground().brighter();
			setBackground(hoverColor);
			// Hovered and selected rows are opaque unless dimmed. Dimmed rows leave the background
			// to the fade overlay in paintComponent.
			setOpaque(!dimmed);
		} else if (isSelected) {
			if (((HistoryTable)table).usesThemeSelection()) {
				// Pick the suggested selection color from the theme.
				Color color = UIManager.getColor("Table.selectionBackground2");
				if (color == null) color = PopupMenuUtils.selectionColor();
				setBackground(color);
				setForeground(Color.BLACK);
			} else {
				// Use normal selection color
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			setOpaque(!dimmed);
		} else {
			// Plain rows are never dimmed. They take a text color that the row picks from the
			// table foreground and the categories.
			dimmed = false;
			setForeground(row2.pickTextColor(table.getForeground(), false, isSelected, controller.categories));
			setBackground(table.getBackground());
			setOpaque(false);
		}

		// The junk flag wins over priority. Priority 2 shows the high icon, 0 the low icon, and
		// any other value the empty normalPriorityIcon.
		com.uvc.ui.icons.PaddedIcon _priorityIcon = priorityIcon;

		if (row2.message.isFlagged()) priorityIcon.setIcon(
						com.uvc.ui.icons.IconLoader.getIcon("Messenger/Junk", true), 2);
		else if (row2.message.getPriority() == 2)  priorityIcon.setIcon( 
						com.uvc.ui.icons.IconLoader.getIcon("Messenger/HighPriority", true), 2);
		else if (row2.message.getPriority() == 0)  priorityIcon.setIcon( 
						com.uvc.ui.icons.IconLoader.getIcon("Messenger/LowPriority", true), 2);
		else _priorityIcon = normalPriorityIcon;

		subjectLabel.setIcon(_priorityIcon);

		// The subject and category colors come from the sender color just set, so they follow
		// hover and selection.
		Color subjectTextColor = row2.pickTextColor(senderLabel.getForeground(), true, isSelected, controller.categories);
		subjectLabel.setForeground(subjectTextColor);
		categoryLabel.setForeground(subjectTextColor);
		// The date keeps its fixed color except on a selected row whose selection is not light,
		// where it takes the sender color.
		if (isSelected && !PopupMenuUtils.hasLightSelection())
			dateLabel.setForeground(senderLabel.getForeground());
		else
			dateLabel.setForeground(dateColor);

		// resize the row height if our shape has changed
		Dimension size = getPreferredSize();
		// The row height follows the preferred size, so a change of font or look resizes the row.
		// A height of 1 or less is ignored.
		if (size.height > 1 && table.getRowHeight(row) != size.height) {
			table.setRowHeight(row, size.height);
		}

		// Laying out the bottom panel now places the subject and category labels for the new text
		// before painting.
		bottomPanel.getLayout().layoutContainer(bottomPanel);

		return this;
	}

	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;

		// The rendering hints go on the graphics before the superclass paints the background and
		// the child labels.
		PopupMenuUtils.applyRenderingHints(g, false);
		super.paintComponent(g);

		// A dimmed cell is covered with a fade paint built from the background color and half the
		// cell height.
		if (dimmed) {
			g2.setPaint(PopupMenuUtils.fadePaint(getBackground(), 0, 0, 0,
							getHeight() / 2));
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		if (hasAttachment) {
			Icon attachmentIcon = com.uvc.ui.icons.IconLoader.getIcon("Messenger/Attached", true);
			// The attachment icon sits at the right edge, one pixel above the top of the bottom
			// panel.
			attachmentIcon.paintIcon(null, g, getWidth() - attachmentIcon.getIconWidth(), bottomPanel.getY() - 1);
		}

		if (categoryIcon != null) {
			int width = categoryIcon.getIconWidth();
			// An icon 20 pixels wide is placed as if it were 13 wide, so x = getWidth() - 15.
			// Every category icon sits two pixels in from the bottom-right corner.
			if (width == 20) width = 13;
			categoryIcon.paintIcon(null, g, getWidth() - width - 2, getHeight() - categoryIcon.getIconHeight() - 2);
		}
	}
}
