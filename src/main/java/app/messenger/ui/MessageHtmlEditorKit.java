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

   /** Show the whole message (all headers) rather than the reading view. */
   boolean fullView = false;
   /** Remote content (images from the net) is blocked while set. */
   boolean restrictContent = false;
   /** The blocked-content notice was shown for the body last rendered. */
   boolean overlayUsed = false;
   /** The body refers to attachments by content id ("cid:"); embeddedReferences holds those ids. */
   boolean hasEmbeddedContent = false;
   final java.util.Set<String> embeddedReferences = new java.util.HashSet<>();
   /** The attachments of the message shown; "cid:" images are taken from their local files. */
   core.attachments.MessageAttachment[] attachments;
   private final java.util.Map<String, javax.swing.Icon> registeredImages = new java.util.HashMap<>();
   private javax.swing.JPanel blockedContentPanel;
   private javax.swing.JPanel contentPanel;
   private boolean showBlockedPanel;
   private boolean sandboxed;
   private float zoom = 1.0f;

   /**
    * The panels of the blocked-content notice: blockedPanel is shown in mainPanel when remote content
    * was blocked (if showBlockedPanel); sandboxed runs may not load remote content at all.
    */
   void setupContentPanels(javax.swing.JPanel blockedPanel, javax.swing.JPanel mainPanel,
         com.uvc.services.ThreadPoolInterface threadPool, boolean showBlockedPanel, boolean sandboxed) {
      this.blockedContentPanel = blockedPanel;
      this.contentPanel = mainPanel;
      this.showBlockedPanel = showBlockedPanel;
      this.sandboxed = sandboxed;
   }

   /** The font family the body text is shown in (null or empty: the style sheet's). */
   void setFontFamily(String family) {
      if (family != null && !family.isEmpty()) {
         this.getStyleSheet().addRule("body { font-family: " + family + "; }");
      }
   }

   /** Text size factor of the body (1: as the body's own sizes have it); the body shown is drawn again at it. */
   void setZoom(float zoom) {
      this.zoom = zoom <= 0 ? 1.0f : zoom;
      if (this.editorPane != null && this.editorPane.getDocument() instanceof ZoomedDocument) {
         ((ZoomedDocument) this.editorPane.getDocument()).redraw();
      }
   }

   /** The body's document: its style sheet gives every font at the kit's zoom, which the document does not hold or write. */
   @Override
   public javax.swing.text.Document createDefaultDocument() {
      StyleSheet sheet = new StyleSheet() {
         @Override
         public java.awt.Font getFont(javax.swing.text.AttributeSet attributes) {
            java.awt.Font font = super.getFont(attributes);
            return zoom == 1.0f ? font : font.deriveFont(font.getSize2D() * zoom);
         }
      };
      sheet.addStyleSheet(this.getStyleSheet());
      ZoomedDocument document = new ZoomedDocument(sheet);
      document.setParser(this.getParser());
      document.setAsynchronousLoadPriority(4);
      document.setTokenThreshold(100);
      return document;
   }

   private static final class ZoomedDocument extends javax.swing.text.html.HTMLDocument {
      ZoomedDocument(StyleSheet sheet) {
         super(sheet);
      }

      /** Tells the views that every element changed, so they take their fonts again. */
      void redraw() {
         this.writeLock();
         try {
            DefaultDocumentEvent event = new DefaultDocumentEvent(0, this.getLength(), javax.swing.event.DocumentEvent.EventType.CHANGE);
            event.end();
            this.fireChangedUpdate(event);
         } finally {
            this.writeUnlock();
         }
      }
   }

   /** Forgets what the last body left: embedded references, registered images, the blocked notice. */
   void reset() {
      this.embeddedReferences.clear();
      this.hasEmbeddedContent = false;
      this.registeredImages.clear();
      this.overlayUsed = false;
      if (this.blockedContentPanel != null) {
         this.blockedContentPanel.setVisible(false);
      }
   }

   /** An image the body shows as <img src="uvcimage:id">. */
   void registerImage(String id, javax.swing.Icon image) {
      this.registeredImages.put(id, image);
   }

   /** Collects the content ids the body's images refer to ("cid:..."). */
   void scanEmbeddedReferences() {
      this.embeddedReferences.clear();
      if (this.editorPane != null && this.editorPane.getDocument() instanceof javax.swing.text.html.HTMLDocument) {
         javax.swing.text.html.HTMLDocument document = (javax.swing.text.html.HTMLDocument) this.editorPane.getDocument();
         javax.swing.text.ElementIterator iterator = new javax.swing.text.ElementIterator(document);
         for (Element element = iterator.first(); element != null; element = iterator.next()) {
            Object src = element.getAttributes().getAttribute(HTML.Attribute.SRC);
            if (src != null && src.toString().regionMatches(true, 0, "cid:", 0, 4)) {
               this.embeddedReferences.add(src.toString().substring(4).trim());
            }
         }
      }
      this.hasEmbeddedContent = !this.embeddedReferences.isEmpty();
   }

   /** The view of an image element: a registered or embedded image, nothing for blocked remote content; null otherwise. */
   private View createImageView(Element element) {
      Object srcValue = element.getAttributes().getAttribute(HTML.Attribute.SRC);
      String src = srcValue == null ? "" : srcValue.toString().trim();
      if (src.startsWith("uvcimage:")) {
         javax.swing.Icon icon = this.registeredImages.get(src.substring(9));
         return icon == null ? null : new IconImageView(element, icon);
      }
      if (src.regionMatches(true, 0, "cid:", 0, 4)) {
         String contentId = src.substring(4).trim();
         for (int i = 0; this.attachments != null && i < this.attachments.length; i++) {
            core.attachments.MessageAttachment attachment = this.attachments[i];
            if (contentId.equals(attachment.getContentId()) && attachment.getLocalPath() != null) {
               java.io.File file = new java.io.File(attachment.getLocalPath());
               javax.swing.ImageIcon image = new javax.swing.ImageIcon(file.getPath());
               if (image.getIconWidth() > 0) {
                  return new IconImageView(element, new com.uvc.gui.html.ImageView(file,
                        new java.awt.Dimension(image.getIconWidth(), image.getIconHeight()), null));
               }
            }
         }
         return null;
      }
      if ((this.restrictContent || this.sandboxed) && (src.regionMatches(true, 0, "http:", 0, 5)
            || src.regionMatches(true, 0, "https:", 0, 6) || src.regionMatches(true, 0, "ftp:", 0, 4))) {
         this.overlayUsed = true;
         if (this.showBlockedPanel && this.blockedContentPanel != null) {
            final javax.swing.JPanel blocked = this.blockedContentPanel;
            final javax.swing.JPanel main = this.contentPanel;
            javax.swing.SwingUtilities.invokeLater(() -> {
               blocked.setVisible(true);
               if (main != null) {
                  main.revalidate();
               }
            });
         }
         return new IconImageView(element, null);
      }
      return null;
   }

   /** Paints an icon in place of an image element (no icon: takes no room). */
   private static final class IconImageView extends View {
      private final javax.swing.Icon icon;

      IconImageView(Element element, javax.swing.Icon icon) {
         super(element);
         this.icon = icon;
      }

      @Override
      public float getPreferredSpan(int axis) {
         if (this.icon == null) {
            return 0;
         }
         return axis == View.X_AXIS ? this.icon.getIconWidth() : this.icon.getIconHeight();
      }

      @Override
      public void paint(java.awt.Graphics g, Shape allocation) {
         if (this.icon != null) {
            java.awt.Rectangle r = allocation.getBounds();
            this.icon.paintIcon(this.getContainer(), g, r.x, r.y);
         }
      }

      @Override
      public Shape modelToView(int pos, Shape a, javax.swing.text.Position.Bias b) {
         java.awt.Rectangle r = a.getBounds();
         if (pos > this.getStartOffset()) {
            r.x += r.width;
         }
         r.width = 0;
         return r;
      }

      @Override
      public int viewToModel(float x, float y, Shape a, javax.swing.text.Position.Bias[] bias) {
         java.awt.Rectangle r = a.getBounds();
         bias[0] = javax.swing.text.Position.Bias.Forward;
         return x < r.x + r.width / 2 ? this.getStartOffset() : this.getEndOffset();
      }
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

      if (tag == HTML.Tag.IMG) {
         View imageView = this.createImageView(element);
         if (imageView != null) {
            return imageView;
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
