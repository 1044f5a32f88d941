/*
 * Holds one contact row of the privacy table: ids, display name, three access-rights values, seven
 * further settings, a status code and a dirty flag that the save task checks. Entries sort
 * case-insensitively by their printed text.
 */
package app.chat.prefs;

class ContactEntry
  implements Comparable
{
  int id;
  String name;
  int userId;
  int rightsMessage;
  int rightsPresence;
  int rightsProfile;
  int settingF;
  int settingG;
  int settingH;
  int settingI;
  int settingJ;
  int settingK;
  int settingL;
  int status;
  boolean dirty;
  final PrivacyPanel owner;

  ContactEntry(PrivacyPanel panel, int id, String name, int userId, int rights1, int rights2, int rights3, int settingF, int settingG, int settingH, int settingI, int settingJ, int settingK, int settingL, int status)
  {
    this.owner = panel;

    this.id = id;
    this.name = name;
    this.userId = userId;

    this.rightsMessage = rights1;
    this.rightsPresence = rights2;
    this.rightsProfile = rights3;

    this.settingF = settingF;
    this.settingG = settingG;
    this.settingH = settingH;
    this.settingI = settingI;
    this.settingJ = settingJ;
    this.settingK = settingK;
    this.settingL = settingL;

    this.status = status;
  }

  /**
   * Status 1 to 3 appends the panel's label; for example status 2 gives the name plus the text
   * looked up for "(Denied)". Status 0, 4 or any other value prints the bare name.
   */
  public String toString() {
    if ((this.status > 0) && (this.status < 4))
    {
      return this.name + this.owner.permissionLabels[this.status];
    }
    return this.name;
  }

  public int compareByName(ContactEntry other) {
    return toString().compareToIgnoreCase(other.toString());
  }

  public int compareTo(Object another) {
    return compareByName((ContactEntry)another);
  }
}
