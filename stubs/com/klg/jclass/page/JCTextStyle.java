/*
 * Stand-in for the commercial page-layout library com.klg.jclass.page (not served by any
 * registry): a small replacement with only the members app.print.MessageFlowPrintPanel uses.
 * JCTextStyle is the font and alignment that text is laid out with.
 */
package com.klg.jclass.page;

import java.awt.Font;

public class JCTextStyle implements Cloneable {

    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_RIGHT = 3;

    public static final JCTextStyle NORMAL = new JCTextStyle(new Font(Font.SERIF, Font.PLAIN, 10));
    public static final JCTextStyle BOLD = new JCTextStyle(new Font(Font.SERIF, Font.BOLD, 10));

    private Font font;
    private int alignment = ALIGN_LEFT;

    public JCTextStyle(Font font) {
        this.font = font;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public int getAlignment() {
        return alignment;
    }

    public Font getFont() {
        return font;
    }
}
