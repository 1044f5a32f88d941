// STAND-IN for the broadcast viewer (the media renderer that shows a contact's audio/video
// broadcast), which this machine lacks. It opens a window titled with the broadcaster's handle that
// lists the channels (host/remotePort/localPort) it would receive and says that no renderer is
// present; it hides the receiver's "Connecting..." window once it is shown and tells the receiver
// (close) when the user closes it. No media is received or rendered.
package remote.view;

import media.session.SessionHandle;
import media.session.SessionListener;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ChannelSession extends SessionHandle {

    private final String[] channels;
    private final SessionListener listener;
    private JFrame window;

    public ChannelSession(String serverAddress, String[] channels, Frame owner, SessionListener listener, String title) {
        super(serverAddress, 0, false, 0, 0, 0, owner);
        this.channels = channels.clone();
        this.listener = listener;
        SwingUtilities.invokeLater(() -> show(owner, title));
    }

    private void show(Frame owner, String title) {
        window = new JFrame(title);
        window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JLabel notice = new JLabel("No media renderer on this machine: the broadcast is not shown.");
        notice.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        window.getContentPane().add(notice, BorderLayout.NORTH);
        window.getContentPane().add(new JScrollPane(new JList<>(channels)), BorderLayout.CENTER);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                ChannelSession.super.close();
                listener.close();
            }
        });
        window.setSize(360, 240);
        window.setLocationRelativeTo(owner);
        window.setVisible(true);
        listener.showChatWindow(owner, true, "");
    }

    @Override
    public boolean isConnected() {
        return window != null && window.isDisplayable() && !listener.isChatOpen();
    }

    /** Closes the viewer window (the receiver is told through close). */
    @Override
    public void close() {
        SwingUtilities.invokeLater(() -> {
            if (window != null) {
                window.dispose();
            } else {
                ChannelSession.super.close();
            }
        });
    }
}
