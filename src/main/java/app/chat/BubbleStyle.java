/*
 * Holds two color-and-font sets, a primary and a secondary, and moves them between three forms:
 * the public fields, a tab-separated text that serialize writes and parseStyle reads back, and
 * Swing attribute sets that applyTo builds on a JTextPane. The text form is two CR-terminated
 * lines of nine fields each, with an optional header line before them that stripHeader removes.
 * applyTo keeps the styles it creates in this object's fields, so they hold the colors and fonts
 * of that moment and must be built again after the fields change.
 */
package app.chat;

import app.contacts.ContactNode;
import com.uvc.data.UserInfoData;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.StringUtils;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

public class BubbleStyle {
	public Color primaryBackground;
	public Color primaryForeground;
	public Font primaryFont;
	public Color secondaryBackground;
	public Color secondaryForeground;
	public Font secondaryFont;
	ContactNode owner;
	/**
	 * These are set only by applyTo, so they are null until it has run on a pane.
	 */
	MutableAttributeSet primaryStyle;
	MutableAttributeSet secondaryStyle;
	MutableAttributeSet bubbleStyle;
	int sequenceNo;
	int lineCount;
	UserInfoData sender;

	/**
	 * Both halves start with a white background, foreground (0, 0, 128) and 14-point plain Dialog,
	 * and parseStyle falls back to these for any field it cannot read.
	 */
	public BubbleStyle() {
		this(new Color(255, 255, 255), new Color(0, 0, 128), new Font("Dialog", Font.PLAIN, 14),
				new Color(255, 255, 255), new Color(0, 0, 128), new Font("Dialog", Font.PLAIN, 14));
	}

	public BubbleStyle(Color primaryBackground, Color primaryForeground, Font primaryFont, Color secondaryBackground,
			Color secondaryForeground, Font secondaryFont) {
		this.primaryBackground = primaryBackground;
		this.primaryForeground = primaryForeground;
		this.primaryFont = primaryFont;
		this.secondaryBackground = secondaryBackground;
		this.secondaryForeground = secondaryForeground;
		this.secondaryFont = secondaryFont;
	}

	/**
	 * Returns the text after the first CR. With no CR, indexOf gives -1 and substring(0) returns
	 * the whole value, so text without a header passes through unchanged.
	 */
	public static String stripHeader(String value) {
		int separator = value.indexOf(13);
		return value.substring(separator + 1);
	}

	/**
	 * Empty input returns the defaults at once, before any header is stripped. Otherwise the value
	 * is split on tabs and read field by field in the order serialize writes them.
	 */
	public static BubbleStyle parseStyle(String value, boolean hasHeader) {
		BubbleStyle style = new BubbleStyle();
		if (value.length() == 0) {
			return style;
		} else if (hasHeader) {
			value = stripHeader(value);
		}

		try {
			// For the default style, serialize(false) gives 255, 255, 255, 0, 0, 128, Dialog, 0
			// and 14 as parts 0 to 8, and part 9 is a CR joined to the next 255.
			String[] parts = StringUtils.split(value, '\t');
			style.primaryBackground = new Color(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2]));
			style.primaryForeground = new Color(Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
					Integer.parseInt(parts[5]));
			style.primaryFont = new Font(parts[6], Integer.parseInt(parts[7]), Integer.parseInt(parts[8]));
			// The second line starts with the CR that ended the first one
			style.secondaryBackground = new Color(Integer.parseInt(parts[9].substring(1)),
					Integer.parseInt(parts[10]), Integer.parseInt(parts[11]));
			style.secondaryForeground = new Color(Integer.parseInt(parts[12]),
					Integer.parseInt(parts[13]), Integer.parseInt(parts[14]));
			style.secondaryFont = new Font(parts[15], Integer.parseInt(parts[16]),
					Integer.parseInt(parts[17]));
		} catch (Throwable e) {
			;
		}

		return style;
	}

	/**
	 * Writes each half as nine tab-separated fields (background RGB, foreground RGB, font family,
	 * style and size), then a tab and a CR, which is the layout parseStyle expects.
	 */
	public String serialize(boolean withHeader) {
		StringBuilder builder = new StringBuilder();
		if (withHeader) {
			// The header ends in CR so that stripHeader can cut it off. If the header text is read
			// with hasHeader false, the first number cannot be parsed and the result is the
			// defaults.
			builder.append("V1\r");
		}

		builder.append(this.primaryBackground.getRed()).append('\t');
		builder.append(this.primaryBackground.getGreen()).append('\t');
		builder.append(this.primaryBackground.getBlue()).append('\t');
		builder.append(this.primaryForeground.getRed()).append('\t');
		builder.append(this.primaryForeground.getGreen()).append('\t');
		builder.append(this.primaryForeground.getBlue()).append('\t');
		builder.append(this.primaryFont.getFamily()).append('\t');
		builder.append(this.primaryFont.getStyle()).append('\t');
		// The trailing tab keeps the CR out of the size field. The CR becomes the first character
		// of field nine instead, and parseStyle strips it.
		builder.append(this.primaryFont.getSize()).append("\t\r");
		builder.append(this.secondaryBackground.getRed()).append('\t');
		builder.append(this.secondaryBackground.getGreen()).append('\t');
		builder.append(this.secondaryBackground.getBlue()).append('\t');
		builder.append(this.secondaryForeground.getRed()).append('\t');
		builder.append(this.secondaryForeground.getGreen()).append('\t');
		builder.append(this.secondaryForeground.getBlue()).append('\t');
		builder.append(this.secondaryFont.getFamily()).append('\t');
		builder.append(this.secondaryFont.getStyle()).append('\t');
		builder.append(this.secondaryFont.getSize()).append("\t\r");
		return builder.toString();
	}

	/**
	 * Derives a bubble background from a color using fixed factors. applyTo uses it only when the
	 * secondary background is white.
	 */
	public static Color adjustColor(Color color) {
		return PopupMenuUtils.adjustColor(color, 1.2F, 80.0F, 90.0F);
	}

	/**
	 * Adds new styles to the pane on every call. A font size argument of 0 means the stored font's
	 * size is used, scaled by 1.5 and truncated on a large display, so 14 becomes 21. Any other
	 * value is used as given.
	 */
	void applyTo(JTextPane pane, int primaryFontSize, int secondaryFontSize, boolean plainSecondary) {
		this.primaryStyle = pane.addStyle(null, null);
		this.bubbleStyle = pane.addStyle(null, pane.getStyle("bubbleLeftParagraphStyle"));
		if (!Color.white.equals(this.secondaryBackground)) {
			StyleConstants.setBackground(this.bubbleStyle, this.secondaryBackground);
		} else {
			StyleConstants.setBackground(this.bubbleStyle, adjustColor(this.secondaryForeground));
		}

		StyleConstants.setFontFamily(this.primaryStyle, this.primaryFont.getFamily());
		StyleConstants.setBold(this.primaryStyle, this.primaryFont.isBold());
		StyleConstants.setItalic(this.primaryStyle, this.primaryFont.isItalic());
		if (primaryFontSize == 0) {
			StyleConstants.setFontSize(this.primaryStyle, PopupMenuUtils.isLargeDisplay()
					? (int) (this.primaryFont.getSize() * 1.5F) : this.primaryFont.getSize());
		} else {
			StyleConstants.setFontSize(this.primaryStyle, primaryFontSize);
		}

		// A white primary background is left unset, so the text shows the background beneath it.
		if (!Color.white.equals(this.primaryBackground)) {
			StyleConstants.setBackground(this.primaryStyle, this.primaryBackground);
		}

		StyleConstants.setForeground(this.primaryStyle, this.primaryForeground);
		this.secondaryStyle = pane.addStyle(null, null);
		StyleConstants.setFontFamily(this.secondaryStyle, this.secondaryFont.getFamily());
		StyleConstants.setBold(this.secondaryStyle, this.secondaryFont.isBold());
		StyleConstants.setItalic(this.secondaryStyle, this.secondaryFont.isItalic());
		if (secondaryFontSize == 0) {
			StyleConstants.setFontSize(this.secondaryStyle, PopupMenuUtils.isLargeDisplay()
					? (int) (this.secondaryFont.getSize() * 1.5F) : this.secondaryFont.getSize());
		} else {
			StyleConstants.setFontSize(this.secondaryStyle, secondaryFontSize);
		}

		// The secondary text gets its own background only when plainSecondary is false and the
		// color is not white. Otherwise it is left unset, as a white primary background is.
		if (!plainSecondary && !Color.white.equals(this.secondaryBackground)) {
			StyleConstants.setBackground(this.secondaryStyle, this.secondaryBackground);
		}

		StyleConstants.setForeground(this.secondaryStyle, this.secondaryForeground);
	}
}
