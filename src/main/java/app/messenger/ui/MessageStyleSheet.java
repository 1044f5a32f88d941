/*
 * Style sheet subclass that wraps a given sheet and sets its margin size to 0.
 */
package app.messenger.ui;

import javax.swing.text.html.StyleSheet;

class MessageStyleSheet
extends com.uvc.ui.html.ExtendedStyleSheet
{
   private final int marginSize;
   private int leftPad;
   private int topPad;
   private int rightPad;
   private int bottomPad;


   public MessageStyleSheet(StyleSheet sheet)
   {
      super(sheet);
      this.marginSize = 0;
   }     
}
