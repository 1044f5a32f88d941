package app.contacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Port allocation for sessions: a taken port is skipped, probes reach the peer, the pool hands out and takes back pairs. */
class PortAllocatorTest {

    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    @Test
    void skipsPairWhosePortIsTakenAndProbesFromBothPorts() throws Exception {
        PortAllocator allocator = new PortAllocator();
        allocator.configure(false, LOOPBACK, false, 5000);
        try (DatagramSocket taken = new DatagramSocket(7030);
                DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(2000);
            int port = allocator.allocatePort(LOOPBACK, 60, peer.getLocalPort(), true, null, null);
            assertTrue(port >= 7032 && port < 7070 && port % 2 == 0, "got " + port);
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            peer.receive(packet);
            assertEquals("Firewall Connection", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
            assertEquals(port, packet.getPort());
        }
    }

    @Test
    void localOnlyUsesPoolAndReleaseFreesSlot() {
        PortAllocator allocator = new PortAllocator();
        allocator.configure(true, LOOPBACK, true, 5000);
        assertEquals(5000, allocator.allocatePort(LOOPBACK, 0, 0, false, null, null));
        assertEquals(5002, allocator.allocatePort(LOOPBACK, 0, 0, false, null, null));
        assertEquals(5004, allocator.allocatePort(LOOPBACK, 0, 0, false, null, null));
        allocator.releasePort(5002);
        assertEquals(5002, allocator.allocatePort(LOOPBACK, 0, 0, false, null, null));
        for (int i = 3; i < 20; i++) {
            allocator.allocatePort(LOOPBACK, 0, 0, false, null, null);
        }
        assertEquals(0, allocator.allocatePort(LOOPBACK, 0, 0, false, null, null));
    }
}
