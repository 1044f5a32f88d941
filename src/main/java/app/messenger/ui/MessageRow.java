/*
 * Wraps a MessageData as a table row model, building its date cell and working out its text color
 * and cell style from the status flags, unread state, offline mode and categories. buildDateItem
 * can keep its cell in cachedItem until clearCache is called. buildStyle serves both buildDateItem
 * and applyStyle and may return one of the shared static styles, so applyStyle copies a style
 * before setting an icon on it.
 */
package app.messenger.ui;

import com.uvc.data.CategoryData;
import com.uvc.data.MessageRecipientData;
import com.uvc.gui.model.CellModel;
import com.uvc.ui.tree.ItemCallback;
import com.uvc.gui.table.CellStyle;
import com.uvc.ui.table.TextCell;
import com.uvc.utils.DateUtils;

import java.awt.Color;
import java.text.DateFormat;
import java.util.Date;

public final class MessageRow implements CellModel {
   public MessageData message;
   TextCell cachedItem, recipientItem;
   static final CellStyle defaultStyle = new CellStyle(null, null);
   static final CellStyle emphasizedStyle = new CellStyle(null, null,
         null, null, true, true);
   static final CellStyle redStyle = new CellStyle(null,
         Color.red, null, null, false, true);
   static final CellStyle redEmphasizedStyle = new CellStyle(null,
         Color.red, null, null, true, true);
   static final CellStyle grayStyle = new CellStyle(null,
         Color.lightGray, null, null, false, true);
   static final CellStyle grayEmphasizedStyle = new CellStyle(null,
         Color.lightGray, null, null, true, true);
   /**
    * Sort key for a null date, so such rows sort as time 0.
    */
   static Date epochDate = new Date(0);

   public MessageRow(MessageData message, ItemCallback callback) {
      this.message = message;
   }

   /**
    * Clears the display cache
    */
   void clearCache() {
      this.cachedItem = null;
   }

   @Override
   public String toString() {
      return (message.toString());
   }

   /**
    * With shouldCache set, a cached cell is returned whatever the other arguments are, so a change
    * of formats or categories needs clearCache first.
    */
   TextCell buildDateItem(Date source, DateFormat dayFormat,
                          DateFormat timeFormat, DateFormat messageFormat,
                          boolean wholeCycle, boolean shouldCache,
                          CategoryData[] categories) {
      if (shouldCache) {
         if (this.cachedItem != null) {
            return (this.cachedItem);
         }
      }
      TextCell output = new TextCell(
            "", buildStyle(categories), "");
      output.text = DateUtils.formatDate(
            source, dayFormat, timeFormat,
            messageFormat, false, wholeCycle);
      output.sortParam1 = (source != null ? source : epochDate);
      if (shouldCache) {
         this.cachedItem = output;
      }
      return (output);
   }

   void setRecipientText(MessageRecipientData[] from,
                         TextCell clonedPersonItem) {
      String text;
      
      // A null recipient string leaves the cell's existing text in place.
      text = MessageRecipientData.getRecipientStr(from, false);
      if (text == null) {
         return;
      }
      clonedPersonItem.text = text;
   }

   void applyStyle(TextCell item, CategoryData[] categories) {
      CellStyle target;

      target = buildStyle(categories);
      if((message.categoryName != null) && (message.categoryName.length() != 0)) {
         // Copy, so that the icon is not set on a shared style
         item.style = new CellStyle(target);
         item.style.icon = CategoryData.getIcon(
               CategoryData.getCategoriesFromString(categories,
                                                    message.categoryName, false), 60);
      } else {
         item.style = target;
      }
   }

   /**
    * With alwaysPickNormal set, the checks run in order: forced default, follow-up due gives red,
    * the first matching category's color, unread gives the override, and gray otherwise. Gray also
    * covers a category string that matches nothing. Otherwise, offline messages with no ack
    * required are light gray.
    */
   Color pickTextColor(Color foregroundOverride, boolean alwaysPickNormal,
                       boolean forceDefaultColor,
                       CategoryData[] categories) {
      CategoryData[] tempItems;

      if(alwaysPickNormal) {
         if(forceDefaultColor) {
            return (foregroundOverride);
         }
         if(message.isFollowUpDue()) {
            return (Color.RED);
         }
         if((message.categoryName != null) &&
               (message.categoryName.length() > 0)) {
            tempItems = CategoryData.getCategoriesFromString(
                  categories, message.categoryName, false);
            if(tempItems.length > 0) {
               return (tempItems[0].color);
            }
         } else if(message.isUnread()) {
            return (foregroundOverride);
         }
         return (Color.GRAY);
      } else {
         if(!message.requiresAck &&
               MessageData.app.getGlobalPool().isWorkingOffline()) {
            return (Color.lightGray);
         }
         return (foregroundOverride);
      }
   }

   /**
    * Checks run in order: status bit 0x2000 gives red, then offline with no ack gives gray, then a
    * category, then unread; each of these is bold when unread. The category case makes a new
    * style, so setting its color or bold flag never changes the shared static styles.
    */
   CellStyle buildStyle(CategoryData[] categories) {
      CategoryData[] tempItems;
      CellStyle fgColor = defaultStyle;

      if((message.statusFlags & 0x2000) > 0) {
         fgColor = redStyle;
         if(message.isUnread()) {
            fgColor = redEmphasizedStyle;
         }
      } else if(!message.requiresAck &&
            MessageData.app.getGlobalPool().isWorkingOffline()) {
         fgColor = grayStyle;
         if(message.isUnread()) {
            fgColor = grayEmphasizedStyle;
         }
      } else if((message.categoryName != null) &&
            (message.categoryName.length() > 0)) {
         tempItems = CategoryData.getCategoriesFromString(
               categories, message.categoryName, false);
         fgColor = new CellStyle(null, null);
         if(tempItems.length > 0) {
            fgColor.foreground = tempItems[0].color;
         }
         if(message.isUnread()) {
            fgColor.bold = true;
         }
      } else if(message.isUnread()) {
         fgColor = emphasizedStyle;
      }
      return (fgColor);
   }

   @Override
   public Object getPayload() {
      return (null);
   }

   @Override
   public ItemCallback getCallback() {
      return (null);
   }
}
