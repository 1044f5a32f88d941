// The editor kit of a chat input pane: styled text whose lines wrap inside the pane (a long word
// is broken where it meets the edge rather than widening the pane) and whose pictures (emoticons)
// stand on the text's baseline, lifted by at most lift pixels. With richPaste false, text pasted in
// takes the input's style instead of the style it was copied with.
package com.uvc.widgets;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class InputEditorKit extends StyledEditorKit implements ViewFactory {

    private final int lift;
    private final boolean richPaste;

    public InputEditorKit(int lift, boolean richPaste) {
        this.lift = lift;
        this.richPaste = richPaste;
    }

    @Override
    public void install(JEditorPane pane) {
        super.install(pane);
        if (!richPaste && pane instanceof JTextPane) {
            TransferHandler standard = pane.getTransferHandler();
            pane.setTransferHandler(new PlainPasteHandler(standard));
        }
    }

    @Override
    public ViewFactory getViewFactory() {
        return this;
    }

    @Override
    public View create(Element elem) {
        String kind = elem.getName();
        if (AbstractDocument.ContentElementName.equals(kind)) {
            return new WrappingLabelView(elem);
        } else if (AbstractDocument.ParagraphElementName.equals(kind)) {
            return new ParagraphView(elem);
        } else if (AbstractDocument.SectionElementName.equals(kind)) {
            return new BoxView(elem, View.Y_AXIS);
        } else if (StyleConstants.ComponentElementName.equals(kind)) {
            return new ComponentView(elem);
        } else if (StyleConstants.IconElementName.equals(kind)) {
            return new LiftedIconView(elem);
        }
        return new WrappingLabelView(elem);
    }

    /** A run of text that can be broken at any character when no space allows a break. */
    private final class WrappingLabelView extends LabelView {
        WrappingLabelView(Element elem) {
            super(elem);
        }

        @Override
        public float getMinimumSpan(int axis) {
            return axis == View.X_AXIS ? 0 : super.getMinimumSpan(axis);
        }

        @Override
        public float getAlignment(int axis) {
            if (axis == View.Y_AXIS && StyleConstants.getIcon(getAttributes()) != null) {
                return 0.75f;
            }
            return super.getAlignment(axis);
        }
    }

    /** A picture aligned on the baseline, lifted by at most the kit's lift. */
    private final class LiftedIconView extends IconView {
        LiftedIconView(Element elem) {
            super(elem);
        }

        @Override
        public float getAlignment(int axis) {
            if (axis == View.Y_AXIS) {
                float height = getPreferredSpan(View.Y_AXIS);
                return height <= 0 ? 1f : Math.max(0.5f, 1f - Math.min(lift, height / 4f) / height);
            }
            return super.getAlignment(axis);
        }
    }

    /** Pastes the clipboard's text as typed text; copying and dragging stay as they were. */
    private static final class PlainPasteHandler extends TransferHandler {
        private final TransferHandler standard;

        PlainPasteHandler(TransferHandler standard) {
            this.standard = standard;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            return support.isDataFlavorSupported(DataFlavor.stringFlavor);
        }

        @Override
        public boolean importData(TransferSupport support) {
            try {
                Transferable t = support.getTransferable();
                String text = (String) t.getTransferData(DataFlavor.stringFlavor);
                ((JTextPane) support.getComponent()).replaceSelection(text);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public int getSourceActions(JComponent c) {
            return standard != null ? standard.getSourceActions(c) : COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            String selected = ((JTextPane) c).getSelectedText();
            return selected == null ? null : new java.awt.datatransfer.StringSelection(selected);
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            if (action == MOVE && source instanceof JTextPane) {
                ((JTextPane) source).replaceSelection("");
            }
        }
    }
}
