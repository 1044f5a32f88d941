package app.contacts;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Follows the tree's "JTree.lineStyle" client property and tells the contact tree UI to show or hide lines. */
class LineStyleListener implements PropertyChangeListener {

    private final BuddyTreeUI owner;

    LineStyleListener(BuddyTreeUI owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("JTree.lineStyle".equals(event.getPropertyName())) {
            owner.updateLineStyle(event.getNewValue());
        }
    }
}
