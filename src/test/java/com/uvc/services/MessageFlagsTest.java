// Tests the routing bits of MessengerModuleInterface.MessageFlags as the messenger module reads them.
package com.uvc.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.services.MessengerModuleInterface.MessageFlags;
import com.uvc.services.MessengerModuleInterface.MessageFlags.MessageFlag;
import org.junit.jupiter.api.Test;

class MessageFlagsTest {

    @Test
    void onlySavedMessagesCarryTheDispatcherBitAndServerJobsAreEncrypted() {
        // sendMessageCmd hands a message to the mail dispatcher only when bit 2 is set
        assertEquals(2, MessageFlags.SAVEMESSAGE.getFlagValue() & 2);
        assertEquals(0, MessageFlags.REALTIMESERVER.getFlagValue() & 2);
        assertEquals(0, MessageFlags.ENCRYPTEDREALTIMESERVER.getFlagValue() & 2);
        // replies and jobs with bit 0x200 have encrypted bodies
        assertEquals(0x200, MessageFlags.ENCRYPTEDREALTIMESERVER.getFlagValue() & 0x200);
        assertEquals(0, MessageFlags.REALTIMESERVER.getFlagValue() & 0x200);
    }

    @Test
    void addedFlagStaysOnTheSetItWasAddedTo() {
        assertFalse(MessageFlags.SAVEMESSAGE.isFlagSet(MessageFlag.IGNOREUSERNOTFOUND));
        MessageFlags.SAVEMESSAGE.addFlag(MessageFlag.IGNOREUSERNOTFOUND);
        assertTrue(MessageFlags.SAVEMESSAGE.isFlagSet(MessageFlag.IGNOREUSERNOTFOUND));
        assertEquals(2 | 8, MessageFlags.SAVEMESSAGE.getFlagValue());
    }
}
