package app.messenger.broadcast;

public class LabeledValue {

    public int value;
    protected String label;
    public String code;
    /** The broadcast host's handle of this receiver while it receives the broadcast; null when not. */
    public Object token;

    public LabeledValue(int value, String label, String code) {
        this.value = value;
        this.label = label;
        this.code = code;
    }

    @Override
    public String toString() {
        return label;
    }
}
