// Kind of a contact's e-mail address.
package model;

public enum EmailType {
    DEFAULT, PERSONAL, HOME, WORK, BUSINESS, OTHER
}
