package com.uvc.services;

import java.awt.event.ActionListener;

/** The main window's status line, with numbered slots the modules write into. */
public interface StatusBarInterface {

    enum ActionType { BUSYSTATUS, NOTIFYWARNINGMESSAGE }

    enum Status { BUSY, CONNECTED, NOCHANGE }

    enum ProgressBarState { NONE, INDETERMINATE, NORMAL }

    void updateStatusBar(ActionType type, int slot, String text, Status status, ActionListener onClick);

    void updateTaskbarProgressBarStatus(long value, long maximum, ProgressBarState state);
}
