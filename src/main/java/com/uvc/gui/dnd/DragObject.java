// The data of a drag that starts inside the application: while the drag lasts it is the
// application's drag object (AppContext.getDragObject), so drop targets can look at it directly;
// drop targets set the cursor that tells whether a drop would copy, move or be refused.
package com.uvc.gui.dnd;

import com.uvc.AppContext;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DragObject implements Transferable, DragSourceListener {

    protected final AppContext application;
    private DragSourceContext context;
    private final List<DragSourceListener> listeners = new CopyOnWriteArrayList<>();

    protected DragObject(AppContext application) {
        this.application = application;
    }

    /**
     * Starts the drag of the gesture with this object as its data; the image (may be null) follows the
     * mouse at imageOffset (null: the point where the drag began, dragPoint) where the platform
     * supports drag images. source and glassPane are the dragged component and its window's layer.
     */
    public void startDrag(DragGestureEvent event, Component source, Image image, Point dragPoint,
                          Point imageOffset, Object glassPane) {
        Cursor cursor = event.getDragAction() == DnDConstants.ACTION_COPY
                ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop;
        application.setDragObject(this);
        try {
            if (image != null && DragSource.isDragImageSupported()) {
                Point offset = imageOffset != null ? new Point(-imageOffset.x, -imageOffset.y)
                        : new Point(-dragPoint.x, -dragPoint.y);
                event.startDrag(cursor, image, offset, this, this);
            } else {
                event.startDrag(cursor, this, this);
            }
        } catch (InvalidDnDOperationException e) {
            application.setDragObject(null);
        }
    }

    /** The listener hears this drag's events (enter, over, exit, action change, end) too. */
    public void addDragSourceListener(DragSourceListener listener) {
        listeners.add(listener);
    }

    /** The cursor shown while the drag is over the current target. */
    public void setDragCursor(Cursor cursor) {
        if (context != null) {
            context.setCursor(null);
            context.setCursor(cursor);
        }
    }

    @Override
    public void dragEnter(DragSourceDragEvent event) {
        context = event.getDragSourceContext();
        for (DragSourceListener listener : listeners) {
            listener.dragEnter(event);
        }
    }

    @Override
    public void dragOver(DragSourceDragEvent event) {
        context = event.getDragSourceContext();
        for (DragSourceListener listener : listeners) {
            listener.dragOver(event);
        }
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent event) {
        context = event.getDragSourceContext();
        for (DragSourceListener listener : listeners) {
            listener.dropActionChanged(event);
        }
    }

    @Override
    public void dragExit(DragSourceEvent event) {
        context = event.getDragSourceContext();
        for (DragSourceListener listener : listeners) {
            listener.dragExit(event);
        }
    }

    /** The drag is over: the application has no drag object any more. */
    @Override
    public void dragDropEnd(DragSourceDropEvent event) {
        context = null;
        if (application.getDragObject() == this) {
            application.setDragObject(null);
        }
        for (DragSourceListener listener : listeners) {
            listener.dragDropEnd(event);
        }
    }
}
