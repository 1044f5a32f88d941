package client.session;

import com.uvc.services.GlobalPoolInterface;

import java.io.File;
import java.util.Properties;

/**
 * The signed-in user's session with the server: who the user is, whether the link is up,
 * and where the local data lives. Its settings come from Main (settings file or command line).
 */
public class ClientSession implements GlobalPoolInterface {

    private final String serverHost;
    private final int serverPort;
    private final String userHandle;
    private final String password;
    private final File dataFolder;
    private final boolean localCaching;

    private volatile int userIDCode;
    private volatile boolean connected;

    public ClientSession(Properties settings) {
        serverHost = settings.getProperty("server.host", "localhost");
        serverPort = Integer.parseInt(settings.getProperty("server.port", "7700"));
        userHandle = settings.getProperty("user.handle", "");
        password = settings.getProperty("user.password", "");
        dataFolder = new File(settings.getProperty("data.folder",
                new File(System.getProperty("user.home"), ".program").getPath()));
        localCaching = Boolean.parseBoolean(settings.getProperty("local.caching", "true"));
    }

    @Override
    public int getUserIDCode() {
        return userIDCode;
    }

    @Override
    public boolean isWorkingOffline() {
        return !connected;
    }

    @Override
    public boolean isDisconnected() {
        return !connected;
    }

    @Override
    public boolean isLocalCachingEnabled() {
        return localCaching;
    }
}
