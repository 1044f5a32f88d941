// The kind of a saved message filter: a standard view, a rule, a quick action (flagged search) or a
// search folder. Its code is the Type column of the filter tables.
package common;

public enum FilterType {
    STANDARD(0), FILTER(1), FLAGGED_SEARCH(2), SEARCH_FOLDER(3);

    private final int code;

    FilterType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The type with the code; STANDARD for a code that names none. */
    public static FilterType fromCode(int code) {
        for (FilterType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return STANDARD;
    }
}
