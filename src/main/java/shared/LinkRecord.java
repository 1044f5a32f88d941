// A link between two items: from an item (source table ref and code, e.g. a mail) to an item of another
// module (table ref, code and type), with the owner and folder of each side.
package shared;

public class LinkRecord {

    public final int linkCode;
    public final short itemType;
    public final int sourceTableRef;
    public final int sourceItemCode;
    public final short tableRef;
    public final int itemCode;
    public final int sourceOwnerCode;
    public final int ownerCode;
    public final int folderCode;

    public LinkRecord(int linkCode, short itemType, int sourceTableRef, int sourceItemCode, short tableRef,
            int itemCode, int sourceOwnerCode, int ownerCode, int folderCode) {
        this.linkCode = linkCode;
        this.itemType = itemType;
        this.sourceTableRef = sourceTableRef;
        this.sourceItemCode = sourceItemCode;
        this.tableRef = tableRef;
        this.itemCode = itemCode;
        this.sourceOwnerCode = sourceOwnerCode;
        this.ownerCode = ownerCode;
        this.folderCode = folderCode;
    }
}
