/*
 * Names the menu kinds that a MenuSelectionListener can refresh when they open.
 */
package app.contacts;

enum MenuType {
    SORTBYMENU,
    DISPLAYNAMEMENU,
    OTHERMENU,
    GROUPBYMENU
}
