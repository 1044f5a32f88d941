/*
 * Keeps a list of (connection, session id) targets for one chat window and sends text messages and
 * file requests to every target. While no target exists, or while earlier messages are still
 * queued, messages go into pendingMessages so their order is kept until sendPending drains them.
 * The marker text "UVCSendFileCommand" is never sent as text; instead it makes the window send its
 * pendingFiles. Most target accesses lock on the targets list itself.
 */
package app.chat;

import com.uvc.utils.LocaleUtils;

import app.contacts.ContactNode;
import app.contacts2.ImClientBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class GroupMenuHandler {
  /**
   * Holds text waiting to be sent. addPending fills it, and only sendPending empties it, after
   * every entry has gone to one connection.
   */
  final ArrayList pendingMessages = new ArrayList();
  private final ArrayList targets = new ArrayList();
  private final ChatLinePanel chatWindow;

  GroupMenuHandler(ChatLinePanel chatLinePanel) {
    this.chatWindow = chatLinePanel;
  }

  /**
   * Asks each target's connection to send its own pending output for that session, then forgets
   * all targets, so the next send finds none and queues again.
   */
  void flush() {
    for (Target target : (ArrayList<Target>) targets) {
      target.connection.sendPending(target.sessionId);
    }
    this.targets.clear();
  }

  /**
   * There are three paths. With no target, the message is queued and the contact's account is
   * called via deleteGroup with the handle and display name. With messages already queued, it is
   * queued behind them. Otherwise it goes to every target now, and false comes back only if a
   * direct send failed.
   */
  public boolean send(ContactNode contact, String message) {
    if (!containsConnection(null)) {
      addPending(message);
      contact.getAccount().deleteGroup(contact.getHandle(), contact.getDisplayName());
    } else if (hasPending()) {
      addPending(message);
    } else if (!sendToTargets(message, null)) {
      return false;
    }
    return true;
  }

  void addPending(String message) {
    this.pendingMessages.add(message);
  }

  boolean hasPending() {
    return this.pendingMessages.size() > 0;
  }

  public void addTarget(ImClientBase connection, String sessionId) {
    synchronized (this.targets) {
      this.targets.add(new Target(connection, sessionId));
    }
  }

  public void removeTarget(ImClientBase connection, String sessionId) {
    synchronized (this.targets) {
      Target target = findTarget(connection, sessionId);
      if (target != null) {
        this.targets.remove(target);
      }
    }
  }

  // A null connection asks whether any target is registered at all
  public boolean containsConnection(ImClientBase connection) {
    synchronized (this.targets) {
      if (connection == null) {
        return !this.targets.isEmpty();
      }
      Iterator iterator = this.targets.iterator();
      while (iterator.hasNext()) {
        if (((Target) iterator.next()).connection == connection) {
          return true;
        }
      }
      return false;
    }
  }

  Target findTarget(ImClientBase connection, String sessionId) {
    synchronized (this.targets) {
      for (Target target : (ArrayList<Target>) targets) {
        if (target.connection == connection && target.sessionId.equals(sessionId)) {
          return target;
        }
      }
      return null;
    }
  }

  boolean hasTargets() {
    return this.targets.size() > 0;
  }

  void sendPending(ImClientBase connection, String sessionId) {
    if (this.pendingMessages.size() > 0) {
      // Sends the entries to the one given connection and session in queue order, and clears the
      // queue afterwards whatever sendTextTo returned.
      for (String message : (ArrayList<String>) pendingMessages) {
        sendTextTo(connection, message, sessionId);
      }
      this.pendingMessages.clear();
    }
  }

  private boolean sendTextTo(ImClientBase connection, String message, String sessionId) {
    // The file marker sends the window's pendingFiles once and then clears them. With nothing
    // pending it still counts as sent.
    if (message.equals("UVCSendFileCommand")) {
      File[] files = this.chatWindow.pendingFiles;
      if (files != null) {
        this.chatWindow.sendFiles(connection, sessionId, files);
        this.chatWindow.appendNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_Send_file_request_sent._Waiting_for_reply..._---"), 1, connection);
        this.chatWindow.pendingFiles = null;
      }
      return true;
    }
    return connection.sendMessage(sessionId, message, this.chatWindow.styles.messageStyle);
  }

  /**
   * Takes the session id of the first target on the contact's account. Without one it calls
   * deleteGroup, and with one it calls setContactNote; either way it returns that call's result.
   */
  boolean sendVia(ContactNode contact)
  {
    ImClientBase connection = contact.getAccount();
    String sessionId = null;
    synchronized (this.targets)
    {
      for (Target target : (ArrayList<Target>) targets)
      {
        if (connection == target.connection) {
          sessionId = target.sessionId;
          break;
        }
      }
    }
    if (sessionId == null) {
      return connection.deleteGroup(contact.getHandle(), contact.getDisplayName());
    }
    return connection.setContactNote(sessionId, contact.getHandle(), contact.getDisplayName());
  }

  void notifyTargets(String message, boolean flag) {
    synchronized (this.targets) {
      for (Target target : (ArrayList<Target>) targets) {
        ImClientBase imConnection = target.connection;
        imConnection.authorizeContact(target.sessionId, message, flag);
      }
    }
  }

  boolean sendToTargets(String command, ImClientBase excluded) {
    // The files are read once before the loop. So although pendingFiles is cleared after the first
    // target, every later target still gets the same array.
    File[] files = this.chatWindow.pendingFiles;
    boolean sent = true;
    synchronized (this.targets) {
      for (Target target : (ArrayList<Target>) targets) {
        if (excluded == target.connection) {
          continue;
        }
        if (command.equals("UVCSendFileCommand")) {
          if (files != null) {
            this.chatWindow.sendFiles(target.connection, target.sessionId, files);
            this.chatWindow.appendNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_Send_file_request_sent._Waiting_for_reply..._---"), 1, target.connection);
            this.chatWindow.pendingFiles = null;
          }
        } else if (!target.connection.sendMessage(target.sessionId, command, this.chatWindow.styles.messageStyle)) {
          sent = false;
        }
      }
    }
    return sent;
  }

  void sendFiles(File[] files) {
    synchronized (this.targets) {
      for (Target target : (ArrayList<Target>) targets) {
        this.chatWindow.sendFiles(target.connection, target.sessionId, files);
      }
    }
  }
}
