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
    /** Changed since it was loaded. */
    public boolean dirty;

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

    /** The value as a number (a user, account or list index), 0 when it is none. */
    public int getIntValue() {
        return com.uvc.utils.NumberUtils.parseInt(value, 0);
    }

    public void setIntValue(int number) {
        value = Integer.toString(number);
    }

    /**
     * The condition of the current row of a condition query (model.db.ActionQuery kind 1: code, filter code,
     * field, second value, comparison, value); null for a row without a code.
     */
    public static FilterRule fromResultSet(com.uvc.database.ResultSetInterface rs) {
        int code = rs.getLong(0);
        if (code == 0) {
            return null;
        }
        return new FilterRule(code, rs.getLong(1), rs.getShort(2), rs.getString(3), rs.getShort(4), rs.getStringNoNull(5));
    }
}
