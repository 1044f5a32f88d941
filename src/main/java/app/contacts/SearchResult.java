/*
 * Holds one search match — display name, handle and address — as read from the query.
 */
package app.contacts;

class SearchResult {

    String name;
    String handle;
    String uvAddress;
    final ContactSearchPanel owner;

    SearchResult(ContactSearchPanel owner, String name, String handle, String uvAddress) {
        this.owner = owner;
        this.name = name;
        this.handle = handle;
        this.uvAddress = uvAddress;
    }
}
