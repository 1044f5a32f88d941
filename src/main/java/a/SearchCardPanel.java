// The see-through panel above the message list that holds the search cards (the advanced search
// card). It takes no room while none of its cards is showing.
package a;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

public class SearchCardPanel extends JPanel {

    public SearchCardPanel() {
        setOpaque(false);
    }

    private boolean hasVisibleCard() {
        for (Component child : getComponents()) {
            if (child.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Dimension getPreferredSize() {
        if (!hasVisibleCard()) {
            return new Dimension(0, 0);
        }
        return super.getPreferredSize();
    }
}
