package app.messenger.ui;

import com.uvc.gui.html.QuoteBlockView;
import com.uvc.gui.html.RichEditorKit;
import com.uvc.ui.html.ExtendedStyleSheet;
import com.uvc.gui.icons.FilterIconProvider;

import java.awt.Cursor;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

public class MessageHtmlEditorKit extends RichEditorKit {
   boolean showQuotes = true;
   MessageBodyRenderer elementFilter;
   private boolean overLink = false;
   static final FilterIconProvider sharedStyle = new FilterIconProvider();

   void setElementFilter(MessageBodyRenderer elementFilter) {
      this.elementFilter = elementFilter;
   }

   @Override
   public void install(JEditorPane pane) {
      super.install(pane);
   }

   @Override
   public void deinstall(JEditorPane pane) {
      super.deinstall(pane);
   }

   protected ExtendedStyleSheet createStyleSheet(StyleSheet sheet) {
      return new MessageStyleSheet(sheet);
   }

   @Override
   public View create(Element element) {
      Object tag = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
      if (tag instanceof HTML.Tag && (HTML.Tag)tag == HTML.Tag.BLOCKQUOTE) {
         if (element.getAttributes().containsAttribute(HTML.Attribute.CLASS, "messagehistoryblock")) {
            return new HeaderBlockView(this, element, false);
         }

         if (element.getAttributes().containsAttribute(HTML.Attribute.CLASS, "messageheadersblock")) {
            return new HeaderBlockView(this, element, this.showQuotes);
         }

         if (!element.getAttributes().containsAttribute(HTML.Attribute.CLASS, "ident")) {
            return new QuoteBlockView(element, this.editorPane != null && !this.editorPane.isEditable(), this.elementFilter == null || this.elementFilter.isOutsideHistoryBlock(element));
         }
      }

      return super.create(element);
   }

   @Override
   public Cursor getDefaultCursor() {
      return this.overLink ? this.getLinkCursor() : super.getDefaultCursor();
   }

   @Override
   protected boolean handleMouseClick(MouseEvent event) {
      if (super.handleMouseClick(event)) {
         return true;
      } else if (!this.overLink && this.getLinkCursor() == this.editorPane.getCursor()) {
         return false;
      } else {
         Shape[] shapes = new Shape[1];
         View view = this.findViewAt(this.editorPane.getUI().getRootView(this.editorPane), event.getX(), event.getY(), shapes, false);
         if (view instanceof HeaderBlockView) {
            ((HeaderBlockView)view).handleClick(event.getPoint(), shapes[0]);
            return true;
         } else {
            return false;
         }
      }
   }

   @Override
   protected void handleMouseMove(MouseEvent event) {
      super.handleMouseMove(event);
      JEditorPane source = (JEditorPane)event.getSource();
      // a link cursor set elsewhere is left alone
      if (this.overLink || this.getLinkCursor() != source.getCursor()) {
         this.overLink = false;
         Cursor cursor = this.getDefaultCursor();
         float x = event.getX();
         float y = event.getY();
         Shape[] shapes = new Shape[1];
         View view = this.findViewAt(this.editorPane.getUI().getRootView(this.editorPane), x, y, shapes, false);
         if (view instanceof HeaderBlockView) {
            cursor = this.getLinkCursor();
            this.overLink = true;
         }

         if (source.getCursor() != cursor) {
            source.setCursor(cursor);
         }

      }
   }
}
