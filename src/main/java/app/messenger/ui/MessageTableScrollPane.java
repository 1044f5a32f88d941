// The scroll pane of the message list. The empty room below the last row is painted like the
// list, a click there clears the selection and gives the focus back to the table, and keys typed
// while the pane itself has the focus go to the mail controller like the table's keys.
package app.messenger.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;

class MessageTableScrollPane extends JScrollPane {

    MessageTableScrollPane(MailboxController controller) {
        Color background = UIManager.getColor("Table.background");
        getViewport().setBackground(background != null ? background : Color.white);
        addKeyListener(controller);
        getViewport().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                Component view = getViewport().getView();
                if (view instanceof JTable && e.getY() >= view.getHeight()) {
                    ((JTable) view).clearSelection();
                    view.requestFocusInWindow();
                }
            }
        });
    }
}
