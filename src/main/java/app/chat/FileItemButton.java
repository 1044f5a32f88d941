/*
 * Shows a file from the chat as a clickable link whose action opens it through OpenFileTask. A
 * regular file also gets its name, an icon and copy drag support; a directory gets only the open
 * action. During a drag, the payload is registered as the application's drag object, and it is
 * cleared when the drop ends.
 */
package app.chat;

import common.dnd.DragPayload;

import com.uvc.ui.PopupMenuUtils;
import com.uvc.widgets.controls.ButtonStyle;
import com.uvc.ui.controls.LinkButton;
import com.uvc.ui.images.ImageSizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;

class FileItemButton extends LinkButton implements DragGestureListener, DragSourceListener
{
    private File file;
    /**
     * When set, getPreferredSize takes its height from this component so the button lines up with
     * it.
     */
    private Component heightSource;
    final ChatLinePanel owner;

    FileItemButton(final ChatLinePanel owner, final File file, Component heightSource)
    {
        super(ButtonStyle.PLAIN, 32);
        this.owner = owner;

        this.file = file;
        this.heightSource = heightSource;
        setForeground(Color.blue);

        /* open the file */
        addActionListener(new OpenFileTask(owner, file));

        /* bail out if this is a directory */
        if (file.isDirectory())
            return;

        /* show the file name */
        setText(file.getName());

        /* make this item a drag source */
        DragSource ds = DragSource.getDefaultDragSource();
        // Only copy actions are offered, and this button serves as the gesture listener and,
        // through startDrag, as the source listener.
        ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, this);

        /* assign the file icon */
        ImageIcon icon = ImageSizer.loadThumbnail(file, 128, 128);
        // A thumbnail up to 128 by 128 comes first; failing that, the platform's 32-pixel file
        // icon is tried, and if that throws the button stays without an icon.
        if (icon != null)
            setIcon(icon);
        else
        {
            try
            {
                setIcon(owner.application.getDesktopExtensions().getNativeFileIcon(file, 32));
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();

        if (heightSource != null)
            size.height = heightSource.getPreferredSize().height;

        return size;
    }

    /* drag operation */
    @Override
    public void dragGestureRecognized(DragGestureEvent event)
    {
        /* attach the file */
        ArrayList files = new ArrayList(1);
        // The payload holds just this file and names the button as its source; no drag image is
        // supplied, and the offset is 5,5.
        files.add(file);

        /* create the payload */
        DragPayload payload = new DragPayload(files);
        payload.source = this;

        /* invoke the drag operation */
        Image icon = null;
        PopupMenuUtils.startDrag(event, null, icon, new Point(5, 5), payload, this);

        /* register the drag object */
        owner.application.setDragObject(payload);
    }

    @Override
    public void dragEnter(DragSourceDragEvent dsde)
    {
    }

    @Override
    public void dragOver(DragSourceDragEvent dsde)
    {
    }

    @Override
    public void dragExit(DragSourceEvent dse)
    {
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent dsde)
    {
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde)
    {
        /* clear the drag object */
        owner.application.setDragObject(null);
    }
}
