// The application seen by its modules: the kinds of module it hosts and the kinds of panel that
// other modules may plug into a module's views.
package com.uvc.core;

public interface ApplicationInterface {

    /** The kinds of module the application hosts. */
    enum ModuleType {
        MESSENGER, INBOX, CALENDAR, TASK, CONTACT, NOTE
    }

    /** How a file transfer reaches the peer: a direct socket, the peer-to-peer engine, or the server's tunnel. */
    enum SocketType {
        REGULAR, P2P, TUNNELPROXY
    }

    /** The places where plugged-in panels are shown. */
    enum PluggablePanelType {
        MESSAGEDETAIL
    }
}
