/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The chat-line
 * channels that the program's server kept for its channel user 300060.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The chat-line channels: a user who opens a chat with a contact (command 10) gets a channel id from
 * the channel service; the channel is held by that user (the clients address it by the opener's user
 * code and the channel id) and its members are the opener and the users invited to it.
 */
final class ChatChannels {

    /** One channel: the user who opened it, its id, and its members. */
    static final class Channel {
        final int owner;
        final int id;
        final Set<Integer> members = new CopyOnWriteArraySet<>();

        Channel(int owner, int id) {
            this.owner = owner;
            this.id = id;
        }
    }

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();

    /** Opens a channel held by owner with the invited user as its other member; returns its id. */
    int open(int owner, int invited) {
        Channel channel = new Channel(owner, nextId.getAndIncrement());
        channel.members.add(owner);
        channel.members.add(invited);
        channels.put(channel.id, channel);
        return channel.id;
    }

    /** The channel with this holder and id, or null. */
    Channel get(int owner, int id) {
        Channel channel = channels.get(id);
        return channel != null && channel.owner == owner ? channel : null;
    }

    /**
     * The newest channel that both the sender and the destination are members of, or null: the one a
     * packet from the sender to the destination (a member, or the channel's owner) belongs to. A packet
     * the owner addresses to itself belongs to a channel it holds.
     */
    Channel find(int sender, int destination) {
        Channel found = null;
        for (Channel channel : channels.values()) {
            if (channel.members.contains(sender) && channel.members.contains(destination)
                    && (sender != destination || channel.owner == sender)
                    && (found == null || channel.id > found.id)) {
                found = channel;
            }
        }
        return found;
    }

    /** The user has signed out: it leaves its channels, and a channel left with one member is closed. */
    void leave(int user) {
        List<Integer> closed = new ArrayList<>();
        for (Channel channel : channels.values()) {
            if (channel.members.remove(user) && channel.members.size() < 2) {
                closed.add(channel.id);
            }
        }
        closed.forEach(channels::remove);
    }
}
