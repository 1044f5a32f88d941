package app.messenger;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;

class StatusMessage {

    String text;
    Component component;
    Date timestamp;
    boolean received;
    boolean error;
    boolean warning;

    /**
     * One status line of a folder transfer.
     *
     * @param text      message text
     * @param component non-text part of the info
     * @param recv      received or sent
     * @param error     has error
     * @param warning   has warning
     */
    StatusMessage(String text, Component component, boolean recv, boolean error, boolean warning) {
        this.text = text;
        this.component = component;
        this.received = recv;
        this.error = error;
        this.warning = warning;
        this.timestamp = Calendar.getInstance().getTime();
    }

}
