// The advanced search pane of the mail view: the conditions of the current search view
// (a MessageFilter) in a filters.RuleListPanel, with the search buttons at its side. setFilter
// shows another view; update puts the edited conditions into the view. Keys typed in the
// conditions reach the key listeners of this pane, with this pane as their source.
package common;

import app.chat.prefs.MessageColumnModel;

import com.uvc.AppContext;

import filters.MessageFilter;
import filters.RuleListPanel;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SearchPane extends JPanel {

    private final MessageColumnModel columnModel;
    private final JComponent header;
    private final JComponent side;
    private final AppContext application;
    private MessageFilter filter;
    private RuleListPanel rulePanel;

    /** header (may be null) stands above the conditions, side (may be null) at their right end. */
    public SearchPane(MessageFilter filter, MessageColumnModel columnModel, JComponent header, JComponent side,
            AppContext application) {
        super(new BorderLayout());
        setOpaque(false);
        this.columnModel = columnModel;
        this.header = header;
        this.side = side;
        this.application = application;
        setFilter(filter);
    }

    /** The search view whose conditions are shown. */
    public MessageFilter getFilter() {
        return filter;
    }

    /** Shows the conditions of another search view; edits not put in by update are dropped. */
    public void setFilter(MessageFilter filter) {
        this.filter = filter;
        if (rulePanel != null) {
            remove(rulePanel);
        }
        rulePanel = new RuleListPanel(filter, columnModel, header, side, application);
        rulePanel.setOpaque(false);
        rulePanel.getTable().addKeyListener(new KeyForwarder());
        add(rulePanel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /** With commit, puts the edited conditions and match mode into the current search view. */
    public void update(boolean commit) {
        rulePanel.applyChanges(commit);
    }

    /** Whether the shown conditions differ from the view's. */
    public boolean hasChanges() {
        return rulePanel.hasChanges();
    }

    /** The component to listen to for keys typed in the search; keys arrive with this pane as source. */
    public JComponent getSearchField() {
        return this;
    }

    /** The source of the key events of getSearchField's listeners. */
    public JComponent getComponent() {
        return this;
    }

    /** Hands the conditions table's keys on to this pane's key listeners. */
    private final class KeyForwarder implements KeyListener {

        private KeyEvent forward(KeyEvent e) {
            return new KeyEvent(SearchPane.this, e.getID(), e.getWhen(), e.getModifiersEx(), e.getKeyCode(),
                    e.getKeyChar(), e.getKeyLocation());
        }

        @Override
        public void keyPressed(KeyEvent e) {
            KeyEvent copy = forward(e);
            for (KeyListener l : SearchPane.this.getKeyListeners()) {
                l.keyPressed(copy);
            }
            if (copy.isConsumed()) {
                e.consume();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            KeyEvent copy = forward(e);
            for (KeyListener l : SearchPane.this.getKeyListeners()) {
                l.keyReleased(copy);
            }
            if (copy.isConsumed()) {
                e.consume();
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
            KeyEvent copy = forward(e);
            for (KeyListener l : SearchPane.this.getKeyListeners()) {
                l.keyTyped(copy);
            }
            if (copy.isConsumed()) {
                e.consume();
            }
        }
    }
}
