package com.uvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startShowsTheMainWindow() throws Exception {
        File data = Files.createTempDirectory("program").toFile();
        Files.writeString(new File(data, "settings.properties").toPath(), "server.port=7811\n");
        java.util.Properties settings = Main.readSettings(new String[] {"--data.folder=" + data, "user.handle=ann"});
        assertEquals("7811", settings.getProperty("server.port"));
        assertEquals("ann", settings.getProperty("user.handle"));

        SwingUtilities.invokeAndWait(() -> Main.start(settings));
        Frame main = null;
        for (Frame f : Frame.getFrames()) {
            if ("main".equals(f.getName())) {
                main = f;
            }
        }
        assertTrue(main != null && main.isShowing(), "main window showing");
        Frame shown = main;
        SwingUtilities.invokeAndWait(shown::dispose);
    }
}
