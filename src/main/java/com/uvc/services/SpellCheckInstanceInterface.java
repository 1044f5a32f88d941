// One spell checker instance: checks text components on demand or underlines misspelled words
// as the user types in one component.
package com.uvc.services;

import javax.swing.text.JTextComponent;

public interface SpellCheckInstanceInterface {

    /** Checks the words of the components in turn (dialog for each misspelled word). */
    void check(JTextComponent[] components);

    /** Underlines misspelled words in the component while the user types. */
    void setSpellCheckAsYouTypeComponent(JTextComponent component);

    /** Stops checking the component (all components for null) and frees the instance. */
    void dispose(JTextComponent component);
}
