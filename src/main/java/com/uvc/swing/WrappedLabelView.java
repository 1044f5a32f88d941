// A text run of a styled document that a line may break inside a word only when the word is long:
// short words move to the next line whole, long ones (a link, a long number) are cut where the line ends.
package com.uvc.swing;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.Segment;

public class WrappedLabelView extends LabelView {

    private final boolean breakAnywhere;
    private final int minWordLength;

    /**
     * @param breakAnywhere true to let a line break inside any word
     * @param minWordLength otherwise, the length from which a word may be cut
     */
    public WrappedLabelView(Element elem, boolean breakAnywhere, int minWordLength) {
        super(elem);
        this.breakAnywhere = breakAnywhere;
        this.minWordLength = minWordLength;
    }

    @Override
    public int getBreakWeight(int axis, float pos, float len) {
        int weight = super.getBreakWeight(axis, pos, len);
        if (axis != X_AXIS || breakAnywhere || weight != GoodBreakWeight)
            return weight;

        int p0 = getStartOffset();
        int p1 = getGlyphPainter().getBoundedPosition(this, p0, pos, len);
        if (p1 >= getEndOffset())
            return weight;

        return wordLength(p1) >= minWordLength ? weight : BadBreakWeight;
    }

    /** Length of the word of this run that holds the character at offset. */
    private int wordLength(int offset) {
        int p0 = getStartOffset();
        Segment text = new Segment();
        try {
            getDocument().getText(p0, getEndOffset() - p0, text);
        } catch (BadLocationException e) {
            return 0;
        }
        int start = offset - p0;
        int end = start;
        while (start > 0 && !Character.isWhitespace(text.array[text.offset + start - 1]))
            start--;
        while (end < text.count && !Character.isWhitespace(text.array[text.offset + end]))
            end++;
        return end - start;
    }
}
