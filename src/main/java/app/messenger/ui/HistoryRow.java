/*
 * Holds one history-table row: the message, its raw flags, a source number, a checkbox state that
 * starts unselected, and a visibility flag that starts true.
 */
package app.messenger.ui;

/**
 * HistoryTableModel rows.
 */
class HistoryRow {

    Boolean selected;
    MessageData message;
    boolean visible;
    int messageFlags,source;
    final HistoryDialog owner;

    HistoryRow(HistoryDialog h,MessageData message,int flags,int repSourceId){
        this.owner=h;
        this.visible=true;
        this.message=message;
        this.messageFlags=flags;
        this.source=repSourceId;
        selected=Boolean.FALSE;
    }

}
