// The kind of value a filter column holds; it decides how the column's operand is shown and edited.
package common;

public enum ColumnType {
    TEXT,
    LONG_TEXT,
    USER,
    SELECTION,
    DATE,
    NUMBER
}
