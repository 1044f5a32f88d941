package com.uvc.gui.html;

/** Helpers for the HTML that labels and message views show. */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * Mail HTML made fit for the Swing HTML view: the XML prolog, DOCTYPE, comments and the content-type
     * META (which would make the view restart on a charset change) are removed; without keepStyles also the
     * STYLE blocks; text without an HTML element is wrapped in html and body tags.
     */
    public static String normalize(String html, boolean keepStyles) {
        if (html == null) {
            return "<html><body></body></html>";
        }
        int flags = java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL;
        String text = html.replace("\u0000", "");
        text = java.util.regex.Pattern.compile("<\\?xml[^>]*>", flags).matcher(text).replaceAll("");
        text = java.util.regex.Pattern.compile("<!DOCTYPE[^>]*>", flags).matcher(text).replaceAll("");
        text = java.util.regex.Pattern.compile("<!--.*?-->", flags).matcher(text).replaceAll("");
        text = java.util.regex.Pattern.compile("<meta[^>]*http-equiv\\s*=\\s*[\"']?content-type[^>]*>", flags)
                .matcher(text).replaceAll("");
        if (!keepStyles) {
            text = java.util.regex.Pattern.compile("<style\\b[^>]*>.*?</style\\s*>", flags).matcher(text).replaceAll("");
        }
        if (!java.util.regex.Pattern.compile("<html\\b", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(text).find()) {
            text = "<html><body>" + text + "</body></html>";
        }
        return text;
    }

    /** Escapes the characters that HTML gives a meaning to, so text shows as typed. */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Position of the first of the tags (start tags, or end tags with endTag) at or after from, in any
     * letter case: the index of its '<', or with after the index just past its '>'; -1 when there is none.
     */
    public static int findTag(String html, int from, boolean endTag, boolean after, javax.swing.text.html.HTML.Tag[] tags) {
        String lower = html.toLowerCase(java.util.Locale.ROOT);
        int best = -1;
        int bestEnd = -1;
        for (javax.swing.text.html.HTML.Tag tag : tags) {
            String open = (endTag ? "</" : "<") + tag.toString().toLowerCase(java.util.Locale.ROOT);
            int at = lower.indexOf(open, from);
            while (at != -1) {
                int next = at + open.length();
                char c = next < lower.length() ? lower.charAt(next) : '>';
                if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                    break;
                }
                at = lower.indexOf(open, next);
            }
            if (at != -1 && (best == -1 || at < best)) {
                int close = lower.indexOf('>', at);
                best = at;
                bestEnd = close == -1 ? lower.length() : close + 1;
            }
        }
        return best == -1 ? -1 : (after ? bestEnd : best);
    }

    /** Same as findTag. */
    public static int search(String html, int from, boolean endTag, boolean after, javax.swing.text.html.HTML.Tag[] tags) {
        return findTag(html, from, endTag, after, tags);
    }
}
