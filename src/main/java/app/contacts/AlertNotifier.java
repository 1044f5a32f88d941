/*
 * Turns messenger events into desktop popups and sounds, filtered by the user's preferences. A
 * caller first runs loadPreferences, then loadSounds to resolve one sound URL per event kind, and
 * may set an alert type that mutes popups or sounds. notifyEvent then decides separately whether
 * to show a popup and whether to play a sound, and the popup may wait for the contact's avatar to
 * load before it appears. A NEWALERT sound also records its window, and later tick calls replay
 * the alert sound while that window stays visible.
 */
package app.contacts;

import settings.SoundType;
import common.UserPreferences;

import com.uvc.AppContext;
import com.uvc.gui.icons.AvatarIcon;
import com.uvc.text.HtmlEscaper;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NetworkUtils;

import app.messenger.ui.NewMessageDialog;
import app.messenger.ui.Recipient;

import media.sound.SoundPlayer;

import java.awt.Frame;
import java.awt.Window;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;

public class AlertNotifier {
    private final AccessService app;
    private UserPreferences preferences;
    private final AppContext session;
    /**
     * Each sound URL stays null until loadSounds resolves it, and playSoundFor plays nothing for
     * an event whose URL is null.
     */
    private URL chatSoundUrl;
    private URL onlineSoundUrl;
    private URL instantMessageSoundUrl;
    private URL messageSentSoundUrl;
    private URL chatBeepSoundUrl;
    private URL newMessagesSoundUrl;
    private URL alertSoundUrl;
    private URL requestSoundUrl;
    private URL chatUpdateSoundUrl;
    /**
     * Window of the last NEWALERT whose sound played; tick watches it and clears it once it is
     * hidden.
     */
    private Window window;
    /**
     * Only the values 56 and 57 change behaviour in notifyEvent, so the default 0 mutes nothing.
     */
    private int alertType = 0;
    /**
     * Counts tick calls since the alert sound last repeated; it is reset to 0 on each replay and
     * when the window goes away.
     */
    private int tickCount = 0;

    AlertNotifier( AccessService app,  AppContext session) {
        this.app = app;
        this.session = session;
    }

    /**
     * Must run before loadSounds and notifyEvent: loadSounds does nothing while preferences is
     * null, and notifyEvent, showPopup and playSoundFor read preference fields without a null
     * check.
     */
    void loadPreferences() {
        this.preferences = (UserPreferences)this.session.getUserPreferenceData();
    }

    /**
     * Leaves every URL unchanged when either properties or preferences is null. Every event kind
     * except chat updates is looked up through the preferences with the same flags, so useDefaults
     * applies to all of them; the chat update sound always comes from a bundled resource, whatever
     * properties holds.
     */
    void loadSounds(Properties properties, boolean useDefaults) {
        if (properties == null || this.preferences == null) {
            return;
        }

        this.chatSoundUrl = this.preferences.getSoundUrl(SoundType.CHAT, properties, useDefaults, true);
        this.onlineSoundUrl = this.preferences.getSoundUrl( SoundType.ONLINE, properties, useDefaults, true);
        this.chatBeepSoundUrl = this.preferences.getSoundUrl( SoundType.CHAT_BEEP, properties, useDefaults, true);
        this.instantMessageSoundUrl = this.preferences.getSoundUrl(SoundType.INSTANT_MESSAGE, properties, useDefaults, true);
        this.messageSentSoundUrl = this.preferences.getSoundUrl( SoundType.MESSAGE_SENT, properties, useDefaults, true);
        this.newMessagesSoundUrl = this.preferences.getSoundUrl( SoundType.NEW_MESSAGES, properties, useDefaults, true);
        this.alertSoundUrl = this.preferences.getSoundUrl( SoundType.ALERT, properties, useDefaults, true);
        this.requestSoundUrl = this.preferences.getSoundUrl( SoundType.REQUEST, properties, useDefaults, true);
        this.chatUpdateSoundUrl = NetworkUtils.getResourceUrl(false, "/Sounds/button-30.wav", this.getClass());
    }

    void setAlertType(int alertType) {
        this.alertType = alertType;
    }

    /**
     * The popup and the sound are decided separately, so muting one leaves the other. For example,
     * with alertType 57 and bit 1 set in popupMuteFlags57 but not in soundMuteFlags57, the popup
     * is dropped and the sound still plays. Only the lowest bit of each mute field is tested.
     */
    public void notifyEvent( AlertType type, String title, ContactNode contact, String text, Window window, Runnable onClick) {
        boolean suppressPopup = false;
        boolean suppressSound = false;
        // Alert types 56 and 57 have their own mute flags for popups and sounds
        if (this.alertType == 57 && (this.preferences.popupMuteFlags57 & 1) > 0) {
            suppressPopup = true;
        }

        if (this.alertType == 56 && (this.preferences.popupMuteFlags56 & 1) > 0) {
            suppressPopup = true;
        }

        if (this.alertType == 57 && (this.preferences.soundMuteFlags57 & 1) > 0) {
            suppressSound = true;
        }

        if (this.alertType == 56 && (this.preferences.soundMuteFlags56 & 1) > 0) {
            suppressSound = true;
        }

        if (!suppressPopup) {
            boolean handled = false;
            // The avatar path is tried only for a contact with a non-zero user id and an available
            // recipient list; otherwise handled stays false.
            if (contact != null && contact.getUserId() != 0 && this.app.getRecipientList(true) != null) {
                Recipient recipient = Recipient.fromUserCode(contact.getUserId());
                // When loadNow reports the request handled, the popup is shown from the callback,
                // possibly later, and not again below; a default avatar is replaced by no icon.
                handled = this.app.getRecipientList(true).loadNow(recipient, () -> {

                    AvatarIcon icon = recipient.view;

                    if (this.app.getRecipientList(true).isDefaultAvatar(recipient.view)) {
                        icon = null;
                    }

                    this.showPopup(type, title, icon, contact, text, window, onClick);
                });
            }

            // Fallback when no avatar load was started: the popup appears at once without an icon.
            if (!handled) {
                this.showPopup(type, title, (Icon)null, contact, text, window, onClick);
            }
        }

        if (!suppressSound) {
            // The sound needs no icon, so null is passed whatever avatar the popup used.
            this.playSoundFor(type, title, (Icon)null, contact, text, window, onClick);
        }

    }
    /**
     * Builds an HTML message and passes it to the desktop notifier with a click action. Only the
     * types in the chain below can show a popup, each gated by its own preference; any other type,
     * such as CHATBEEP or CHATUPDATE, shows nothing.
     */
    private void showPopup( AlertType type, String title, Icon icon, ContactNode contact, String text, Window window, Runnable onClick) {
        Runnable final_r = onClick;
        // Without a window the click simply runs onClick. With one, the click raises the window,
        // or, for a USERONLINE event that has a contact, opens a ContactMenu on that single
        // contact and sends action 2 instead; onClick runs afterwards in both cases.
        if (window != null) {
            final_r = () -> {
                if (type != AlertType.USERONLINE || contact == null) {
                    window.toFront();
                    // Frame state 1 is ICONIFIED and 0 is NORMAL, so a minimized frame is restored
                    // as well as raised.
                    if (window instanceof Frame && ((Frame)window).getState() == 1) {
                        ((Frame)window).setState(0);
                    }

                    if (type == AlertType.NEWMESSAGES) {
                        this.session.activate();
                        this.app.getMessageDispatcher().focusAndSelect();
                    } else if (type == AlertType.MESSAGESENT) {
                        this.session.activate();
                        this.app.getMessageDispatcher().selectFirstPending();
                    }
                } else {
                    ContactNode[] contacts = new ContactNode[1];
                    contacts[0] = contact;
                    (new ContactMenu(this.app, this.session, contacts)).sendAction(2);
                }

                if (onClick != null) {
                    onClick.run();
                }

            };
        }

        // Truncation happens before escaping, so an escape sequence is never cut in half: a
        // 60-character text becomes its first 50 characters plus "...", and only then is escaped.
        String shortText = text;
        if (text != null) {
            if (text.length() > 50) {
                shortText = text.substring(0, 50) + "...";
            }

            shortText = HtmlEscaper.INSTANCE.escape(shortText);
        }

        // The title is escaped while the tags around it stay raw. Chat messages add the localized
        // "says" and a colon; NEWMESSAGES and MESSAGESENT leave out the line break, so their text
        // follows on the same line as the title.
        String header = "<html><p><b><u>" + HtmlEscaper.INSTANCE.escape(title);
        String footer = "</p></html>";
        String heading;
        if (type == AlertType.NEWCHATMESSAGE) {
            heading = header + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "says") + ":</u></b><br>";
        } else if (type != AlertType.NEWMESSAGES && type != AlertType.MESSAGESENT) {
            heading = header + "</u></b><br>";
        } else {
            heading = header + "</u></b>";
        }

        // The display times passed differ: 7500 for a contact coming online, 5000 for NEWMESSAGES
        // and 10000 for the rest.
        if (type == AlertType.USERONLINE && this.preferences.showOnlinePopup) {
            this.session.getDesktopExtensions().notifyMessage(icon, heading + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_just_come_Online...") + footer, 7500, 0, final_r);
        } else if (type == AlertType.NEWCHATMESSAGE && this.preferences.showChatPopup) {
            this.session.getDesktopExtensions().notifyMessage(icon, heading + shortText + footer, 10000, 0, final_r);
        } else if (type == AlertType.NEWMESSAGE && this.preferences.showMessagePopup) {
            this.session.getDesktopExtensions().notifyMessage(icon, heading + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "New_message...") + footer, 10000, 0, final_r);
        } else if (type == AlertType.NEWINSTANTMESSAGE && this.preferences.showMessagePopup) {
            this.session.getDesktopExtensions().notifyMessage(icon, heading + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Just_sent_you_an<br>instant_message...") + footer, 10000, 0, final_r);
        } else if (type == AlertType.NEWMESSAGES && this.preferences.showMessagePopup) {
            this.session.getDesktopExtensions().notifyMessage(icon, heading + shortText + "<br>" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "New_Message(s)") + footer, 5000, 0, final_r);
        } else if (type == AlertType.NEWREQUEST && this.preferences.showMessagePopup) {
            this.session.getDesktopExtensions().notifyMessage(icon, heading + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Just_sent_you_an<br>instant_request...") + footer, 10000, 0, final_r);
        } else if (type == AlertType.NEWALERT && this.preferences.showMessagePopup) {
            this.session.getDesktopExtensions().notifyMessage(icon, heading + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "New_alert...") + footer, 10000, 0, final_r);
        } else if (type == AlertType.NEWEMAILMESSAGE && this.preferences.showMessagePopup) {
            this.session.getDesktopExtensions().notifyMessage(icon, heading + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "NewEmailMessageAlert") + footer, 10000, 0, final_r);
        } else if (type == AlertType.MESSAGESENT && this.preferences.showSentPopup) {
            this.session.getDesktopExtensions().notifyMessage(icon, heading + shortText + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MessagesSentSuccessfully") + footer, 10000, 0, final_r);
        } else if (type == AlertType.NEWMSNEMAIL && this.preferences.showMessagePopup) {
            this.session.getDesktopExtensions().notifyMessage(icon, heading + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "NewMsnEmailMessageAlert") + footer, 10000, 0, final_r);
        }

    }


    /**
     * Each type reaches at most one URL, and a disabled preference leaves that type with no sound.
     * NEWMESSAGE shares the beep with CHATBEEP, and both email types share the new-messages sound.
     */
    private void playSoundFor( AlertType type, String title, Icon icon, ContactNode contact, String text, Window window, Runnable onClick) {
        URL soundUrl = null;
        if (type == AlertType.USERONLINE && this.preferences.playOnlineSound) {
            soundUrl = this.onlineSoundUrl;
        } else if (type == AlertType.NEWCHATMESSAGE && this.preferences.playChatSound) {
            soundUrl = this.chatSoundUrl;
        } else if (type == AlertType.NEWMESSAGE || type == AlertType.CHATBEEP) {
            if (this.preferences.playBeepSound) {
                soundUrl = this.chatBeepSoundUrl;
            }
        } else if (type == AlertType.NEWINSTANTMESSAGE && this.preferences.playInstantMessageSound) {
            soundUrl = this.instantMessageSoundUrl;
        } else if (type == AlertType.NEWMESSAGES || type == AlertType.NEWEMAILMESSAGE || type == AlertType.NEWMSNEMAIL) {
            if (this.preferences.playNewMessagesSound) {
                soundUrl = this.newMessagesSoundUrl;
            }
        } else if (type == AlertType.NEWREQUEST && this.preferences.playRequestSound) {
            soundUrl = this.requestSoundUrl;
        } else if (type == AlertType.NEWALERT && this.preferences.playAlertSound) {
            soundUrl = this.alertSoundUrl;
            // Storing the window starts the repeat cycle that tick drives.
            this.window = window;
        } else if ((type != AlertType.NEWREFRESHCACHEMESSAGE || !this.preferences.playInstantMessageSound) && type == AlertType.MESSAGESENT && this.preferences.playSentSound) {
            soundUrl = this.messageSentSoundUrl;
        } else if (type == AlertType.CHATUPDATE && (this.preferences.optionFlags & 8) == 0) {
            soundUrl = this.chatUpdateSoundUrl;
        }

        if (soundUrl != null) {
            this.playSoundInBackground(soundUrl);
        }

    }

    // Repeats the alert sound every 60 ticks while the alert window stays visible
    void tick() {
        // With a window open across 120 calls the sound replays twice, on the 60th and the 120th
        // call. Once the window is hidden the cycle ends until the next NEWALERT sound stores a
        // window again.
        if (this.window != null) {
            if (!this.window.isVisible()) {
                this.window = null;
                this.tickCount = 0;
            } else {
                ++this.tickCount;
                if (this.tickCount < 60) {
                    return;
                }

                this.tickCount = 0;
                this.playSoundInBackground(this.alertSoundUrl);
                // A NewMessageDialog is also asked for user attention on each replay.
                if (this.window instanceof NewMessageDialog) {
                    ((NewMessageDialog)this.window).requestAttention();
                }
            }
        }

    }

    /**
     * Playback is handed to the session's thread pool, so the caller does not wait for the sound.
     */
    private void playSoundInBackground(final URL url) {
        this.session.getThreadPool().invokeInBackground(() -> {
            SoundPlayer.play(url);
        });
    }
}
