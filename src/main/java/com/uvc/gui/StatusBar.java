package com.uvc.gui;

import com.uvc.services.StatusBarInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** The status line at the foot of the main window: the newest text of any slot, the link state and a progress bar. */
public class StatusBar extends JPanel implements StatusBarInterface {

    private final Map<Integer, String> texts = new TreeMap<>();
    private final Map<Integer, ActionListener> callbacks = new TreeMap<>();
    private final JLabel message = new JLabel(" ");
    private final JLabel state = new JLabel();
    private final JProgressBar progress = new JProgressBar();
    private int shownSlot = -1;

    public StatusBar() {
        super(new BorderLayout(8, 0));
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        progress.setVisible(false);
        add(message, BorderLayout.CENTER);
        JPanel east = new JPanel(new BorderLayout(8, 0));
        east.setOpaque(false);
        east.add(progress, BorderLayout.WEST);
        east.add(state, BorderLayout.EAST);
        add(east, BorderLayout.EAST);
        message.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                ActionListener l = callbacks.get(shownSlot);
                if (l != null) {
                    l.actionPerformed(new ActionEvent(StatusBar.this, ActionEvent.ACTION_PERFORMED, texts.get(shownSlot)));
                }
            }
        });
    }

    @Override
    public void updateStatusBar(ActionType type, int slot, String text, Status status, ActionListener onClick) {
        SwingUtilities.invokeLater(() -> {
            if (text == null || text.isEmpty()) {
                texts.remove(slot);
                callbacks.remove(slot);
            } else {
                texts.put(slot, text);
                if (onClick != null) {
                    callbacks.put(slot, onClick);
                } else {
                    callbacks.remove(slot);
                }
            }
            if (status == Status.BUSY || status == Status.CONNECTED) {
                state.setText(status.name().charAt(0) + status.name().substring(1).toLowerCase());
            }
            shownSlot = texts.isEmpty() ? -1 : ((TreeMap<Integer, String>) texts).lastKey();
            message.setText(shownSlot < 0 ? " " : texts.get(shownSlot));
            boolean warning = type == ActionType.NOTIFYWARNINGMESSAGE && slot == shownSlot;
            message.setForeground(warning ? Color.RED.darker() : getForeground());
            message.setCursor(callbacks.containsKey(shownSlot) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
        });
    }

    @Override
    public void updateTaskbarProgressBarStatus(long value, long maximum, ProgressBarState state) {
        SwingUtilities.invokeLater(() -> {
            progress.setVisible(state != ProgressBarState.NONE);
            progress.setIndeterminate(state == ProgressBarState.INDETERMINATE);
            long scale = maximum > Integer.MAX_VALUE ? maximum / Integer.MAX_VALUE + 1 : 1;
            progress.setMaximum((int) (maximum / scale));
            progress.setValue((int) (value / scale));
        });
    }
}
