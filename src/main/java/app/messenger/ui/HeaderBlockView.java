/*
 * Collapsible block view for message HTML that draws a header bar and switches between expanded
 * and collapsed height on click. Elements with class messageheadersblock get no side insets, no
 * gradient or icon, and a collapsed height fitted to their first child. Other blocks get a
 * gradient header, a border and an icon, and start out collapsible. Expanding such a block the
 * first time calls the kit's element filter, and toggling a messageheadersblock stores its
 * expanded state in the kit's showQuotes flag.
 */
package app.messenger.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;

final class HeaderBlockView
extends com.uvc.ui.html.CollapsibleBlockView
{
   private short leftInset;
   private short rightInset;
   private short bottomInset;
   /**
    * True until the first expansion of a block without the messageheadersblock class; that
    * expansion uses a fixed span of 50 and notifies the filter, and later ones use the full
    * preferred span.
    */
   private boolean collapsible;
   final MessageHtmlEditorKit owner;


   HeaderBlockView(MessageHtmlEditorKit kit, Element element, boolean expanded)
   {
      super(element, true, expanded);
      this.leftInset = 20;
      this.rightInset = 4;
      this.bottomInset = 2;
      this.collapsible = false;
      this.owner = kit;
      if(element.getAttributes().containsAttribute(HTML.Attribute.CLASS, "messageheadersblock"))  {
         this.leftInset = 0;
         this.rightInset = 0;
         this.bottomInset = 4;
      } else {
         this.collapsible = true;
      }

   }

   @Override
   public void paint(Graphics graphics, Shape shape)
   {
      if(this.getViewCount() == 0) {
         super.paint(graphics, shape);
      } else {
         Rectangle rectangle = shape instanceof Rectangle?(Rectangle)shape:shape.getBounds();
         if(!this.getElement().getAttributes().containsAttribute(HTML.Attribute.CLASS, "messageheadersblock")) {
            // Vertical gradient from light gray at the top of the allocation to a brighter gray at
            // its bottom.
            GradientPaint gradientPaint = new GradientPaint(0.0F, (float)rectangle.y, Color.lightGray, 0.0F, (float)(rectangle.y + rectangle.height), Color.lightGray.brighter());
            Graphics2D graphics2D = (Graphics2D)graphics;
            graphics2D.setPaint(gradientPaint);
            // The header band is the header height plus 2: a header of 16 gives an 18-pixel fill
            // starting 2 pixels below the top.
            int headerHeight = (int)this.getHeaderHeight() + 2;
            graphics2D.fillRect(rectangle.x - 2, rectangle.y + 2, rectangle.width - 1, headerHeight);
            graphics.setColor(Color.lightGray);
            graphics.drawRect(rectangle.x - 2, rectangle.y + 2, rectangle.width - 1, rectangle.height - 3);
            if(this.isExpanded()) {
               graphics.setColor(new Color(248, 248, 248));
               // When expanded, the body below the header band is filled near-white, one pixel
               // inside the drawn border.
               graphics.fillRect(rectangle.x - 1, rectangle.y + 2 + headerHeight, rectangle.width - 2, rectangle.height - 3 - headerHeight);
            }

            MessageHtmlEditorKit.sharedStyle.paintIcon(this.getContainer(), graphics, rectangle.x + 2, rectangle.y + 2);
         }

         this.paintContent(graphics, shape, rectangle);
      }
   }

   protected boolean handleClick(Point point, Shape shape)
   {
      boolean handled = true;
      if(this.getViewCount() == 0) {
         return false;
      } else {
         Rectangle bounds = shape.getBounds();
         // While collapsed, containsPoint accepts any click; while expanded, only clicks in the
         // top band of collapsed height toggle the block.
         if(!this.containsPoint(point.x, point.y, bounds)) {
            handled = false;
         } else {
            this.setExpanded(!this.isExpanded());
            if(this.isExpanded()) {
               if(this.collapsible) {
                  this.collapsible = false;
                  this.setDisplaySpan(50.0F);
                  if(this.owner.elementFilter != null) {
                     this.owner.elementFilter.onHistoryLinkClick(this.getElement());
                  }
               } else {
                  this.setDisplaySpan(super.getPreferredSpan(1));
               }
            } else {
               this.setDisplaySpan(this.getCollapsedSpan());
            }

            if(this.getElement().getAttributes().containsAttribute(HTML.Attribute.CLASS, "messageheadersblock")) {
               this.owner.showQuotes = this.isExpanded();
            }
         }

         return handled;
      }
   }

   protected boolean containsPoint(int x, int y, Rectangle rectangle)
   {
      return !this.isExpanded()?true:y < rectangle.y + this.getCollapsedSpan();
   }

   @Override
   protected float getCollapsedSpan()
   {
      // For messageheadersblock, the collapsed height is the first child's vertical preferred span
      // plus top inset 4, bottom inset 4 and 5 extra; a child of 14 gives 27.
      return this.getViewCount() != 0 && this.getElement().getAttributes().containsAttribute(HTML.Attribute.CLASS, "messageheadersblock")?this.getView(0).getPreferredSpan(1) + (float)this.getTopInset() + (float)this.getBottomInset() + 5.0F:super.getCollapsedSpan();
   }

   protected short getLeftInset()
   {
      return this.leftInset;
   }

   protected short getRightInset()
   {
      return this.rightInset;
   }

   protected short getTopInset()
   {
      return 4;
   }

   protected short getBottomInset()
   {
      return this.bottomInset;
   }
     
} // end HeaderBlockView class
