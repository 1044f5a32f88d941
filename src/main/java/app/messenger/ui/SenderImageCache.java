/*
 * Keeps a most-recently-used cache of sender avatar icons keyed by recipient data and schedules
 * ImageLoadTask batches for misses. keys and values are parallel lists guarded by the values lock,
 * with the most recent entry at index 0; pending holds recipients waiting for a deferred load and
 * has its own lock. loadDeferred answers from the cache when it can, otherwise it starts a load at
 * once, debounces it, or adds the recipient to a delayed batch, and prepareImage turns the loaded
 * bytes into the icon that the task stores back. A cacheSize of zero leaves keys and values null,
 * and every method here that touches them checks cacheSize first.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.gui.icons.AvatarIcon;
import com.uvc.ui.images.ImageSizer;
import com.uvc.utils.LookUtils;

import java.awt.Image;
import java.util.LinkedList;
import java.util.concurrent.ScheduledFuture;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class SenderImageCache {
   /**
    * Base image for the default avatar.
    */
   private Image icon;
   private final AvatarIcon defaultAvatar;
   private int iconSize;
   final AppContext session;
   /**
    * Debounce timer for coalesced loads; it is cancelled and replaced on each new coalesced
    * request.
    */
   private ScheduledFuture flushTask;
   /**
    * Delayed task for non-coalesced deferred loads; a new one is scheduled only when none exists
    * or the last one has finished.
    */
   private ScheduledFuture batchTask;
   final int cacheSize;
   final LinkedList keys;
   final LinkedList values;
   final LinkedList pending;
   /**
    * Time when pending last went from empty to non-empty, or when the last forced flush ran.
    */
   private long lastQueueTime;

   public SenderImageCache(int iconSize, int cacheSize, AppContext session) {
      this.iconSize = 48;
      this.pending = new LinkedList();
      this.lastQueueTime = 0L;
      this.iconSize = iconSize;
      this.cacheSize = cacheSize;
      this.session = session;
      this.icon = (new ImageIcon(this.getClass().getResource("/Icons/ArtisticMan32.png"))).getImage();
      // Small sizes shrink the base image to 6 pixels below the icon size, so 24 gives 18×18.
      if (iconSize <= 32) {
         this.icon = ImageSizer.resize(this.icon, iconSize - 6, iconSize - 6, true);
      }

      // One shared default avatar, 2 pixels larger than iconSize.
      this.defaultAvatar = new AvatarIcon(this.icon, iconSize + 2, AvatarIcon.DEFAULT_COLOR, true);
      // A cache size of zero disables caching
      this.keys = cacheSize != 0 ? new LinkedList() : null;
      this.values = cacheSize != 0 ? new LinkedList() : null;
   }

   public void clear() {
      if (this.cacheSize == 0) {
         return;
      }

      synchronized(this.values) {
         this.keys.clear();
         this.values.clear();
      }
   }

   public void remove(Recipient recipient) {
      if (this.cacheSize == 0) {
         return;
      }

      synchronized(this.values) {
         int index = this.keys.indexOf(recipient.data);
         if (index != -1) {
            this.keys.remove(index);
            this.values.remove(index);
         }
      }

   }

   /**
    * Compares by identity against the shared default instance.
    */
   public boolean isDefaultAvatar(AvatarIcon avatar) {
      AvatarIcon defaultIcon = this.defaultAvatar;
      return avatar == defaultIcon;
   }

   public AvatarIcon getDefaultAvatar() {
      // The same instance goes to every caller, so its border color is reset on each request.
      this.defaultAvatar.setBorderColor(AvatarIcon.DEFAULT_COLOR);
      return this.defaultAvatar;
   }

   /**
    * A zero delay loads this recipient alone in the background, without going through pending.
    */
   public boolean loadNow(Recipient recipient, Runnable callback) {
      return this.loadDeferred(recipient, 0L, false, callback);
   }

   /**
    * Returns true when the icon is served from the cache or a load is queued. It returns false
    * only when the pool is disconnected and local caching is off, and then the callback is not
    * stored.
    */
   public boolean loadDeferred(Recipient recipient, long delay, boolean coalesce, Runnable callback) {
      if (this.cacheSize != 0) {
         synchronized(this.values) {
            int index = this.keys.indexOf(recipient.data);
            if (index != -1) {
               // Move the hit to the front of the cache
               AvatarIcon cached = (AvatarIcon)this.values.get(index);
               // An entry already at the front is left in place.
               if (index != 0) {
                  this.keys.remove(index);
                  this.values.remove(index);
                  this.keys.add(0, recipient.data);
                  this.values.add(0, cached);
               }

               recipient.view = cached;
               if (callback != null) {
                  // Even on a hit the callback is posted to the Swing event thread, not run
                  // inline.
                  SwingUtilities.invokeLater(callback);
               }

               return true;
            }
         }
      }

      if (this.session.getGlobalPool().isDisconnected() && !this.session.getGlobalPool().isLocalCachingEnabled()) {
         return false;
      } else {
         if (delay != 0L && coalesce) {
            synchronized(this.pending) {
               // A recipient that is already queued keeps its first callback, and the new one is
               // not stored.
               if (this.pending.contains(recipient)) {
                  return true;
               }

               if (this.pending.isEmpty()) {
                  this.lastQueueTime = System.currentTimeMillis();
               }

               Recipient.setCallbackOf(recipient, callback);
               this.pending.add(recipient);
               // Each new request cancels the pending flush and schedules a new task over a
               // snapshot of everything pending; cancel(false) does not interrupt a task that is
               // already running.
               if (this.flushTask != null) {
                  this.flushTask.cancel(false);
               }

               ImageLoadTask task = new ImageLoadTask(this, (Recipient[])this.pending.toArray(new Recipient[this.pending.size()]), true);
               // Flushes at once when more than one recipient is waiting and over 1000 ms have
               // passed since lastQueueTime, so a steady stream cannot postpone the load forever.
               // With delay 500 and requests every 300 ms, the requests at 300, 600 and 900 only
               // reschedule, and the one at about 1200 ms runs the batch immediately.
               if (this.pending.size() > 1 && System.currentTimeMillis() - this.lastQueueTime > 1000L) {
                  this.lastQueueTime = System.currentTimeMillis();
                  this.session.getThreadPool().invokeInBackground(task);
               } else {
                  this.flushTask = this.session.getThreadPool().schedule(task, delay);
               }

               return true;
            }
         } else if (delay != 0L) {
            synchronized(this.pending) {
               Recipient.setCallbackOf(recipient, callback);
               this.pending.add(recipient);
               if (this.batchTask == null || this.batchTask.isDone()) {
                  // Null items make the task snapshot pending when it runs, so it takes in every
                  // recipient added before then.
                  ImageLoadTask task = new ImageLoadTask(this, (Recipient[])null, true);
                  this.batchTask = this.session.getThreadPool().schedule(task, delay);
               }

               return true;
            }
         } else {
            Recipient.setCallbackOf(recipient, callback);
            // removeFromPending is false because this recipient was never added to pending.
            this.session.getThreadPool().invokeInBackground(new ImageLoadTask(this, new Recipient[]{recipient}, false));
            return true;
         }
      }
   }

   /**
    * A null buffer yields the shared default avatar. Otherwise the bytes are decoded and scaled to
    * iconSize, and the avatar is drawn 2 pixels larger, with a null border color under the native
    * look.
    */
   public AvatarIcon prepareImage(Recipient recipient) {
      AvatarIcon avatar;
      if (recipient.buffer == null) {
         avatar = this.getDefaultAvatar();
         recipient.view = avatar;
      } else {
         Image image = (new ImageIcon(recipient.buffer)).getImage();
         avatar = new AvatarIcon(ImageSizer.resize(image, this.iconSize, this.iconSize, true), this.iconSize + 2, LookUtils.isNativeLook() ? null : AvatarIcon.DEFAULT_COLOR, false);
         recipient.view = avatar;
      }

      return avatar;
   }
}
