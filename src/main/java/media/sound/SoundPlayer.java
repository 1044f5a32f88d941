package media.sound;

import com.uvc.utils.UVCLogger;

import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * Plays a short sound file (wav/au/aiff) once.
 */
public final class SoundPlayer {

    private SoundPlayer() {
    }

    /** Plays the sound at url to its end; a null url or a failing audio device is only logged. */
    public static void play(URL url) {
        if (url == null) {
            return;
        }
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(url)) {
            Clip clip = AudioSystem.getClip();
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            });
            try {
                clip.open(stream);
                stream.close();
                clip.start();
            } catch (Exception | LinkageError error) {
                clip.close();
                throw error;
            }
        } catch (Exception | LinkageError error) {
            UVCLogger.log(error, "play sound " + url + ": " + error, false);
        }
    }
}
