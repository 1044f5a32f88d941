// One column a filter rule can test: its shown name, its field code and the kind of value it holds.
package common;

public class ColumnInfo {

    public final String name;
    public final int code;
    public final ColumnType type;

    public ColumnInfo(String name, int code, ColumnType type) {
        this.name = name;
        this.code = code;
        this.type = type;
    }
}
