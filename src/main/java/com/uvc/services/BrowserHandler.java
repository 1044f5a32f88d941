// Hands web pages and telephone numbers to the desktop's own programs (the browser, the program
// that places calls).
package com.uvc.services;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class BrowserHandler {

    /** Opens the page in the desktop's browser; target (a browser window name) has no meaning there. */
    public void showDocument(URL url, String target) {
        try {
            Desktop.getDesktop().browse(url.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("not a valid address: " + url, e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Asks the desktop's telephony program to call the number (international form, "+44..."). */
    public void callTo(String number) {
        try {
            Desktop.getDesktop().browse(new URI("tel", number.replaceAll("[\\s()-]", ""), null));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("not a telephone number: " + number, e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
