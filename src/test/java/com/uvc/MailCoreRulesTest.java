// Rules of the mail-core groundwork: a load latch armed again, a recipient's short and full text,
// and the item openers a module registers.
package com.uvc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.data.MessageRecipientData;
import com.uvc.module.ModuleItemHandlerInterface;
import org.junit.jupiter.api.Test;

class MailCoreRulesTest {

    @Test
    void latchIsArmedAgainForTheNextLoad() {
        CompletionLatch latch = new CompletionLatch();
        latch.setLoading(false);
        assertFalse(latch.isDone());
        latch.signal();
        assertTrue(latch.await(10));
        latch.setLoading(false);
        assertFalse(latch.isDone());
        assertFalse(latch.await(10));
        latch.setLoading(true);
        assertTrue(latch.isDone());
    }

    @Test
    void recipientShowsItsNameOrItsAddress() {
        MessageRecipientData named = new MessageRecipientData(5, 0, 0, "\"Ann Lee\" <ann@example.org>");
        assertEquals("Ann Lee", named.toString(false));
        assertEquals("\"Ann Lee\" <ann@example.org>", named.toString(true));
        assertEquals("bob@example.org", new MessageRecipientData(5, 0, 0, "bob@example.org").toString(false));
    }

    @Test
    void itemOpenersAreKeptPerItemType() {
        AppContext app = new AppContext(null, null);
        ModuleItemHandlerInterface mail = (item, reserved, done) -> true;
        ModuleItemHandlerInterface other = (item, reserved, done) -> false;
        app.addModuleItemHandler(mail, 100);
        app.addModuleItemHandler(other, 100);
        assertArrayEquals(new ModuleItemHandlerInterface[] {mail, other}, app.getModuleItemHandlers(100));
        assertEquals(0, app.getModuleItemHandlers(0).length);
    }
}
