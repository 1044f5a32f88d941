/*
 * Loads a chat's stored history in two phases. run queries up to 100 rows for the date range and
 * the chat partner, turns them into sorted HistoryRow objects and notes which are unread.
 * runSwingUpdate then inserts them into the tab and scrolls. runSwingUpdate reads rows, users and
 * unreadIds, so it relies on run having filled them.
 */
package app.chat;

import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.SwingTask;
import com.uvc.services.MessengerModuleInterface.UserInfoType;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

class HistoryLoader implements SwingTask {
	private ArrayList rows;
	private ArrayList unreadIds;
	private UserInfoData[] users;
	final Date fromDate;
	final Date toDate;
	final ChatLinePanel tab;

	HistoryLoader(ChatLinePanel tab, Date fromDate, Date toDate) {
		this.tab = tab;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.rows = new ArrayList();
		this.unreadIds = new ArrayList(5);
	}

	public void run() {

		this.users = (this.tab.application.getMessengerModule()).getUserInfoData(UserInfoType.UVCLISTSTATIC);
		RemoteProcedureInterface procedure = this.tab.pool
				.getRemoteProcedure("GV_SelectChatlineHistory_830", 4, null);
		procedure.setRecordReqCount(100);
		// The parameters are a fixed short 0, the from and to dates, and the partner's user id.
		// Result columns are read by position as id, server time, text, sender id and flags.
		procedure.setParamValue(0, (short) 0);
		procedure.setParamValue(1, this.fromDate, false);
		procedure.setParamValue(2, this.toDate, false);
		procedure.setParamValue(3, this.tab.chatTarget.getUserId());
		procedure.executeQuery(false);

		while (procedure.moveNext()) {
			try {
				int column = 0;
				int messageId = procedure.getLong(column++);
				Date serverDate = procedure.getDate(column++);
				// Stored times are server times and are converted to local time before the rows
				// are built.
				Calendar localTime = this.tab.pool.convertServerTimeToLocalTime(serverDate);
				Date date = localTime.getTime();
				String text = procedure.getString(column++);
				int senderId = procedure.getLong(column++);
				short flags = procedure.getShort(column++);
				// Rows with flag bit 1 clear are built with true, and rows with it set are built
				// with false. A set bit on a message from anyone other than this user also marks
				// the message as unread.
				if ((flags & 1) == 0) {
					this.rows.add(new HistoryRow(messageId, date, text, true));
				} else {
					this.rows.add(new HistoryRow(messageId, date, text, false));
					if (senderId != this.tab.userIdCode && (flags & 1) > 0) {
						this.unreadIds.add(Integer.valueOf(messageId));
					}
				}
			} catch (Throwable e) {
				UVCLogger.log(e, "GV_SelectChatlineHistory_320: " + e, false);
			}
		}

		procedure.close();
		Collections.sort(this.rows);
		if (!this.unreadIds.isEmpty()) {
			this.tab.markHistoryRead(this.unreadIds);
		}

	}

	public void runSwingUpdate() {
		BubbleStyle style = this.tab.findLine(this.tab.chatTarget.getUserId(), null);
		int added = this.tab.styles.insertMessages(style, this.rows, this.users, true, this.tab.pool);
		// The layout is refreshed and the view scrolled only when insertMessages reports at least
		// one added row.
		if (added > 0) {
			this.tab.refreshLayout(style, 0);
			((HistoryPane) this.tab.historyPane).requestScrollToBottom();
		}

		if (!this.unreadIds.isEmpty()) {
			this.tab.session.clearOfflineMessages(this.tab.chatTarget.getUserId());
		}

	}
}
