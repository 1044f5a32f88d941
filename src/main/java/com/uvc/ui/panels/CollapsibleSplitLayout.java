// A side-by-side split pane (keeping its divider in the preferences) whose left side is a card
// panel: dragged narrower than a threshold it shows its collapsed card, wider its expanded card.
package com.uvc.ui.panels;

import com.uvc.ui.PersistentSplitPane;

import java.awt.CardLayout;
import javax.swing.JPanel;

public class CollapsibleSplitLayout extends PersistentSplitPane {

    private JPanel cards;
    private String expandedCard;
    private String collapsedCard;
    private int threshold;
    private boolean collapsed;

    public CollapsibleSplitLayout() {
        super(HORIZONTAL_SPLIT);
        addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, e -> dividerMoved());
    }

    /** Lets the left side collapse: below threshold pixels cards shows collapsedCard, else expandedCard. */
    public void setCollapsible(JPanel cards, String expandedCard, String collapsedCard, int threshold) {
        this.cards = cards;
        this.expandedCard = expandedCard;
        this.collapsedCard = collapsedCard;
        this.threshold = threshold;
        dividerMoved();
    }

    private void dividerMoved() {
        if (cards == null || !(cards.getLayout() instanceof CardLayout)) {
            return;
        }
        boolean nowCollapsed = getDividerLocation() < threshold;
        if (nowCollapsed != collapsed) {
            collapsed = nowCollapsed;
            ((CardLayout) cards.getLayout()).show(cards, collapsed ? collapsedCard : expandedCard);
            onCollapsed(collapsed);
        }
    }

    /** The narrowest the expanded left side may be. */
    protected int computeMinimumWidth() {
        return getLeftComponent() == null ? 0 : getLeftComponent().getMinimumSize().width;
    }

    /** Called after the left side switched between its collapsed and expanded cards. */
    protected void onCollapsed(boolean collapsed) {
        if (!collapsed && getDividerLocation() < computeMinimumWidth()) {
            setDividerLocation(computeMinimumWidth());
        }
    }
}
