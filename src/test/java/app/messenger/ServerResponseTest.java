package app.messenger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The server's replies to the mail commands, one test per reply kind. */
class ServerResponseTest {

    private static ServerResponse reply(int cmd, String... parts) {
        return new ServerResponse(cmd, String.join("\r", parts));
    }

    @Test
    void outboxResultCarriesMessageAndResultCode() {
        ServerResponse r = reply(301, "V1", "1", "4711", "100");
        assertEquals(1, r.type);
        assertEquals(1, r.responseType);
        assertEquals(4711, r.dbCode);
        assertEquals(100, r.resultCode);
        assertEquals(100, r.status);
    }

    @Test
    void jobResultReadsListsNamesAndError() {
        ServerResponse r = reply(306, "V2", "2", "17", "5", "0", "99", "12", "3", "4,x,9", "8", "",
                "77,88", "1,2", "E4: INBOX/Work", "5", "first", "second", "no error text");
        assertEquals(17, r.requestId);
        assertEquals(5, r.accountCode);
        assertEquals(5, r.primaryIndex);
        assertEquals(0, r.status);
        assertEquals(12, r.folderCode);
        assertEquals(3, r.flags);
        assertArrayEquals(new int[] {4, 0, 9}, r.addedCodes);
        assertArrayEquals(new int[] {4, 0, 9}, r.codeList);
        assertArrayEquals(new int[] {8}, r.messageCodes);
        assertEquals(0, r.folderCodes.length);
        assertEquals(0, r.deletedCodes.length);
        assertArrayEquals(new int[] {8}, r.attachmentCodes);
        assertArrayEquals(new int[] {1, 2}, r.changedCodes);
        assertEquals(99, r.size);
        assertArrayEquals(new long[] {77, 88}, r.uids);
        assertEquals(4, r.encryptionMode);
        assertEquals("INBOX/Work", r.folderPath);
        // a count of 5 with 3 parts left gives 3 names; no extra names before version 3
        assertArrayEquals(new String[] {"first", "second", "no error text"}, r.names);
        assertArrayEquals(r.names, r.messages);
        assertEquals(0, r.extraNames.length);
        assertEquals("4,x,9", r.getDisplayText());
    }

    @Test
    void jobResultFromVersion3HasValuesThenError() {
        ServerResponse r = reply(307, "V3", "2", "18", "5", "6", "0", "0", "0", "", "", "", "", "", "Work",
                "1", "line", "3", "Work", "INBOX/Work", "/", "Quota exceeded");
        assertEquals(6, r.status);
        assertEquals(6, r.errorCode);
        assertArrayEquals(new String[] {"line"}, r.messages);
        assertArrayEquals(new String[] {"Work", "INBOX/Work", "/"}, r.values);
        assertArrayEquals(r.values, r.extraNames);
        assertEquals("Work", r.moreFlags[0]);
        assertEquals("Quota exceeded", r.errorMessage);
        assertEquals(0, r.encryptionMode);
        assertEquals(0, r.addedCodes.length);
    }

    @Test
    void progressReadsDoneAndTotalWithOptionalFlags() {
        ServerResponse r = reply(306, "V1", "3", "19", "5", "40", "200", "12");
        assertEquals(3, r.type);
        assertEquals(40, r.current);
        assertEquals(200, r.total);
        assertEquals(40, r.rangeStart);
        assertEquals(200, r.rangeEnd);
        assertEquals(12, r.folderCode);
        assertEquals(0, r.flags);
        assertEquals(7, reply(306, "V1", "3", "19", "5", "40", "200", "12", "7").flags);
    }

    @Test
    void folderRequestAndUnknownTypesAndNoReply() {
        ServerResponse r = reply(320, "V1", "4", "21", "33", "2", "0", "1");
        assertEquals(21, r.requestId);
        assertEquals(33, r.groupId);
        assertEquals(2, r.count);
        assertEquals(1, r.flags);

        ServerResponse unknown = reply(320, "V1", "9", "1", "2", "3");
        assertEquals(9, unknown.type);
        assertEquals(0, unknown.resultCode);
        assertEquals(0, unknown.names.length);

        ServerResponse none = new ServerResponse(-1);
        assertEquals(-1, none.status);
        assertEquals(0, none.type);
        assertEquals("", none.errorMessage);
        assertEquals("", none.getDisplayText());
    }
}
