/*
 * Holds one block of contact columns as read by ChatContactList.readContact; columnCount records
 * how many result columns the block used, so the reader can move on to the next block. copyTo
 * passes the fields to ContactNode.applyPhoneEntries, together with an address composed by
 * BundleLoader from the first name, the user address and the server address.
 */
package app.contacts2;

import app.contacts.ContactNode;

import resources.BundleLoader;

public class ContactRecord {
    int contactCode;
    int parentUVCode;
    /**
     * Taken from the row only for blocks read at column 0; parseContact overwrites it with the
     * block position, 0 to 2.
     */
    int categoryIndex;
    String displayName;
    String userAddress;
    String serverAddress;
    String firstName;
    String lastName;
    String company;
    String phone;
    String email;
    String mobile;
    String notes;
    String title;
    String department;
    int statusFlags;
    /**
     * 16 when the block was read from column 0 with its three key columns, 13 otherwise.
     */
    int columnCount;

    ContactRecord(int contactCode, int parentUVCode, int categoryIndex,
                  String displayName, String userAddress, String serverAddress,
                  String firstName, String lastName, String company,
                  String phone, String email, String mobile, String notes,
                  int statusFlags, String title, String department,
                  int columnCount) {

        this.contactCode = contactCode;
        this.parentUVCode = parentUVCode;
        this.categoryIndex = categoryIndex;
        this.displayName = displayName;
        this.userAddress = userAddress;
        this.serverAddress = serverAddress;
        this.firstName = firstName;
        this.lastName = lastName;
        this.company = company;
        this.phone = phone;
        this.email = email;
        this.mobile = mobile;
        this.notes = notes;
        this.title = title;
        this.department = department;
        this.statusFlags = statusFlags;
        this.columnCount = columnCount;
    }

    public int getContactCode() {
        return contactCode;
    }

    /**
     * Passes categoryIndex and userId through unchanged; contactCode and parentUVCode are not
     * passed to the node.
     */
    public void copyTo(ContactNode node, int userId) {
        node.applyPhoneEntries(categoryIndex, displayName,
                BundleLoader.compose(firstName, userAddress, serverAddress),
                firstName, lastName, company, phone, email,
                mobile, notes, statusFlags, title, department,
                userId);
    }
}
