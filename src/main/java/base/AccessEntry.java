// One user's access entry for a module's shared folders: the user code and the access level
// (the low four bits: 1 read only, 2 full access), with the entry's extra data, if any.
package base;

public class AccessEntry {

    public int userCode;
    public int accessLevel;
    public Object data;

    public AccessEntry(int userCode, int accessLevel, Object data) {
        this.userCode = userCode;
        this.accessLevel = accessLevel;
        this.data = data;
    }
}
