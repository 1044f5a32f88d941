// The view that shows a message and its attachments (the mail folder panel); attachment bars are
// handed their host as this type.
package shared.view;

public interface MessageViewHost {
}
