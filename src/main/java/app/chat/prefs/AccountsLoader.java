/*
 * Loads the account list in the background and installs it on the Swing thread. When the global
 * pool is offline, run loads nothing and runSwingUpdate shows an information message instead. In
 * both cases the table is refreshed and the wait cursor set by the panel is cleared.
 */
package app.chat.prefs;

import com.uvc.gui.BackgroundTask;
import com.uvc.gui.UiUtils;
import com.uvc.utils.LocaleUtils;

import java.util.ArrayList;

import javax.swing.JOptionPane;

class AccountsLoader implements BackgroundTask {
    /**
     * Passes the result from run to runSwingUpdate; it stays null when offline.
     */
    private ArrayList loadedAccounts;
    final VacationResponderPanel panel;

    AccountsLoader(final VacationResponderPanel vacationResponderPanel) {
        panel = vacationResponderPanel;
    }

    public void run() {
        if (!panel.application.getGlobalPool().isWorkingOffline()) {
            loadedAccounts = panel.collectAccounts();
        }
    }

    public void runSwingUpdate() {
        if (panel.application.getGlobalPool().isWorkingOffline()) {
            UiUtils.showMessage(panel, LocaleUtils
                    .getString("Resources/LocaleInfo", "ModuleNotAvailableOffline"),
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"),
                    JOptionPane.INFORMATION_MESSAGE, false);
        } else {
            panel.accountsModel.accounts = loadedAccounts;
        }
        panel.accountsModel.fireTableDataChanged();
        panel.parentDialog.setCursor(null);
    }
}
