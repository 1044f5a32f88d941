// STAND-IN (no media device or renderer on this machine): what a media session tells the party that
// opened it (a broadcast receiver): its progress text, that it ended, and whether the user cancelled.
package media.session;

import java.awt.Frame;

public interface SessionListener {

    /** Shows (hide false) or hides the progress window of the session with this text. */
    void showChatWindow(Frame frame, boolean hide, String text);

    /** The session ended (the viewer was closed); the listener lets go of its ports. */
    void close();

    /** Whether the user cancelled the session's progress window. */
    boolean isChatOpen();
}
