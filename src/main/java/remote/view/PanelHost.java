// The host of the audio/video windows: it knows the capture devices (microphones, line inputs)
// of this machine and finds them again when asked.
package remote.view;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class PanelHost {

    private volatile List<String> captureDevices = List.of();

    /**
     * Looks for the capture devices again (those that can record: a target data line).
     * With forget, the devices found before are dropped first; listener, if given, runs afterwards.
     */
    public void detectCaptureDevices(boolean forget, Runnable listener) {
        List<String> found = new ArrayList<>(forget ? List.of() : captureDevices);
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);
            if (mixer.isLineSupported(new Line.Info(TargetDataLine.class)) && !found.contains(info.getName()))
                found.add(info.getName());
        }
        captureDevices = List.copyOf(found);
        if (listener != null)
            listener.run();
    }

    /** The receivers of the user's own broadcast (the broadcast is sent to each of them). */
    private final List<Object> broadcastReceivers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Adds a receiver to the user's broadcast when token is null and returns the receiver's token;
     * with the token from before, takes the receiver off again and returns null.
     */
    public Object toggleEntry(Object token, Object receiver) {
        if (token == null) {
            broadcastReceivers.add(receiver);
            return receiver;
        }
        broadcastReceivers.remove(token);
        return null;
    }

    /** The recipients panel the user's running broadcast was started with; null while none runs. */
    private volatile Object activePanel;
    /** The window (a chat window) the running broadcast is attached to; null when none. */
    private volatile java.awt.Window attachedWindow;

    public Object getActivePanel() {
        return activePanel;
    }

    /** Records the broadcast that starts (its recipients panel and the window it belongs to), or none (null). */
    public void setActivePanel(Object panel, java.awt.Window window) {
        activePanel = panel;
        attachedWindow = panel == null ? null : window;
        if (panel == null)
            broadcastReceivers.clear();
    }

    /** The window closes: a broadcast attached to it ends (its receivers are dropped). */
    public void detach(java.awt.Window window) {
        if (window != null && window == attachedWindow)
            setActivePanel(null, null);
    }

    /**
     * Opens the viewer of a contact's broadcast: channels are "host/remotePort/localPort", listener
     * (the receiver) hears of its progress and end, title is the broadcaster's handle. Null when no
     * viewer could be opened.
     */
    public ChannelSession openViewer(String serverAddress, String[] channels, java.awt.Frame owner, media.session.SessionListener listener, String title) {
        if (channels == null || channels.length == 0)
            return null;
        return new ChannelSession(serverAddress, channels, owner, listener, title);
    }
}
