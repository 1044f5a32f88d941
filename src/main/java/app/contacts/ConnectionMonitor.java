/*
 * Polls the session on a repeating timer: it retries connecting while disconnected, probes a quiet
 * link with keep-alive commands and switches accounts between status 55 and 59 by desktop idle
 * time. The constructor schedules the task and stopTimer cancels it. Each run updates state on the
 * timer thread and sets flags. Only when a flag calls for it is runSwingUpdate posted to the Swing
 * event thread, which applies the tree and status changes and clears the flag it handled.
 */
package app.contacts;

import com.uvc.services.UserPreferenceDataInterface;

import protocol.channel.ChatResult;
import crypto.cipher.MessageCipher;

import app.contacts2.ChatContactList;
import app.contacts2.ImClientBase;

import java.awt.Color;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.concurrent.ScheduledFuture;

import javax.swing.SwingUtilities;

class ConnectionMonitor
implements Runnable {
    /**
     * Time of the first keep-alive of the current probe, in milliseconds; 0 means no probe is
     * pending.
     */
    private long lastAttemptTime;
    /**
     * Counts ticks while disconnected; it is reset when a disconnect is first seen, so each outage
     * restarts the retry schedule.
     */
    private int tickCount;
    private ScheduledFuture timerFuture;
    private boolean needsNodeRefresh;
    /**
     * Set once command 100 has been resent in the current probe, so the resend happens only once
     * per probe.
     */
    private boolean keepAliveResent;
    private boolean needsIconRefresh;
    final AccessService session;

    ConnectionMonitor(AccessService service) {
        this.session = service;
        this.lastAttemptTime = 0L;
        this.tickCount = 0;
        this.needsNodeRefresh = false;
        this.needsIconRefresh = false;
        // Scheduled after the fields are set, so a run that starts at once sees them initialised.
        this.timerFuture = service.session.scheduleTimer(this, 30000L, 2000L, true, false);
    }

    void stopTimer() {
        this.timerFuture.cancel(false);
    }

    @Override
    public void run() {
        this.checkConnection();
        if (this.needsNodeRefresh && this.session.session.isDisconnected() || this.needsIconRefresh) {
            SwingUtilities.invokeLater(() -> this.runSwingUpdate());
        }
    }

    private void checkConnection() {
        if (this.session.session.isFullExitInProgress()) {
            return;
        }
        if (this.session.session.isWorkingOffline()) {
            return;
        }
        if (this.session.session.isDisconnected()) {
            if (!this.session.connected) {
                ++this.tickCount;
                // while disconnected, try to reconnect once every 90 ticks
                if (this.tickCount % 90 == 10 + AccessService.startOffset && this.session.session.getUserIDCode() != 0 && this.session.session.getClient().getStatusCode() != 7) {
                    // Example: with startOffset 5, connect(false) runs on ticks 15, 105, 195 and
                    // so on. It runs only with a nonzero user ID code and a client status code
                    // other than 7.
                    this.session.session.getClient().connect(false);
                }
                return;
            }
            // First tick after the link drops: mark the service disconnected, save preferences
            // locally, drop the server connection and ask for the account nodes to be reset.
            this.tickCount = 0;
            this.session.connected = false;
            this.session.saveUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
            this.session.serverConnection = null;
            this.needsNodeRefresh = true;
            return;
        }
        this.session.connected = true;
        // nothing received for too long: send command 100, repeat after one minute, send command 1 after two
        if (Calendar.getInstance().getTimeInMillis() - this.session.session.getStatus().getLastUpdate().getTimeInMillis() > ChatResult.IDLE_SECONDS * 1000) {
            if (this.lastAttemptTime == 0L) {
                this.session.session.getClient().sendCommand(100, new MessageCipher(), false);
                this.lastAttemptTime = Calendar.getInstance().getTimeInMillis();
                this.keepAliveResent = false;
            } else {
                long idleMillis = Calendar.getInstance().getTimeInMillis() - this.lastAttemptTime;
                // Example: the first probe goes out at time T. A tick at T+70 s resends command
                // 100, and one at T+125 s sends command 1, resets the probe clock and returns
                // without the status bar tick.
                if (idleMillis > 120000L) {
                    this.lastAttemptTime = 0L;
                    this.session.session.getClient().sendCommand(1, false);
                    return;
                }
                if (idleMillis > 60000L && !this.keepAliveResent) {
                    this.session.session.getClient().sendCommand(100, new MessageCipher(), false);
                    this.keepAliveResent = true;
                }
            }
        } else {
            if (this.lastAttemptTime != 0L) {
                // Data arrived again, so the pending probe ends.
                this.lastAttemptTime = 0L;
            }
        }
        this.session.statusBar.tick();
        // With idle switching on and at least one account node, every tick that gets here requests
        // an icon refresh.
        if (this.session.userPrefs.idleMinutes != 0 && !this.session.rootNode.isLeaf()) {
            this.needsIconRefresh = true;
        }
    }

    public void runSwingUpdate() {
        // Rechecked on the Swing thread because the session may have reconnected since the flag
        // was set; in that case the flag stays set.
        if (this.needsNodeRefresh && this.session.session.isDisconnected()) {
            this.needsNodeRefresh = false;
            Enumeration e = this.session.rootNode.children();
            while (e.hasMoreElements()) {
                ContactNode2 node = (ContactNode2)e.nextElement();
                ContactNode contact = (ContactNode)node.getUserObject();
                if (!(contact.getAccount() instanceof ChatContactList)) continue;
                node.removeAllChildren();
                contact.getAccount().setConnection(51, "");
                node.setColor(Color.red);
                contact.updateStatus(51, -1);
                this.session.treeModel.reload(node);
            }
        }
        if (this.needsIconRefresh) {
            this.needsIconRefresh = false;
            // switch accounts between status 55 and 59 depending on the desktop idle time
            boolean busyState = this.session.moduleContext.getDesktopExtensions().getIdleTime() > 60 * this.session.userPrefs.idleMinutes;
            boolean idleSaveState = false;
            boolean idleSaveAccountState = false;
            Enumeration e = this.session.rootNode.children();
            while (e.hasMoreElements()) {
                ContactNode2 node = (ContactNode2)e.nextElement();
                ContactNode contact = (ContactNode)node.getUserObject();
                ImClientBase account = contact.getAccount();
                if (busyState && account.getConnectionFlags() == 55) {
                    account.setConnection(59, "");
                    contact.updateStatus(59, 5);
                    this.session.treeModel.nodeChanged(node);
                    if (account instanceof ChatContactList) {
                        idleSaveAccountState = true;
                    }
                    idleSaveState = true;
                    continue;
                }
                if (busyState || account.getConnectionFlags() != 59) continue;
                account.setConnection(55, "");
                contact.updateStatus(55, 5);
                this.session.treeModel.nodeChanged(node);
                if (account instanceof ChatContactList) {
                    idleSaveAccountState = true;
                }
                idleSaveState = true;
            }
            // The server is told, with the old and new codes, only when a ChatContactList account
            // changed.
            if (idleSaveAccountState) {
                if (busyState) {
                    this.session.serverConnection.notifyContactStatus(55, 59);
                } else {
                    this.session.serverConnection.notifyContactStatus(59, 55);
                }
            }
            if (idleSaveState) {
                this.session.updateStatusButtons();
            }
        }
    }
}
