/*
 * A content view that wraps like WrappedLabelView, except that elements named "br" return weight
 * 3000, which equals View.ForcedBreakWeight, so the line always breaks there.
 */
package app.chat;

import com.uvc.swing.WrappedLabelView;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

class LineBreakView extends WrappedLabelView {
    public LineBreakView(Element elem) {
        super(elem, false, 0x19);
    }

    @Override
    public int getBreakWeight(int axis, float pos, float len) {
        Element elem = this.getElement();
        Object elemName = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
        return elemName != null && elemName.toString().equals("br") ? 3000 : super.getBreakWeight(axis, pos, len);
    }
}
