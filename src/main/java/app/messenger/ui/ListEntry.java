// An entry of the mail controller's list of entries; the controller only keeps an (empty) array
// of them, and nothing in this project reads a member of it yet.
package app.messenger.ui;

class ListEntry {
}
