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
}
