package network.packet;

import messenger.protocol.ChannelRequest;

/**
 * The short header of a peer-chat packet (packet type 201): only the sender, the peer, the command
 * and the flags; the server passes it to the peer's sessions like any message.
 */
public class DirectPacket extends ChannelRequest {

    public DirectPacket(int srcUserId, int destUserId, int cmd, int flags) {
        this.srcUserId = srcUserId;
        this.destUserId = destUserId;
        this.cmd = cmd;
        this.flags = flags;
    }
}
