// One condition of a mail rule: a message field (subject, sender, recipients, ...), how it is
// compared (contains, is, starts with, ends with, ...) and the value compared with.
package model;

public class FilterRule {

    /** The condition's code (row key); 0 while it was never saved. */
    public int id;
    /** The code of the rule the condition belongs to. */
    public int filterId;
    /** The message field that is tested. */
    public int field;
    /** A second value, for comparisons that need two; may be null. */
    public String secondValue;
    /** How the field is compared with the value. */
    public int condition;
    public String value;

    public FilterRule(int id, int filterId, int field, String secondValue, int condition, String value) {
        this.id = id;
        this.filterId = filterId;
        this.field = field;
        this.secondValue = secondValue;
        this.condition = condition;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
