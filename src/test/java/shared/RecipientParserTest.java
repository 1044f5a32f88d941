package shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;

import org.junit.jupiter.api.Test;

/** The recipient rules a send rests on: chips of users, e-mail addresses per field, entries refused as invalid. */
class RecipientParserTest {

    @Test
    void chipOfAUserAndAddressesResolveWhileEntriesWithoutAtAreInvalid() {
        UserInfoData bob = user();
        StringBuilder invalid = new StringBuilder();
        MessageRecipientData[] to = RecipientParser.parse(new String[] {"bob", " Carl <carl@example.org> ", "", "bobexample.org"},
                0, invalid, null, null, new Object[] {bob}, 1);
        assertEquals(2, to.length);
        assertEquals(0, to[0].getRecipientType(), "the chip the picker leaves is the user");
        assertEquals(bob.getUserCode(), to[0].getUserCode());
        assertEquals(5, to[1].getRecipientType(), "an e-mail address in To");
        assertEquals("bobexample.org\n", invalid.toString());
        MessageRecipientData[] cc = RecipientParser.parse(new String[] {"dora@example.net", "dora@example.net"}, 1, invalid,
                null, null, null, 1);
        assertEquals(1, cc.length, "the same address once");
        assertEquals(6, cc[0].getRecipientType());
        StringBuilder none = new StringBuilder();
        assertEquals(0, RecipientParser.parse(new String[] {"@example.org", "Name <UVC: nobody>"}, 2, none, null, null, null, 1).length);
        assertEquals("@example.org\nName <UVC: nobody>\n", none.toString());
    }

    private static UserInfoData user() {
        return new UserInfoData(0, 2, "Bob Baker", "Bob Baker", "bob", null, 0, "bob", 0, 0);
    }
}
