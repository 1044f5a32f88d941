// A saved message filter of the user (a rule, a quick action, a search folder or view): its
// conditions (model.FilterRule), its actions (model.ActionFilter) and how the conditions combine.
package filters;

import com.uvc.database.ResultSetInterface;

import common.FilterType;

import java.util.ArrayList;
import java.util.Date;

public class MessageFilter {

    /** The filter's code (row key); 0 while it was never saved. */
    public int id;
    public String name;
    public FilterType type;
    /** The quick action's shortcut text; may be null. */
    public String shortcut;
    /** The filter's place in its list. */
    public int order;
    /** 0: a message must meet all conditions, 1: any of them. */
    public int matchMode;
    public boolean enabled;
    /** Changed since it was loaded. */
    public boolean dirty;
    public Date lastDate;
    /** The conditions (FilterRule). */
    public ArrayList rules = new ArrayList();
    /** The actions (ActionFilter). */
    public ArrayList actions = new ArrayList();
    /** Saved conditions and actions removed in the editor, to be deleted on save. */
    public ArrayList removedRules = new ArrayList();
    public ArrayList removedActions = new ArrayList();

    public MessageFilter(int id, String name, FilterType type, String shortcut, int order, int matchMode, boolean enabled) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.shortcut = shortcut;
        this.order = order;
        this.matchMode = matchMode;
        this.enabled = enabled;
    }

    /** A copy to edit: the lists are new, their conditions and actions are shared. */
    public MessageFilter(MessageFilter other) {
        this(other.id, other.name, other.type, other.shortcut, other.order, other.matchMode, other.enabled);
        dirty = other.dirty;
        lastDate = other.lastDate;
        rules = new ArrayList(other.rules);
        actions = new ArrayList(other.actions);
        removedRules = new ArrayList(other.removedRules);
        removedActions = new ArrayList(other.removedActions);
    }

    /**
     * The filter of the current row of a filter query (model.db.ActionQuery kind 0: code, type, name,
     * shortcut, order, match mode, disabled, last change); null for a row without a code.
     */
    public static MessageFilter fromResultSet(ResultSetInterface rs) {
        int code = rs.getLong(0);
        if (code == 0) {
            return null;
        }
        MessageFilter filter = new MessageFilter(code, rs.getStringNoNull(2), FilterType.fromCode(rs.getShort(1)),
                rs.getString(3), rs.getShort(4), rs.getShort(5), rs.getShort(6) == 0);
        filter.lastDate = rs.getDate(7);
        return filter;
    }

    public boolean isMatchAny() {
        return matchMode == 1;
    }

    public boolean isActive() {
        return enabled;
    }

    public boolean isHidden() {
        return !enabled;
    }

    @Override
    public String toString() {
        return name;
    }
}
