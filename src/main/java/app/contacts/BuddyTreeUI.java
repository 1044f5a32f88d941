/*
 * Customises Metal tree painting for the contact list: connecting lines appear only for a
 * JTree.lineStyle other than none, expand handles fade in and out with focus and mouse presence,
 * and the handle under the pointer can swap to a hover icon. Focus and mouse events update the
 * focused, mouseInside and treeFocused flags and call animateFade, whose Swing timer steps
 * fadeAlpha and repaints. drawCentered reads fadeAlpha and hoverRow when painting each handle. Row
 * indentation goes through IndentedNodeDimensions, which reads handlesShallow and handlesDeep.
 */
package app.contacts;

import com.uvc.utils.LookUtils;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.TreePath;

//
//    UI for the contact list tree component.
//
//    Extends Sun's Metal Tree UI, to implement our own customised look.
//
public class BuddyTreeUI extends MetalTreeUI implements FocusListener, MouseListener, MouseMotionListener {
   /**
    * Read by IndentedNodeDimensions: shallow covers depth 0 and 1, deep covers depth 2 and beyond,
    * choosing which rows get the indent shift.
    */
   protected boolean handlesShallow = false;
   protected boolean handlesDeep = true;
   private boolean animationSupported = false;
   private boolean linesVisible = false;
   private PropertyChangeListener propertyListener;
   /**
    * focused holds the last fade direction requested (true means fading in); treeFocused and
    * mouseInside hold the real causes, and handles stay shown while either holds.
    */
   private boolean focused = false;
   private boolean mouseInside = false;
   private boolean treeFocused = false;
   private Timer fadeTimer = null;
   /**
    * Handle opacity, kept between 0 and 1; fadeStep is added on each timer tick.
    */
   private float fadeAlpha = 0.0F;
   private float fadeStep = 0.1F;
   private Icon expandedHoverIcon = null;
   private Icon collapsedHoverIcon = null;
   private int pendingRow = -1;
   /**
    * Row whose expand control is under the pointer, or -1 for none.
    */
   private int hoverRow = -1;

   public static ComponentUI create(JComponent component) {
      return new BuddyTreeUI();
   }

   @Override
   public void installUI(JComponent component) {
      super.installUI(component);
      this.updateLineStyle(component.getClientProperty("JTree.lineStyle"));
      this.propertyListener = new LineStyleListener(this);
      component.addPropertyChangeListener(this.propertyListener);
      // UIManager returns null for an undefined key; a null expanded hover icon turns off hover
      // tracking and the icon swap.
      this.expandedHoverIcon = UIManager.getIcon("Tree.expandedIconHover");
      this.collapsedHoverIcon = UIManager.getIcon("Tree.collapsedIconHover");
      this.animationSupported = LookUtils.isAnimationSupported();
   }

   @Override
   public void uninstallUI(JComponent component) {
      component.removePropertyChangeListener(this.propertyListener);
      // A running timer would keep repainting the tree; nulling it lets animateFade build a fresh
      // one after a reinstall.
      if (this.fadeTimer != null) {
         this.fadeTimer.stop();
         this.fadeTimer = null;
      }

      super.uninstallUI(component);
   }

   @Override
   protected void installListeners() {
      super.installListeners();
      this.tree.addFocusListener(this);
      this.tree.addMouseMotionListener(this);
      this.tree.addMouseListener(this);
      // Handles start fully shown when the tree already has focus or animation is off; otherwise
      // they start at 0 and wait for a fade in.
      this.focused = this.treeFocused = this.tree.isFocusOwner();
      if (this.focused || !this.animationSupported) {
         this.fadeAlpha = 1.0F;
      }
   }

   @Override
   protected void uninstallListeners() {
      super.uninstallListeners();
      this.tree.removeFocusListener(this);
      this.tree.removeMouseMotionListener(this);
      this.tree.removeMouseListener(this);
   }

   @Override
   protected void paintVerticalLine(Graphics graphics, JComponent component, int x, int top, int bottom) {
      if (this.linesVisible) {
         super.paintVerticalLine(graphics, component, x, top, bottom);
      }
   }

   @Override
   protected void paintHorizontalLine(Graphics graphics, JComponent component, int y, int left, int right) {
      if (this.linesVisible) {
         super.paintHorizontalLine(graphics, component, y, left, right);
      }
   }

   /**
    * Without animation the handles go straight to full opacity either way, so they never hide.
    * With animation one lazily built timer ticks every 100 ms; fading in steps +0.2 (about five
    * ticks from 0 to 1), fading out steps -0.1 (about ten ticks). A reversal mid-fade only flips
    * fadeStep on the running timer.
    */
   private void animateFade(boolean active) {
      this.focused = active;
      if (!this.animationSupported) {
         this.fadeAlpha = 1.0F;
      } else {
         if (this.fadeTimer == null) {
            this.fadeTimer = new Timer(100, event -> {
            
               // Clamping before the stop test makes the timer halt exactly at 0 or 1.
               this.fadeAlpha += this.fadeStep;
               if (this.fadeAlpha > 1.0F) {
                  this.fadeAlpha = 1.0F;
               } else if (this.fadeAlpha < 0.0F) {
                  this.fadeAlpha = 0.0F;
               }
   
               this.tree.repaint();
               if (this.fadeAlpha >= 1.0F || this.fadeAlpha <= 0.0F) {
                  this.fadeTimer.stop();
               }
            
         });
         }
   
         this.fadeStep = 0.2F;
         if (!active) {
            this.fadeStep = -0.1F;
         }
   
         if (!this.fadeTimer.isRunning()) {
            this.fadeTimer.restart();
         }
      }
   }

   @Override
   protected void drawCentered(Component component, Graphics graphics, Icon icon, int x, int y) {
      // At zero alpha no handle is drawn; below one it is drawn translucently with SRC_OVER, and
      // the old composite is restored afterwards.
      if (!(this.fadeAlpha <= 0.0F)) {
         Graphics2D graphics2d = (Graphics2D)graphics;
         Composite composite = graphics2d.getComposite();
         if (this.fadeAlpha < 1.0F) {
            graphics2d.setComposite(AlphaComposite.getInstance(3, this.fadeAlpha));
         }

         if (this.hoverRow != -1) {
            // Only the row under the pointer swaps icons, picking the expanded or collapsed hover
            // variant by comparing with the current expanded icon.
            if (this.expandedHoverIcon != null && this.tree.getClosestRowForLocation(x, y) == this.hoverRow) {
               icon = icon == this.getExpandedIcon() ? this.expandedHoverIcon : this.collapsedHoverIcon;
            }
         }

         if (icon != null) {
            super.drawCentered(component, graphics, icon, x + 1, y);
         }

         graphics2d.setComposite(composite);
      }
   }

   @Override
   protected void completeUIInstall() {
      super.completeUIInstall();
   }

   void updateLineStyle(Object lineStyle) {
      // Any non-null style except none, compared case-insensitively, shows lines; a missing
      // property hides them.
      this.linesVisible = lineStyle != null && !lineStyle.toString().equalsIgnoreCase("none");
   }

   @Override
   public void mouseClicked(MouseEvent event) {
   }

   @Override
   public void mouseEntered(MouseEvent event) {
      this.mouseInside = true;
      // Entering fades the handles in unless a fade in is already the target.
      if (!this.focused) {
         this.animateFade(true);
      }
   }

   @Override
   public void mouseExited(MouseEvent event) {
      this.mouseInside = false;
      // Leaving fades out only when the tree lacks focus, so a focused tree keeps its handles.
      if (this.focused && !this.treeFocused) {
         this.animateFade(false);
      }
   }

   @Override
   public void mousePressed(MouseEvent event) {
   }

   @Override
   public void mouseReleased(MouseEvent event) {
   }

   @Override
   protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
      return new IndentedNodeDimensions(this);
   }

   @Override
   public void mouseDragged(MouseEvent event) {
   }

   @Override
   public void mouseMoved(MouseEvent event) {
      if (this.expandedHoverIcon == null) {
         return;
      }

      Point point = event.getPoint();
      int row = this.tree.getClosestRowForLocation(point.x, point.y);
      // The nearest row counts only when the pointer is on its expand control; anywhere else
      // resets the hover to -1.
      if (row != -1) {
         TreePath path = this.getPathForRow(this.tree, row);
         if (!this.isLocationInExpandControl(path, point.x, point.y)) {
            row = -1;
         }
      }

      // Repaints only when the hover row changes; fadeAlpha is forced to 1 so the hover shows at
      // once, even mid-fade.
      if (this.hoverRow != row) {
         this.hoverRow = row;
         this.fadeAlpha = 1.0F;
         this.tree.repaint();
      }
   }

   @Override
   public void focusGained(FocusEvent event) {
      this.treeFocused = true;
      if (!this.focused) {
         this.animateFade(true);
      }
   }

   @Override
   public void focusLost(FocusEvent event) {
      // A temporary loss to a component in the same window leaves the handles alone; permanent
      // losses or moves to another window clear treeFocused.
      if (event.isTemporary()) {
         if (event.getOppositeComponent() != null) {
            Window oppositeWindow = this.findWindow(event.getOppositeComponent());
            Window treeWindow = this.findWindow(this.tree);
            if (oppositeWindow == treeWindow) {
               return;
            }
         }
      }

      this.treeFocused = false;
      if (this.focused && !this.mouseInside) {
         this.animateFade(false);
      }
   }

   JTree getTree() {
      return this.tree;
   }

   /**
    * Walks up the parent chain to the nearest Frame or Dialog, passing over other window types;
    * returns null when none is found.
    */
   public Window findWindow(Component component) {
      if (component == null) {
         return null;
      } else {
         return (Window)(!(component instanceof Frame) && !(component instanceof Dialog) ? this.findWindow(component.getParent()) : (Window)component);
      }
   }
}
