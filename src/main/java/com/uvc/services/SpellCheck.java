// The spell checker of the program's text fields: a word list (the setting spell.dictionary, by
// default the system's /usr/share/dict/words, one word a line) and the user's own words (a file in
// the data folder, added through the check dialog). It gives checkers that underline unknown
// words while the user types, and checkers that go through the words in a dialog. Without a word
// list no word counts as wrong.
package com.uvc.services;

import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

public class SpellCheck {

    private static final Pattern WORD = Pattern.compile("[\\p{L}][\\p{L}']*");
    private final File dictionary;
    private final File userDictionary;
    private Set<String> words;
    private boolean hasList;
    private final Set<String> ignored = new HashSet<>();

    /** dictionary: the word list; userDictionary: where the user's added words are kept (may be null). */
    public SpellCheck(File dictionary, File userDictionary) {
        this.dictionary = dictionary;
        this.userDictionary = userDictionary;
    }

    private synchronized Set<String> words() {
        if (words == null) {
            words = new HashSet<>();
            for (File file : new File[] {dictionary, userDictionary}) {
                if (file != null && file.isFile()) {
                    try {
                        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                            String word = line.trim();
                            if (!word.isEmpty()) {
                                words.add(word.toLowerCase(Locale.ROOT));
                            }
                        }
                        hasList |= file == dictionary;
                    } catch (IOException e) {
                        UVCLogger.log(e, "SpellCheck: " + file + ": " + e, false);
                    }
                }
            }
        }
        return words;
    }

    /** Whether the word counts as right: known, ignored, or no word list at all; numbers and abbreviations pass. */
    public boolean isCorrect(String word) {
        Set<String> known = words();
        if (known.isEmpty() || !hasList || word.length() < 2) {
            return true;
        }
        String lower = word.toLowerCase(Locale.ROOT);
        if (word.equals(word.toUpperCase(Locale.ROOT)) || ignored.contains(lower)) {
            return true;
        }
        return known.contains(lower) || (lower.endsWith("'s") && known.contains(lower.substring(0, lower.length() - 2)));
    }

    /** Known words one typing slip away from word (a letter left out, added, changed or swapped). */
    public List<String> suggest(String word) {
        Set<String> known = words();
        String lower = word.toLowerCase(Locale.ROOT);
        Set<String> found = new LinkedHashSet<>();
        String letters = "abcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i <= lower.length() && found.size() < 8; i++) {
            if (i < lower.length()) {
                add(found, known, lower.substring(0, i) + lower.substring(i + 1));
            }
            if (i < lower.length() - 1) {
                add(found, known, lower.substring(0, i) + lower.charAt(i + 1) + lower.charAt(i) + lower.substring(i + 2));
            }
            for (char c : letters.toCharArray()) {
                if (i < lower.length()) {
                    add(found, known, lower.substring(0, i) + c + lower.substring(i + 1));
                }
                add(found, known, lower.substring(0, i) + c + lower.substring(i));
            }
        }
        return new ArrayList<>(found);
    }

    private static void add(Set<String> found, Set<String> known, String candidate) {
        if (found.size() < 8 && known.contains(candidate)) {
            found.add(candidate);
        }
    }

    /** Takes word into the user's words (kept in the user's word file). */
    public synchronized void addWord(String word) {
        words().add(word.toLowerCase(Locale.ROOT));
        if (userDictionary != null) {
            try {
                Files.write(userDictionary.toPath(), (word + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                UVCLogger.log(e, "SpellCheck.addWord: " + e, false);
            }
        }
    }

    /** Counts the word as right for the rest of the run. */
    public void ignoreWord(String word) {
        ignored.add(word.toLowerCase(Locale.ROOT));
    }

    /** The unknown words of text: {start, end} pairs. */
    public List<int[]> findErrors(String text) {
        List<int[]> errors = new ArrayList<>();
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            int end = m.end();
            while (end > m.start() && text.charAt(end - 1) == '\'') {
                end--;
            }
            if (!isCorrect(text.substring(m.start(), end))) {
                errors.add(new int[] {m.start(), end});
            }
        }
        return errors;
    }

    /** A checker that underlines unknown words while the user types (underline: with a wavy line, else a plain one). */
    public SpellCheckInstanceInterface getSpellCheckAsYouTypeInstance(boolean underline) {
        return new AsYouType(underline);
    }

    /** A checker that goes through the unknown words in a dialog (withSuggestions: it offers corrections). */
    public SpellCheckInstanceInterface getSpellCheckInstance(boolean withSuggestions) {
        return new DialogCheck(withSuggestions);
    }

    /** Underlines unknown words of its components, again after each pause in typing. */
    private final class AsYouType implements SpellCheckInstanceInterface {
        private final Highlighter.HighlightPainter painter;
        private final Map<JTextComponent, DocumentListener> watched = new HashMap<>();
        private final Map<JTextComponent, List<Object>> marks = new HashMap<>();

        AsYouType(boolean wavy) {
            painter = new Underline(wavy);
        }

        public void check(JTextComponent[] components) {
            for (JTextComponent c : components) {
                recheck(c);
            }
        }

        public void setSpellCheckAsYouTypeComponent(JTextComponent component) {
            if (component == null || watched.containsKey(component)) {
                return;
            }
            Timer timer = new Timer(400, e -> recheck(component));
            timer.setRepeats(false);
            DocumentListener listener = new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    timer.restart();
                }

                public void removeUpdate(DocumentEvent e) {
                    timer.restart();
                }

                public void changedUpdate(DocumentEvent e) {
                }
            };
            component.getDocument().addDocumentListener(listener);
            watched.put(component, listener);
            recheck(component);
        }

        private void recheck(JTextComponent component) {
            if (!watched.containsKey(component)) {
                return;
            }
            clear(component);
            List<Object> tags = new ArrayList<>();
            try {
                String text = component.getDocument().getText(0, component.getDocument().getLength());
                for (int[] error : findErrors(text)) {
                    tags.add(component.getHighlighter().addHighlight(error[0], error[1], painter));
                }
            } catch (BadLocationException e) {
                // the text changed meanwhile: the next pause checks again
            }
            marks.put(component, tags);
        }

        private void clear(JTextComponent component) {
            List<Object> tags = marks.remove(component);
            if (tags != null) {
                for (Object tag : tags) {
                    component.getHighlighter().removeHighlight(tag);
                }
            }
        }

        public void dispose(JTextComponent component) {
            for (JTextComponent c : new ArrayList<>(watched.keySet())) {
                if (component == null || c == component) {
                    c.getDocument().removeDocumentListener(watched.remove(c));
                    clear(c);
                }
            }
        }
    }

    /** Goes through the unknown words: change (to a correction or a typed word), ignore, add, stop. */
    private final class DialogCheck implements SpellCheckInstanceInterface {
        private final boolean withSuggestions;

        DialogCheck(boolean withSuggestions) {
            this.withSuggestions = withSuggestions;
        }

        public void check(JTextComponent[] components) {
            String bundle = "Resources/MainPackage/LocaleInfo";
            for (JTextComponent c : components) {
                int from = 0;
                while (true) {
                    String text;
                    try {
                        text = c.getDocument().getText(0, c.getDocument().getLength());
                    } catch (BadLocationException e) {
                        break;
                    }
                    int[] error = null;
                    for (int[] e : findErrors(text)) {
                        if (e[0] >= from) {
                            error = e;
                            break;
                        }
                    }
                    if (error == null) {
                        break;
                    }
                    String word = text.substring(error[0], error[1]);
                    c.select(error[0], error[1]);
                    Object[] choices = withSuggestions ? suggest(word).toArray() : new Object[0];
                    Object answer = JOptionPane.showInputDialog(c, LocaleUtils.getString(bundle, "Not_in_dictionary") + ": " + word,
                            LocaleUtils.getString(bundle, "Spelling"), JOptionPane.QUESTION_MESSAGE, null,
                            choices.length > 0 ? choices : null, choices.length > 0 ? choices[0] : word);
                    if (answer == null) {
                        String[] options = {LocaleUtils.getString(bundle, "Ignore"), LocaleUtils.getString(bundle, "Add"),
                            LocaleUtils.getString(bundle, "Stop")};
                        int pick = JOptionPane.showOptionDialog(c, word, LocaleUtils.getString(bundle, "Spelling"),
                                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                        if (pick == 0) {
                            ignoreWord(word);
                        } else if (pick == 1) {
                            addWord(word);
                        } else {
                            return;
                        }
                        from = error[1];
                    } else {
                        c.replaceSelection(answer.toString());
                        from = error[0] + answer.toString().length();
                    }
                }
            }
        }

        public void setSpellCheckAsYouTypeComponent(JTextComponent component) {
            check(new JTextComponent[] {component});
        }

        public void dispose(JTextComponent component) {
        }
    }

    /** A red line under the unknown word, wavy or straight. */
    private static final class Underline implements Highlighter.HighlightPainter {
        private final boolean wavy;

        Underline(boolean wavy) {
            this.wavy = wavy;
        }

        public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
            try {
                Rectangle a = c.modelToView2D(p0).getBounds();
                Rectangle b = c.modelToView2D(p1).getBounds();
                if (a.y != b.y) {
                    b = new Rectangle(a.x + 40, a.y, 0, a.height);
                }
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(Color.red);
                g2.setStroke(new BasicStroke(1f));
                int y = a.y + a.height - 2;
                if (wavy) {
                    for (int x = a.x; x < b.x; x += 4) {
                        g2.drawLine(x, y, x + 2, y + 2);
                        g2.drawLine(x + 2, y + 2, Math.min(x + 4, b.x), y);
                    }
                } else {
                    g2.drawLine(a.x, y + 1, b.x, y + 1);
                }
                g2.dispose();
            } catch (BadLocationException e) {
                // nothing to draw
            }
        }
    }
}
