// Whether a follow-up mark reminds the user when it falls due (the due date is the follow-up's own).
package shared.alerts;

public class Reminder {

    private boolean enabled;

    public Reminder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
