/*
 * Declares six constants and no fields or methods of its own.
 */
package app.contacts;

/* default */ enum MailCategory {
    UVCMAIL,
    PENDINGREQUESTS,
    MSNMAIL,
    CHATOFFLINEMESSAGES,
    SHOWOFFLINEBUDDIES,
    HIDEOFFLINEBUDDIES;
}
