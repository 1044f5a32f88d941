// One action of a mail rule: what to do with a message the rule matches (move, copy, flag, set a
// category, ...) and the action's value (the target folder, the category, ...).
package model;

public class ActionFilter {

    /** The action's code (row key); 0 while it was never saved. */
    public int id;
    /** The code of the rule the action belongs to. */
    public int filterCode;
    /** The kind of action. */
    public int action;
    /** The action's value, e.g. the target folder or the category; empty for a new row. */
    public String value = "";
    /** Changed since it was loaded. */
    public boolean modified;

    public ActionFilter() {
    }

    public ActionFilter(int id, int filterCode, int action, String value) {
        this.id = id;
        this.filterCode = filterCode;
        this.action = action;
        this.value = value;
    }
}
