/*
 * Holds one parsed chat line of a history row: the sender's code and name, the local timestamp and
 * the message text.
 */
package app.chat;

import java.util.Date;

class HistoryEntry {
    int userId;
    String name;
    Date date;
    String text;

    HistoryEntry(int userCode, String userName, Date timestamp, String message) {
        userId = userCode;
        name = userName;
        date = timestamp;
        text = message;
    }
}
