/*
 * Hands out UDP port pairs, two numbers apart, for sessions. Unless localOnly, it resolves the
 * remote host, gives up on unresolvable or multicast hosts, and scans upward from 6970 + offset
 * for a pair it can bind, optionally sending probe packets from both ports before closing them.
 * When the scan is skipped or left early, ports come from a fixed pool of 20 pairs starting at
 * basePort. configure must run first so basePort is set. sessions holds the PresenceInfo records
 * that remove themselves in close.
 */
package app.contacts;

import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

class PortAllocator {
    
	boolean localOnly;
    
	/**
	 * Slot i stands for the pair starting at basePort + 2 * i.
	 */
	private boolean[] portUsed = new boolean[20];
    
	ArrayList sessions = new ArrayList();
    
	ArrayList pending = new ArrayList();
    
	int basePort;
    
	String host;
    
	boolean isServer;

    
	void configure(boolean isServer, String host, boolean localOnly, int basePort) {
	        this.isServer = isServer;
	        this.host = host;
	        this.localOnly = localOnly;
	        this.basePort = basePort;
	    }

	    int allocatePort(String remoteHost, int offset, int remotePort, boolean sendProbe,
									    InetAddress address, String payload) {
	        if (!this.localOnly) {
	            InetAddress target;
	            try {
	                target = InetAddress.getByName(remoteHost);
	            } catch (Throwable e) {
	                // An unresolvable host returns 0 at once, without trying the pool.
	                return 0;
	            }

	            if (target.isMulticastAddress()) {
	                return 0;
	            }

	            // Even steps keep candidate and candidate + 1 together; e.g. offset 4 tries 6974,
	            // then 6976, up to below 7070.
	            int candidate = 6970 + offset;

	            // Try pairs of consecutive UDP ports until both can be bound
	            while(candidate < 7070) {
	                byte[] bytes;
	                DatagramSocket socket = null;
	                DatagramSocket socket2 = null;
	                // Any failure to bind either port or to send moves on by two to the next pair.
	                try {
	                    socket = new DatagramSocket(candidate);
	                    socket2 = new DatagramSocket(candidate + 1);
	                    DatagramPacket packet;
	                    DatagramPacket packet2;
	                    if (sendProbe) {
	                        if (address != null) {
	                            try {
	                                bytes = payload.getBytes("US-ASCII");
	                            } catch (Throwable e) {
	                                bytes = payload.getBytes();
	                            }

	                            packet = new DatagramPacket(bytes,
									    bytes.length, address, remotePort);
	                            socket.send(packet);
	                            // When the sleep reports false, the scan stops and control drops
	                            // to the pool.
	                            if (!SystemUtils.sleep(400L)) {
	                                socket.close();
	                                socket2.close();
	                                break;
	                            }

	                            socket.send(packet);
	                        }

	                        // Both ports send a packet to the target, at remotePort and remotePort
	                        // + 1.
	                        bytes = "Firewall Connection".getBytes();
	                        packet = new DatagramPacket(bytes, bytes.length, target,
									    remotePort);
	                        socket.send(packet);
	                        packet2 = new DatagramPacket(bytes, bytes.length, target,
									    remotePort + 1);
	                        socket2.send(packet2);
	                    }

	                    // Both sockets are closed before returning, so the caller gets a port
	                    // number it can bind again.
	                    socket.close();
	                    socket2.close();
	                    UVCLogger.log("Found port " + candidate);
	                    return candidate;
	                } catch (Throwable e) {
	                    if (socket != null) {
	                        socket.close();
	                    }
	                    if (socket2 != null) {
	                        socket2.close();
	                    }
	                    candidate += 2;
	                }
	            }
	        }

	        // Fall back to the fixed pool of port pairs starting at basePort
	        for(int i = 0; i < this.portUsed.length; ++i) {
	            // The first free slot wins; e.g. basePort 5000 with slots 0 and 1 taken returns
	            // 5004. A full pool returns 0.
	            if (!this.portUsed[i]) {
	                this.portUsed[i] = true;
	                return this.basePort + i * 2;
	            }
	        }

	        return 0;
	    }

    
	void releasePort(int port) {
	        if (this.localOnly || (port >= this.basePort
	                && (port - this.basePort) / 2 < this.portUsed.length)) {
	            // Reverses the slot mapping: 5004 with basePort 5000 frees slot 2. In local-only
	            // mode the port must come from the pool, or the index falls outside 0 to 19 and
	            // throws; otherwise ports outside the pool are ignored.
	            this.portUsed[(port - this.basePort) / 2] = false;
	        }

	    }
}
