package app.chat;

import crypto.cipher.MessageCipher;
import client.session.ClientSession;

import com.uvc.data.UserInfoData;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

class HistoryRow implements Comparable {
    int userId;
    Date date;
    String rawHistory;
    boolean flagged;
    Boolean tagged;

    HistoryRow(int userID, Date timestamp, String history, boolean loaded) {
        userId = userID;
        date = timestamp;
        rawHistory = history;
        flagged = loaded;
        tagged = Boolean.FALSE;
    }

    public int compareByDateDesc(HistoryRow row) {
        return -date.compareTo(row.date);
    }

    HistoryEntry[] parseEntries(ClientSession pool, UserInfoData[] users, String unknownUser) {

        String[] lines = StringUtils.split(rawHistory, '\f');
        HistoryEntry[] entries = new HistoryEntry[lines.length];
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int seconds = 0;
        SimpleTimeZone timeZone = new SimpleTimeZone(0, "GMT");
        boolean decrypt;
        int dataLength = 0;

        try {
            for (String line : lines) {
                String[] entryParts = StringUtils.split(line, '\u000b');

                if (entryParts.length < 4) {
                    continue;
                }

                int bitmask = Integer.parseInt(entryParts[2], 16);
                decrypt = (bitmask & 0x200) > 0;
                
                String senderName;
                String fullName = unknownUser;
                int senderCode = 0;

                if ((bitmask & 0x4) > 0) {
                    senderCode = Integer.parseInt(entryParts[0], 16);
                    
                    if (senderCode != pool.getUserIDCode()) {
                        for (UserInfoData user : users) {
                            if (user.getUserCode() == senderCode) {
                                fullName = user.getPreferredDisplayName();
                                break;                                
                            }
                        }
                    }
                  
                  senderName = fullName;
                }
                else {
                    senderName = entryParts[0];
                }

                String[] timeParts = StringUtils.split(entryParts[1], ':');
                calendar.set(11, NumberUtils.toInt(timeParts[0], 0));
                calendar.set(12, NumberUtils.toInt(timeParts[1], 0));
                calendar.set(13, NumberUtils.toInt(timeParts[2], 0));
                calendar.setTimeZone(timeZone);

                Date timestamp = pool.convertServerTimeToLocalTime(calendar.getTime()).getTime();
                
                if (decrypt) {
                    entryParts[3] = MessageCipher.decrypt(entryParts[3], senderCode, dataLength, 128);
                }

                entries[seconds++] = new HistoryEntry(senderCode, senderName, timestamp, entryParts[3]);
            }
        }
        catch (Throwable e) {
            UVCLogger.log(e, null, true);
        }

        return entries;
    }

    public int compareTo(Object object) {
        return compareByDateDesc((HistoryRow) object);
    }
}
