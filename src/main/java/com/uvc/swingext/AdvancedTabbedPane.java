// The tabbed pane behind AdvancedTabbedPaneInterface: tabs with a close button (firing the close
// action with the tab's index as the event id), a component at the right end of the tab row, the
// selected tab's title in bold, selection by right click, and tabs moved by dragging them.
package com.uvc.swingext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class AdvancedTabbedPane extends JTabbedPane implements AdvancedTabbedPaneInterface {

    private JComponent trailing;
    private int tabStyle;
    private boolean boldActiveTab;
    private boolean showCloseButton;
    private boolean rightClickSelect;
    private boolean reorderingAllowed;
    private Action closeAction;
    private int dragIndex = -1;

    public AdvancedTabbedPane() {
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int index = indexAtLocation(e.getX(), e.getY());
                if (rightClickSelect && SwingUtilities.isRightMouseButton(e) && index >= 0) {
                    setSelectedIndex(index);
                }
                dragIndex = SwingUtilities.isLeftMouseButton(e) ? index : -1;
            }

            public void mouseDragged(MouseEvent e) {
                if (!reorderingAllowed || dragIndex < 0) {
                    return;
                }
                int target = indexAtLocation(e.getX(), e.getY());
                if (target >= 0 && target != dragIndex) {
                    moveTab(dragIndex, target);
                    dragIndex = target;
                }
            }

            public void mouseReleased(MouseEvent e) {
                dragIndex = -1;
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addChangeListener(e -> {
            for (int i = 0; i < getTabCount(); i++) {
                Component header = getTabComponentAt(i);
                if (header instanceof TabHeader) {
                    for (Component part : ((TabHeader) header).getComponents()) {
                        part.invalidate();
                    }
                }
            }
            revalidate();
            repaint();
        });
    }

    private void moveTab(int from, int to) {
        Component component = getComponentAt(from);
        String title = getTitleAt(from);
        Icon icon = getIconAt(from);
        String tip = getToolTipTextAt(from);
        boolean selected = getSelectedIndex() == from;
        removeTabAt(from);
        insertTab(title, icon, component, tip, to);
        if (selected) {
            setSelectedIndex(to);
        }
    }

    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        super.insertTab(title, icon, component, tip, index);
        if (showCloseButton) {
            setTabComponentAt(indexOfComponent(component), new TabHeader(component));
        }
    }

    @Override
    public JTabbedPane getTabbedPane() {
        return this;
    }

    @Override
    public void setTabTrailingComponent(JComponent component) {
        if (trailing != null) {
            super.remove(trailing);
        }
        trailing = component;
        if (component != null) {
            addImpl(component, null, -1);
        }
        revalidate();
    }

    @Override
    public void remove(Component component) {
        if (component == trailing) {
            super.remove(component);
            trailing = null;
            return;
        }
        super.remove(component);
    }

    @Override
    public void doLayout() {
        super.doLayout();
        if (trailing != null) {
            Dimension size = trailing.getPreferredSize();
            Insets insets = getInsets();
            // the first tab's component gives the row height (asking the tab bounds here lays the pane out again)
            java.awt.Component firstTab = getTabCount() > 0 ? getTabComponentAt(0) : null;
            int rowHeight = firstTab != null ? firstTab.getHeight() : size.height;
            trailing.setBounds(getWidth() - insets.right - size.width - 2, insets.top + Math.max(0, (rowHeight - size.height) / 2),
                    size.width, Math.min(size.height, rowHeight));
            setComponentZOrder(trailing, 0);
        }
    }

    @Override
    public void setTabStyle(int style) {
        this.tabStyle = style;
    }

    public int getTabStyle() {
        return tabStyle;
    }

    @Override
    public void setBoldActiveTab(boolean bold) {
        this.boldActiveTab = bold;
        repaint();
    }

    @Override
    public void setShowCloseButton(boolean show) {
        this.showCloseButton = show;
        for (int i = 0; i < getTabCount(); i++) {
            setTabComponentAt(i, show ? new TabHeader(getComponentAt(i)) : null);
        }
    }

    @Override
    public void setRightClickSelect(boolean select) {
        this.rightClickSelect = select;
    }

    @Override
    public void setTabReorderingAllowed(boolean allowed) {
        this.reorderingAllowed = allowed;
    }

    @Override
    public void setCloseAction(Action action) {
        this.closeAction = action;
    }

    /** The head of a tab: its icon and title as the pane holds them, and the close button. */
    private final class TabHeader extends JPanel {
        TabHeader(Component page) {
            super(new FlowLayout(FlowLayout.LEADING, 4, 0));
            setOpaque(false);
            JLabel label = new JLabel() {
                public String getText() {
                    int index = indexOfComponent(page);
                    return index >= 0 ? getTitleAt(index) : "";
                }

                public Icon getIcon() {
                    int index = indexOfComponent(page);
                    return index >= 0 ? getIconAt(index) : null;
                }

                public Font getFont() {
                    Font font = super.getFont();
                    int index = indexOfComponent(page);
                    return font != null && boldActiveTab && index >= 0 && index == getSelectedIndex() ? font.deriveFont(Font.BOLD) : font;
                }
            };
            add(label);
            JButton close = new JButton("x");
            close.setMargin(new Insets(0, 3, 0, 3));
            close.setBorderPainted(false);
            close.setContentAreaFilled(false);
            close.setFocusable(false);
            close.addActionListener(e -> {
                int index = indexOfComponent(page);
                if (index >= 0 && closeAction != null) {
                    closeAction.actionPerformed(new ActionEvent(AdvancedTabbedPane.this, index, "CloseTab"));
                }
            });
            add(close);
        }
    }
}
