/*
 * Holds a kind code, text, value and MailCategory; toString() gives the text HTML-escaped,
 * underlined and gray for display wherever the object is shown as a string.
 */
package app.contacts;

import com.uvc.gui.html.HtmlUtils;

class HtmlTreeLabel {
    int kind;
    String text;
    String value;
    MailCategory profile;

    HtmlTreeLabel(int kind, String text, String value, MailCategory profile) {
        this.text = text;
        this.kind = kind;
        this.value = value;
        this.profile = profile;
    }

    @Override
    public String toString() {
        return "<html><font color=gray><u>" + HtmlUtils.escape(this.text) + "</u></font></html>";
    }
}
