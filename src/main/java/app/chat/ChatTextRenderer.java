/*
 * Builds the Swing text styles for a chat transcript and writes messages into a JTextPane's styled
 * document. The constructor registers the styles on the pane and derives history and unread
 * paragraph attribute sets from the two bubble styles. applyStyles reads the user's chat
 * preferences to set fonts, colours, indents and bubbleMode. insertMessage writes one message at a
 * given offset, and insertMessages feeds parsed history entries to it at offset 0, choosing left
 * or right styles by sender and deciding when to repeat the sender's name. Until applyStyles runs,
 * bubbleMode stays true and the character styles carry no font settings.
 */
package app.chat;

import common.UserPreferences;

import com.uvc.data.UserInfoData;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import java.awt.Color;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import client.session.ClientSession;

public class ChatTextRenderer
{
    /* document */
    private final JTextPane textPane;

    /* preferences */
    private final UserPreferences chatSettings;

    /* styles */
    public Style leftFontStyle, rightFontStyle;
    /**
     * Character styles for the sender name, message body and timestamp; applyStyles fills in their
     * fonts, sizes and colours.
     */
    public Style handleStyle, messageStyle, timeStyle;
    public Style lineBreakStyle;
    public Style handleParagraphStyle;
    public Style messageParagraphStyle;
    public Style leftBubbleStyle, rightBubbleStyle;
    /**
     * True unless chatFlags bit 0x10 is set. It chooses between the bubble layout and the plain
     * layout in insertMessage, and decides whether messageStyle may keep a background.
     */
    public boolean bubbleMode = true;

    /* history styles */
    public SimpleAttributeSet leftHistoryAttributes;
    /**
     * Paragraph attribute sets used by insertMessages: the history sets mark read rows, and the
     * unread sets add an orange background; each carries its own marker attribute key.
     */
    public SimpleAttributeSet rightHistoryAttributes;
    public SimpleAttributeSet leftUnreadAttributes;
    public SimpleAttributeSet rightUnreadAttributes;

    /* miscellanea */
    private final DateFormat timeFormat = LocaleUtils.getTimeFormat(DateFormat.MEDIUM);

    public ChatTextRenderer(JTextPane textPane, UserPreferences chatSettings)
    {
        this.textPane = textPane;
        this.chatSettings = chatSettings;

        /* add styles to the document */
        rightFontStyle = textPane.addStyle(null, null);
        // The two font styles are unnamed, so they cannot be fetched with getStyle; the others are
        // registered under names.
        leftFontStyle = textPane.addStyle(null, null);
        messageStyle = textPane.addStyle("attrSet", null);
        handleStyle = textPane.addStyle("handleattrSet", null);
        timeStyle = textPane.addStyle("timeattrSet", null);
        lineBreakStyle = textPane.addStyle("br", null);
        handleParagraphStyle = textPane.addStyle("handleParagraphattrSet", null);
        messageParagraphStyle = textPane.addStyle("messageParagraphattrSet", null);
        leftBubbleStyle = textPane.addStyle("bubbleLeftParagraphStyle", null);

        /* configure the left bubble style */
        StyleConstants.setAlignment(leftBubbleStyle, StyleConstants.ALIGN_LEFT);
        // Left bubbles, used for other senders, are indented 15 on the left and 10 on the right;
        // right bubbles use 10 and 0; both have 7 above and below.
        StyleConstants.setLeftIndent(leftBubbleStyle, 15);
        StyleConstants.setRightIndent(leftBubbleStyle, 10);
        StyleConstants.setSpaceAbove(leftBubbleStyle, 7);
        StyleConstants.setSpaceBelow(leftBubbleStyle, 7);

        /* configure the right bubble */
        rightBubbleStyle = textPane.addStyle("bubbleRightParagraphStyle", null);
        StyleConstants.setAlignment(rightBubbleStyle, StyleConstants.ALIGN_LEFT);
        StyleConstants.setLeftIndent(rightBubbleStyle, 10);
        StyleConstants.setRightIndent(rightBubbleStyle, 0);
        StyleConstants.setSpaceAbove(rightBubbleStyle, 7);
        StyleConstants.setSpaceBelow(rightBubbleStyle, 7);

        /* add history attributes */
        leftHistoryAttributes = new SimpleAttributeSet(leftBubbleStyle);
        // SimpleAttributeSet copies the bubble style's attributes at this point, so later changes
        // applyStyles makes to a bubble style, such as the right background, do not reach these
        // sets.
        leftHistoryAttributes.addAttribute("historyAttr", true);

        rightHistoryAttributes = new SimpleAttributeSet(rightBubbleStyle);
        rightHistoryAttributes.addAttribute("historyAttr", true);

        /* add left unread attributes */
        leftUnreadAttributes = new SimpleAttributeSet(leftBubbleStyle);
        StyleConstants.setBackground(leftUnreadAttributes, Color.orange);
        leftUnreadAttributes.addAttribute("historyUnreadAttr", true);

        /* add right unread attributes */
        rightUnreadAttributes = new SimpleAttributeSet(rightBubbleStyle);
        StyleConstants.setBackground(rightUnreadAttributes, Color.orange);
        rightUnreadAttributes.addAttribute("historyUnreadAttr", true);
    }

    void applyStyles()
    {
        // For example, flags 0x12 give plain mode, while 0x02 keeps bubble mode.
        this.bubbleMode = (chatSettings.chatFlags & 0x10) == 0;
        BubbleStyle bubbleStyle = BubbleStyle.parseStyle(chatSettings.chatStyle, true);

        /* the right bubble style is used for the local user's messages */
        if (!Color.white.equals(bubbleStyle.secondaryBackground))
            StyleConstants.setBackground(rightBubbleStyle, bubbleStyle.secondaryBackground);
        else
            StyleConstants.setBackground(rightBubbleStyle, BubbleStyle.adjustColor(bubbleStyle.secondaryForeground));

        /* change the main handle style */
        StyleConstants.setFontFamily(handleStyle, bubbleStyle.primaryFont.getFamily());
        StyleConstants.setBold(handleStyle, bubbleStyle.primaryFont.isBold());
        StyleConstants.setItalic(handleStyle, bubbleStyle.primaryFont.isItalic());
        // On a large display the size is scaled by 1.5 and truncated, so 12 becomes 18 and 13
        // becomes 19.
        StyleConstants.setFontSize(handleStyle,
                PopupMenuUtils.isLargeDisplay() ? (int) (bubbleStyle.primaryFont.getSize() * 1.5f) : bubbleStyle.primaryFont.getSize());
        // White counts as no colour: the background attribute is removed instead of being set to
        // white.
        if (!Color.white.equals(bubbleStyle.primaryBackground))
            StyleConstants.setBackground(handleStyle, bubbleStyle.primaryBackground);
        else
            handleStyle.removeAttribute(StyleConstants.Background);
        StyleConstants.setForeground(handleStyle, bubbleStyle.primaryForeground);

        /* stress the handle */
        StyleConstants.setFontSize(handleParagraphStyle, 14);

        /* the time size depends on the display */
        StyleConstants.setFontSize(timeStyle, PopupMenuUtils.isLargeDisplay() ? 14 : 9);

        /* set the indents accordingly for the various style modes (normal mode will indent the message) */
        if (LocaleUtils.getOrientation().isLeftToRight())
        {
            // The 30-point message indent goes on the leading edge: the left in left-to-right
            // locales, the right otherwise.
            StyleConstants.setLeftIndent(handleParagraphStyle, 0);
            StyleConstants.setLeftIndent(this.messageParagraphStyle, 30);
        }
        else
        {
            StyleConstants.setRightIndent(handleParagraphStyle, 0);
            StyleConstants.setRightIndent(this.messageParagraphStyle, 30);
        }

        /* change the message style */
        StyleConstants.setFontFamily(messageStyle, bubbleStyle.secondaryFont.getFamily());
        StyleConstants.setBold(messageStyle, bubbleStyle.secondaryFont.isBold());
        StyleConstants.setItalic(messageStyle, bubbleStyle.secondaryFont.isItalic());
        StyleConstants.setFontSize(messageStyle,
                PopupMenuUtils.isLargeDisplay() ? (int) (bubbleStyle.secondaryFont.getSize() * 1.5f) : bubbleStyle.secondaryFont.getSize());
        // The message run keeps its own background only in plain mode; in bubble mode the run's
        // background is always removed.
        if (!bubbleMode && !Color.white.equals(bubbleStyle.secondaryBackground))
            StyleConstants.setBackground(messageStyle, bubbleStyle.secondaryBackground);
        else
            messageStyle.removeAttribute(StyleConstants.Background);
        StyleConstants.setForeground(messageStyle, bubbleStyle.secondaryForeground);

        // The left and right font styles carry only family and size; insertMessages uses them for
        // other senders when no BubbleStyle is passed.
        StyleConstants.setFontFamily(leftFontStyle, bubbleStyle.primaryFont.getFamily());
        StyleConstants.setFontFamily(rightFontStyle, bubbleStyle.secondaryFont.getFamily());

        StyleConstants.setFontSize(leftFontStyle,
                PopupMenuUtils.isLargeDisplay() ? (int) (bubbleStyle.primaryFont.getSize() * 1.5f) : bubbleStyle.primaryFont.getSize());
        StyleConstants.setFontSize(rightFontStyle,
                PopupMenuUtils.isLargeDisplay() ? (int) (bubbleStyle.secondaryFont.getSize() * 1.5f) : bubbleStyle.secondaryFont.getSize());
    }

    /**
     * Writes one message by inserting every piece at the same offset in reverse, so each insert
     * lands before the previous ones. In bubble mode the text reads time, name, a space, the text
     * lines joined by spaces, then a line break; for "a\nb" with the handle shown, that is "time
     * name a b" and a newline. In plain mode the name is followed by ": " and, when flag 2 is
     * clear, a line break that puts the text in its own indented paragraph below. The time appears
     * for byMe messages always, and for others only when flag 1 is set.
     */
    void insertMessage(boolean includeHandle,
                         String displayName,
                         String textLine,
                         Date timestamp,
                         boolean byMe,
                         AttributeSet paraAttributes,
                         AttributeSet handleAttrSet,
                         AttributeSet attrSet,
                         int offset)
    {
        try
        {
            StyledDocument doc = textPane.getStyledDocument();

            /* always insert a line break */
            doc.insertString(offset, "\n", null);

            /* insert the text */
            if (bubbleMode)
            {
                /* set the paragraph attributes */
                doc.setParagraphAttributes(offset, 0, paraAttributes, true);

                /* segment the multiline text */
                String[] lines = StringUtils.split(textLine, '\n');

                /* insert the text lines with multiline spaces in-between */
                for (int i = lines.length - 1; i >= 0; i--)
                {
                    // Walking the lines backwards keeps them in reading order even though each
                    // goes in at the same offset.
                    doc.insertString(offset, lines[i], attrSet);

                    /* insert a space between multilines */
                    if (i > 0)
                        doc.insertString(offset, " ", lineBreakStyle);
                }

                /* insert a concluding space */
                if (includeHandle)
                    doc.insertString(offset, " ", lineBreakStyle);
            }
            else
            {
                // With flag 2 clear the message gets the indented message paragraph; with it set
                // the message shares the handle's paragraph style and line.
                doc.setParagraphAttributes(offset, 0,
                        (chatSettings.chatFlags & 2) == 0
                                ? messageParagraphStyle
                                : handleParagraphStyle, true);

                doc.insertString(offset, textLine, attrSet);

                /* include the time and handle */
                if (includeHandle)
                {
                    /* add a break line above the time */
                    if ((chatSettings.chatFlags & 2) == 0)
                        doc.insertString(offset, "\n", null);

                    /* set paragraph attributes to show the display name */
                    doc.setParagraphAttributes(offset, 0, handleParagraphStyle, true);

                    /* insert the separator after the handle */
                    doc.insertString(offset, ": ", handleAttrSet);
                }
            }

            /* insert the handle and time */
            if (includeHandle)
            {
                /* insert the handle */
                doc.insertString(offset, displayName, handleAttrSet);

                /* insert the date/time */
                if (byMe)
                    doc.insertString(offset, DateUtils.format(timestamp, (String) null, (String) null, (String) null, true, false) + " ", timeStyle);
                else if ((chatSettings.chatFlags & 1) > 0)
                    doc.insertString(offset, timeFormat.format(timestamp) + " ", timeStyle);
            }
        }
        catch (Throwable e)
        {
            // Failures are logged, not thrown, so any pieces already inserted stay in the
            // document.
            UVCLogger.log(e, null, true);
        }
    }

    /**
     * Prepends history entries to the document and returns how many were inserted, stopping as
     * soon as the count passes 200, so at most 201 go in. Entries of a row are walked backwards at
     * offset 0, so they end up in order, but each later row lands above the earlier ones. When
     * markBack is set, a centred notice goes in before the first entry; because the entries are
     * then inserted at offset 0 above it, the notice sits below them.
     */
    int insertMessages(
            BubbleStyle bubbleStyle,
            List rows,
            UserInfoData[] users,
            boolean markBack,
            ClientSession session)
    {
        StyledDocument d = textPane.getStyledDocument();

        int insert = 0;
        for (HistoryRow row : (List<HistoryRow>) rows)
        {
            // Null slots from parseEntries are skipped and do not count toward the limit.
            HistoryEntry[] entries = row.parseEntries(session, users, chatSettings.displayName);

            for (int i = entries.length - 1; i >= 0; i--)
            {
                HistoryEntry entry = entries[i];

                if (entry == null)
                    continue;

                /* show the top notice */
                if (insert == 0)
                {
                    if (markBack)
                    {
                        try
                        {
                            /* insert a line break */
                            d.insertString(0, "\n", null);

                            /* center the paragraph */
                            Style noticeStyle = textPane.addStyle(null, handleParagraphStyle);
                            StyleConstants.setAlignment(noticeStyle, StyleConstants.ALIGN_CENTER);
                            d.setParagraphAttributes(0, 0, noticeStyle, true);

                            /* insert the string */
                            d.insertString(0,
                                    LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ChatHistoryShowingMesage"),
                                    textPane.getStyle("notify"));
                        }
                        catch (Throwable e)
                        {}
                    }
                }

                /* get the last id and date */
                int lastId = 0;
                // The entry at i - 1 ends up directly above this one; its date goes to ownDate if
                // the local user sent it and to lastDate otherwise. The name is repeated for the
                // same sender only after more than 60000 ms: entries 45 seconds apart share one
                // name, while entries 90 seconds apart show it again. With no previous entry,
                // lastId is 0 and both dates stay at the epoch.
                Date lastDate = new Date(0), ownDate = new Date(0);
                if (i > 0 && entries[i - 1] != null)
                {
                    lastId = entries[i - 1].userId;
                    if (entries[i - 1].userId != session.getUserIDCode())
                        lastDate = entries[i - 1].date;
                    else
                        ownDate = entries[i - 1].date;
                }

                /* initially assume the right-side style */
                MutableAttributeSet parStyle = handleStyle, attrSet = messageStyle;
                // Flagged rows use the history attributes; unflagged rows get the orange unread
                // ones.
                SimpleAttributeSet bubbleAttributes = row.flagged ? rightHistoryAttributes : rightUnreadAttributes;

                /* include the handle no matter what if the handle differs from the last one */
                boolean includeHandle = lastId != entry.userId;

                /* otherwise include it when more than a minute passed since the last entry of the same side */
                if (!includeHandle && entry.userId != session.getUserIDCode())
                    includeHandle = entry.date.getTime() - lastDate.getTime() > 60000;
                else if (!includeHandle)
                    includeHandle = entry.date.getTime() - ownDate.getTime() > 60000;

                /* change the style if this is not me */
                if (entry.userId != session.getUserIDCode())
                {
                    /* flip the styles */
                    bubbleAttributes = row.flagged ? leftHistoryAttributes : leftUnreadAttributes;
                    // Other senders use the passed BubbleStyle's primary and secondary styles, or
                    // the left and right font styles when it is null. byMe is always true below,
                    // so every shown handle gets the DateUtils-formatted time.
                    parStyle = bubbleStyle != null ? bubbleStyle.primaryStyle : leftFontStyle;
                    attrSet = bubbleStyle != null ? bubbleStyle.secondaryStyle : rightFontStyle;
                }

                /* insert the line */
                insertMessage(includeHandle,
                        entry.name,
                        entry.text,
                        entry.date,
                        true, bubbleAttributes, parStyle, attrSet, 0);

                /* limit the number of inserted entries */
                if (++insert > 200)
                    return insert;
            }
        }

        return insert;
    }
}
