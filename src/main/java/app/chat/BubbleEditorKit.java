/*
 * A styled editor kit that serves as its own view factory and listens to the editor's mouse so
 * chat bubbles can show hover tooltips and react to clicks. install keeps the pane and attaches
 * one BubbleMouseListener, and deinstall detaches it. The listener calls onMouseMoved,
 * onMouseExited and onMouseClicked, which use findViewAt to walk the view tree from the root to
 * the bubble paragraph under the pointer. hoveredView remembers which view last had the pointer,
 * so that view's tooltip is cleared when the pointer moves to another view or leaves the pane.
 */
package app.chat;

import com.uvc.gui.PrintableEditor;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class BubbleEditorKit extends StyledEditorKit implements ViewFactory {
   /**
    * Set by install and cleared by deinstall. create passes it to each BubbleParagraphView, so a
    * paragraph built while it is null gets null.
    */
   private JEditorPane editorPane;
   private final BubbleMouseListener mouseHandler;
   /**
    * Default bubble fill, used by BubbleParagraphView.paint when the paragraph has no background
    * attribute.
    */
   static final Color BUBBLE_COLOR = new Color(0xc0, 0xd0, 0xd0);
   /**
    * Compared by identity on each move, so a tooltip is cleared only when the pointer reaches a
    * different view.
    */
   View hoveredView = null;

   public BubbleEditorKit() {
      this.mouseHandler = new BubbleMouseListener(this);
   }

   @Override
   public void install(JEditorPane c) {
      // Kept so that create and the mouse callbacks can reach the pane.
      this.editorPane = c;
      super.install(c);
      // A PrintableEditor takes the listener through its own setters. Any other pane gets it as an
      // ordinary mouse and motion listener.
      if (this.editorPane instanceof PrintableEditor) {
         ((PrintableEditor)this.editorPane).setMouseListener(this.mouseHandler);
         ((PrintableEditor)this.editorPane).setMouseMotionListener(this.mouseHandler);
      } else {
         this.editorPane.addMouseListener(this.mouseHandler);
         this.editorPane.addMouseMotionListener(this.mouseHandler);
      }

   }

   @Override
   public void deinstall(JEditorPane c) {
      super.deinstall(c);
      // After the first deinstall the field is null, so a repeat call does nothing here.
      if(this.editorPane != null) {
         if (this.editorPane instanceof PrintableEditor) {
            ((PrintableEditor)this.editorPane).setMouseListener((MouseListener)null);
            ((PrintableEditor)this.editorPane).setMouseMotionListener((MouseMotionListener)null);
         }

         // Runs for every pane type, including a PrintableEditor whose setters were just given
         // null.
         this.editorPane.removeMouseListener(this.mouseHandler);
         this.editorPane.removeMouseMotionListener(this.mouseHandler);
         this.editorPane = null;
      }

   }

   @Override
   public ViewFactory getViewFactory() {
      // The kit returns itself, so create below decides the view for every element.
      return this;
   }

   @Override
   public View create(Element elem) {
      // The element name picks the view. "paragraph" gives a bubble, "content" a LineBreakView and
      // "icon" an OffsetIconView. Any other named element goes to the default factory, and an
      // unnamed element gets a LineBreakView.
      String kind = elem.getName();
      if (kind != null) {
         if (kind.equals("paragraph")) {
            return new BubbleParagraphView(elem, this.editorPane);
         }

         if(kind.equals("content")) {
            return new LineBreakView(elem);
         }

         if (kind.equals("icon")) {
            return new OffsetIconView(elem);
         }

         // super.getViewFactory() is StyledEditorKit's own factory, not this override, so this
         // call does not loop back here.
         return super.getViewFactory().create(elem);
      }

      return new LineBreakView(elem);
   }

   protected void onMouseExited(MouseEvent ev) {
      // Leaving the pane ends any hover, so the last bubble's tooltip and highlight are cleared.
      if (this.hoveredView instanceof BubbleParagraphView) {
         ((BubbleParagraphView)this.hoveredView).clearTooltip(this.editorPane, ev.getPoint());
      }

      this.hoveredView = null;
   }

   protected boolean onMouseMoved(MouseEvent ev) {
      // The one-element array is an out parameter: findViewAt leaves the matched view's allocation
      // in it.
      Shape[] allocation = new Shape[1];
      View targetView = this.findViewAt(this.editorPane.getUI().getRootView(this.editorPane), (float)ev.getX(), (float)ev.getY(), allocation, false);
      // The old bubble is un-highlighted before hoveredView moves to the new target.
      if (targetView != this.hoveredView) {
         if (this.hoveredView instanceof BubbleParagraphView) {
            ((BubbleParagraphView)this.hoveredView).clearTooltip(this.editorPane, ev.getPoint());
         }

         this.hoveredView = targetView;
      }

      // Runs on every move, but showTooltip acts only on the first call while its flag is unset.
      if (targetView instanceof BubbleParagraphView) {
         ((BubbleParagraphView)targetView).showTooltip(this.editorPane, ev.getPoint(), allocation[0]);
      }

      // True whenever some view lies under the pointer, bubble or not.
      return targetView != null;
   }

   protected boolean onMouseClicked(MouseEvent ev) {
      Shape[] allocation = new Shape[1];
      View targetView = this.findViewAt(this.editorPane.getUI().getRootView(this.editorPane), (float)ev.getX(), (float)ev.getY(), allocation, false);
      // Only bubble paragraphs react to a click, and only when the point is inside the drawn
      // bubble.
      if (targetView instanceof BubbleParagraphView) {
         ((BubbleParagraphView)targetView).hitsBubble(this.editorPane, ev.getPoint(), allocation[0]);
      }

      return targetView != null;
   }

   /**
    * Descends recursively. At each level getViewIndex picks the child under the point and the
    * allocation is narrowed to that child. A bubble paragraph is returned as soon as the point
    * lies inside its bubble, or else the search continues inside the child. When no child matches,
    * a bubble paragraph is still returned if the point is in its bubble, and null otherwise.
    */
   private View findViewAt(View view, float x, float y, Shape[] allocReturn, boolean excludeParagraphs) {
      if (view == null) {
         return null;
      }

      // The root view gets the editor's inner area as its allocation
      if (view == this.editorPane.getUI().getRootView(this.editorPane)) {
         // getBounds is relative to the parent, so x and y are zeroed to get the pane's own
         // coordinates before the insets are removed. For example, a 400x300 pane with insets of 5
         // gives (5, 5, 390, 290).
         Rectangle alloc = this.editorPane.getBounds();
         alloc.x = 0;
         alloc.y = 0;
         Insets insets = this.editorPane.getInsets();
         alloc.x += insets.left;
         alloc.y += insets.top;
         alloc.width -= insets.left + insets.right;
         alloc.height -= insets.top + insets.bottom;
         allocReturn[0] = alloc;
      }

      // allocReturn[0] is always set by now: the root sets it above and deeper levels receive it
      // from the parent's step below.
      int viewIndex = view.getViewIndex(x, y, allocReturn[0]);
      if (viewIndex == -1) {
         if (view instanceof BubbleParagraphView) {
            BubbleParagraphView p = (BubbleParagraphView)view;
            return p.containsBubblePoint((int)x, (int)y, allocReturn[0].getBounds()) ? view : null;
         }

         return null;
      } else {
         // The allocation is narrowed before the recursive call, so on return the array holds the
         // allocation of the view that was found.
         allocReturn[0] = view.getChildAllocation(viewIndex, allocReturn[0]);
         View childView = view.getView(viewIndex);
         if (!excludeParagraphs && childView instanceof BubbleParagraphView) {
            BubbleParagraphView pChild = (BubbleParagraphView)childView;
            if (pChild.containsBubblePoint((int)x, (int)y, allocReturn[0].getBounds())) {
               return childView;
            }
         }

         return this.findViewAt(childView, x, y, allocReturn, excludeParagraphs);
      }
   }
}
