/*
 * A reply of the server to a mail command (cmds 301, 306, 307, 320), as text split into parts at
 * '\r'. Part 0 is "V<version>", part 1 the reply type; the base reads the fields its callers use,
 * from the positions of each type (a subclass may read the same parts under its own names):
 *   type 1, one outbox message: 2 message db code, 3 result code (0 sent, 100 still working)
 *   type 2, result of a job:    2 request id, 3 account code, 4 result code, 5 bytes moved,
 *                               6 folder code, 7 flags, 8 added message codes, 9 message codes
 *                               (moved or copied; after a sync the attachments to fetch),
 *                               10 deleted message codes, 11 message uids, 12 changed message
 *                               codes (lists comma-separated), 13 folder path ("E<mode>: " before
 *                               it when encrypted), 14 count n, n status lines; from version 3:
 *                               count m, m values (after a sync, "1" first: more to come);
 *                               then the error text
 *   type 3, progress of a job:  2 request id, 3 account code, 4 done, 5 total, 6 folder code
 *   type 4, folder request:     2 request id, 3 group id, 4 count, 5 result code, 6 flags
 * status, errorCode and resultCode hold the result code; a message built without text stands
 * for no reply (status -1). Missing or unreadable parts leave the field at 0 / empty.
 */
package common.protocol;

import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import java.util.Date;

public class ProtocolMessage {

    public final int command;
    public final Date receivedTime = new Date();
    public String[] parts = new String[0];
    public int version;
    public int responseType;
    public int requestId;
    public int accountCode;
    public int folderCode;
    public int dbCode;
    public int status;
    public int errorCode;
    public int resultCode;
    public int current;
    public int total;
    public String errorMessage = "";
    public String[] messages = new String[0];
    public String[] values = new String[0];
    public int[] addedCodes = new int[0];
    public int[] messageCodes = new int[0];
    public long[] uids = new long[0];
    public int[] attachmentCodes = new int[0];
    public int[] deletedCodes = new int[0];
    public int[] changedCodes = new int[0];
    public String[] moreFlags = new String[0];
    public long size;

    public ProtocolMessage(int command) {
        this.command = command;
        this.status = -1;
    }

    public ProtocolMessage(int command, String text) {
        this.command = command;
        parts = StringUtils.split(text, '\r');
        String v = part(0);
        version = NumberUtils.parseInt(v.startsWith("V") ? v.substring(1) : v, 0);
        responseType = NumberUtils.parseInt(part(1), 0);
        if (responseType == 1) {
            dbCode = number(2);
            resultCode = number(3);
        } else if (responseType == 2) {
            requestId = number(2);
            accountCode = number(3);
            resultCode = number(4);
            try {
                size = Long.parseLong(part(5).trim());
            } catch (NumberFormatException e) {
                size = 0;
            }
            folderCode = number(6);
            addedCodes = numbers(8);
            messageCodes = numbers(9);
            attachmentCodes = messageCodes;
            deletedCodes = numbers(10);
            changedCodes = numbers(12);
            String[] list = StringUtils.split(part(11), ',');
            uids = new long[list.length];
            for (int i = 0; i < list.length; i++) {
                try {
                    uids[i] = Long.parseLong(list[i].trim());
                } catch (NumberFormatException e) {
                    uids[i] = 0;
                }
            }
            int i = 14;
            messages = strings(i);
            i += 1 + messages.length;
            if (version >= 3) {
                values = strings(i);
                moreFlags = values;
                i += 1 + values.length;
            }
            errorMessage = part(i);
        } else if (responseType == 3) {
            requestId = number(2);
            accountCode = number(3);
            current = number(4);
            total = number(5);
            folderCode = number(6);
        } else if (responseType == 4) {
            requestId = number(2);
            resultCode = number(5);
        }
        status = resultCode;
        errorCode = resultCode;
    }

    /** One line for the log: command, type, request, account, folder and result. */
    public String describe() {
        return "cmd " + command + " type " + responseType + " request " + requestId + " account " + accountCode
                + " folder " + folderCode + " status " + status
                + (errorMessage.isEmpty() ? "" : " error " + errorMessage);
    }

    private String part(int index) {
        return index < parts.length ? parts[index] : "";
    }

    private int number(int index) {
        return NumberUtils.parseInt(part(index), 0);
    }

    private int[] numbers(int index) {
        String[] list = StringUtils.split(part(index), ',');
        int[] result = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = NumberUtils.parseInt(list[i], 0);
        }
        return result;
    }

    /** The count at index, clamped to the parts left, and that many parts after it. */
    private String[] strings(int index) {
        int n = Math.max(0, Math.min(number(index), parts.length - index - 1));
        String[] result = new String[n];
        if (n > 0) {
            System.arraycopy(parts, index + 1, result, 0, n);
        }
        return result;
    }
}
