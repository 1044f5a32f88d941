package app.messenger.ui;

import com.uvc.utils.LookUtils;
import com.uvc.gui.StyledTree;
import com.uvc.gui.icon.CountIcon;
import com.uvc.gui.tree.CellLabel;
import com.uvc.gui.tree.CellPainter;
import com.uvc.gui.tree.CellPanel;
import com.uvc.ui.tree.IconTreeNode;
import com.uvc.gui.tree.LabelProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeCellRenderer;

final class FolderCellRenderer extends CellPanel implements
		TreeCellRenderer {

	protected CellLabel label;

	protected CellLabel countLabel;

	protected static Border emptyBorder = BorderFactory.createEmptyBorder(1, 1,
			1, 1);

	private static final Color highlightColor = new Color(192, 204, 220);

	private int indentWidth = 0;

	private final boolean opaque = true;

	private Font boldFont;

	private JTree tree;

	private IconTreeNode currentNode;

	private final CountIcon countIcon = new CountIcon();

	private boolean selected;

	private boolean drawHandle;

	private boolean focused;

	private boolean drawLines = false;

	FolderCellRenderer() {
		super(false, false);

		// create layout
		setLayout(new BorderLayout(5, 0));

		// create children
		add(label = new CellLabel(), BorderLayout.CENTER);
		add(countLabel = new CellLabel(), BorderLayout.EAST);
		countLabel.setText(" ");

		// update indent
		updateIndent();
	}

	private void updateIndent() {
		// get indent width
		indentWidth = (Integer) UIManager.get("Tree.leftChildIndent");
		indentWidth += (Integer) UIManager.get("Tree.rightChildIndent");

		// check labels
		if (label != null) {
			// update border of labels
			label.setBorder(emptyBorder);
			countLabel.setBorder(emptyBorder);

			// icon height
			countIcon.setIconHeight(label.getFont().getSize() + 2);
		}

		// reset font
		boldFont = null;
	}

	@Override
	public void updateUI() {
		// call
		super.updateUI();

		// update child ui
		if (label != null)
			label.updateUI();

		// update indent
		updateIndent();
	}

	/**
	 * Sets the value of the current tree cell to <code>value</code>.
	 * If <code>selected</code> is true, the cell will be drawn as if
	 * selected. If <code>hasFocus</code> is true, the node will be drawn
	 * as if it has the focus.
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// store values
		this.tree = tree;
		this.selected = selected;
		this.focused = hasFocus;
		this.drawHandle = (tree instanceof StyledTree)
				&& ((StyledTree) tree).isRolloverRow(row);
		this.drawLines = tree instanceof StyledTree
				&& ((StyledTree) tree).isRolloverEnabled();

		// check node
		if (value instanceof FolderNode) {
			// get node
			FolderNode node = (FolderNode) value;

			// update messages
			countLabel.setIcon(node.getUnreadCount() > 0 ? countIcon : null);

			// set colors
			if (selected && hasFocus && !LookUtils.isClassicLook())
				countIcon.setColors(Color.white, Color.black);
			else
				countIcon.setColors(highlightColor, Color.white);

			// update message count string
			countIcon.setText(node.getUnreadCount() > 0 ? Integer
					.toString(node.getUnreadCount()) : null);
		} else
			// clear icon
			countLabel.setIcon(null);

		// check
		if (value instanceof IconTreeNode) {
			// get node
			currentNode = (IconTreeNode) value;

			// set background
			setBackground(selected ? UIManager
					.getColor("Tree.selectionBackground") : tree
					.getBackground());

			// set icon
			label.setIcon(currentNode.getNodeIcon());

			// set foreground color
			if (currentNode.getColor() != null)
				label.setForeground(currentNode.getColor());
			else
				label.setForeground(selected ? UIManager
						.getColor("Tree.selectionForeground") : tree
						.getForeground());

			// check count label
			if (countLabel.getIcon() != null) {
				// create bold font
				if (boldFont == null)
					boldFont = tree.getFont().deriveFont(Font.BOLD);

				// set font
				label.setFont(boldFont);
			} else
				// reset font
				label.setFont(tree.getFont());
		} else
			// reset font
			label.setFont(tree.getFont());

		// get label string
		String labelString = null;
		if (value instanceof LabelProvider)
			labelString = ((LabelProvider) value).getLabel(tree,
					selected);
		else if (value != null)
			labelString = value.toString();

		// set label
		if ((labelString == null) || (labelString.length() == 0))
			labelString = " ";
		label.setText(labelString);

		// return component
		return this;
	}

	/**
	 * Called to paint the component
	 */
	@Override
	public void paintComponent(Graphics g) {
		// call method
		super.paintComponent(g);

		// paint selection
		if (selected || drawHandle)
			CellPainter.paintSelection(g, this, label, tree,
					0, selected,
					focused, drawHandle,
					drawLines);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension preferredSize = super.getPreferredSize();

		// check tree
		if ((tree != null) && (currentNode != null)
				&& (tree.getUI() instanceof BasicTreeUI)) {
			// adjust width
			int childIndent = indentWidth * currentNode.getLevel();

			// without root handles the first level takes no indent
			if (!tree.getShowsRootHandles())
				childIndent -= indentWidth;
			
			if (getTreeWidth() - childIndent >= preferredSize.width)
				preferredSize = new Dimension(getTreeWidth() - childIndent,
						preferredSize.height);
		}

		// return size
		return preferredSize;
	}

	private int getTreeWidth() {
		if (tree.getParent() != null)
			return tree.getParent().getWidth();
		else
			return tree.getWidth();
	}
}
