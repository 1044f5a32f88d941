/*
 * Parses one text protocol message, already split into parts by ProtocolMessage, into typed
 * fields. parts[1] selects one of four layouts, each read from fixed positions. Unknown types
 * leave every field at its default. Array fields start empty, so readers can iterate them without
 * null checks.
 */
package app.messenger;

import common.protocol.ProtocolMessage;

import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

public final class ServerResponse extends ProtocolMessage
{
  public static final int TYPE_SIMPLE = 1;
  public static final int TYPE_FOLDER = 2;
  public static final int TYPE_SEARCH = 3;
  public static final int TYPE_RULE = 4;
  /**
   * Stays 0 when the size-only constructor is used.
   */
  public int type = 0;
  public int primaryIndex = 0;
  public int parentCode;
  public int encryptionMode = 0;
  int count;
  int rangeStart;
  int rangeEnd;
  int groupId;
  public String folderPath = "";
  long lastUpdate;
  int[] codeList = new int[0];
  public int[] folderCodes = new int[0];
  public int[] statusCodes = new int[0];
  public long[] messageIds = new long[0];
  int[] secondaryCodes = new int[0];
  public String[] names = new String[0];
  public String[] extraNames = new String[0];
  public int flags;

  public ServerResponse(int messageSize) {
    super(messageSize);
  }

  public ServerResponse(int messageSize, String text)
  {
    super(messageSize, text);
    // Every layout reads fixed indexes, which assumes enough parts are present. Values that fail
    // to parse become 0.
    this.type = NumberUtils.parseInt(this.parts[1], 0);

    // Type 1 holds the count at part 2 and the result code at part 3.
    if (this.type == 1) {
      this.count = NumberUtils.parseInt(this.parts[2], 0);
      this.resultCode = NumberUtils.parseInt(this.parts[3], 0);
    }

    if (this.type == 2) {
      this.primaryIndex = NumberUtils.parseInt(this.parts[3], 0);
      this.resultCode = NumberUtils.parseInt(this.parts[4], 0);
      this.lastUpdate = NumberUtils.parseInt(this.parts[5], 0);
      this.parentCode = NumberUtils.parseInt(this.parts[6], 0);
      this.flags = NumberUtils.parseInt(this.parts[7], 0);

      // Each comma-separated list becomes an array as long as its split. For example, "4,x,9"
      // gives {4, 0, 9}.
      String[] values = StringUtils.split(this.parts[8], ',');
      this.codeList = new int[values.length];
      for (int i = 0; i < this.codeList.length; i++) {
        this.codeList[i] = NumberUtils.parseInt(values[i], 0);
      }
      values = StringUtils.split(this.parts[9], ',');
      this.secondaryCodes = new int[values.length];
      for (int i = 0; i < this.secondaryCodes.length; i++) {
        this.secondaryCodes[i] = NumberUtils.parseInt(values[i], 0);
      }
      values = StringUtils.split(this.parts[10], ',');
      this.folderCodes = new int[values.length];
      for (int i = 0; i < this.folderCodes.length; i++) {
        this.folderCodes[i] = NumberUtils.parseInt(values[i], 0);
      }
      values = StringUtils.split(this.parts[11], ',');
      this.messageIds = new long[values.length];
      for (int i = 0; i < values.length; i++) {
        this.messageIds[i] = NumberUtils.parseInt(values[i], 0);
      }
      values = StringUtils.split(this.parts[12], ',');
      this.statusCodes = new int[values.length];
      for (int i = 0; i < this.statusCodes.length; i++) {
        this.statusCodes[i] = NumberUtils.parseInt(values[i], 0);
      }
      this.folderPath = this.parts[13];
      // An "E<digit>:" prefix carries the encryption mode
      if ((this.folderPath.length() > 4) && (this.folderPath.charAt(0) == 'E') && (this.folderPath.charAt(2) == ':'))
      {
        this.encryptionMode = NumberUtils.parseInt(this.folderPath.substring(1, 2), 0);
        this.folderPath = this.folderPath.substring(4);
      }
      // parts[14] holds the name count, clamped to the parts left. For example, a count of 5 with
      // 3 parts remaining yields 3 names, and a negative count yields none.
      int i = 14;
      int nameCount = NumberUtils.parseInt(this.parts[(i++)], 0);
      nameCount = Math.max(0, Math.min(nameCount, this.parts.length - i));
      this.names = new String[nameCount];
      for (int j = 0; j < nameCount; j++) {
        this.names[j] = this.parts[(i++)];
      }
      // From version 3, another count follows the names, then that many extra names, clamped the
      // same way; i is not advanced past them.
      if (this.version >= 3) {
        nameCount = NumberUtils.parseInt(this.parts[i], 0);
        nameCount = Math.max(0, Math.min(nameCount, this.parts.length - i - 1));
        this.extraNames = new String[nameCount];
        for (int j = 0; j < nameCount; j++) {
          this.extraNames[j] = this.parts[(i + 1 + j)];
        }
      }
    }
    else if (this.type == 3) {
      this.primaryIndex = NumberUtils.parseInt(this.parts[3], 0);
      this.rangeStart = NumberUtils.parseInt(this.parts[4], 0);
      this.rangeEnd = NumberUtils.parseInt(this.parts[5], 0);
      this.parentCode = NumberUtils.parseInt(this.parts[6], 0);

      // Flags are optional for type 3; if the part is missing or empty, flags stays 0.
      if ((this.parts.length > 7) && (this.parts[7].length() > 0))
        this.flags = NumberUtils.parseInt(this.parts[7], 0);
    }
    else if (this.type == 4) {
      this.groupId = NumberUtils.parseInt(this.parts[3], 0);
      this.count = NumberUtils.parseInt(this.parts[4], 0);
      this.resultCode = NumberUtils.parseInt(this.parts[5], 0);
      this.flags = NumberUtils.parseInt(this.parts[6], 0);
    }
  }

  /**
   * Returns raw part 8 whatever the type, or an empty string when there are too few parts.
   */
  public String getDisplayText()
  {
    return (this.parts != null) && (this.parts.length > 8) ? 
      this.parts[8] : "";
  }
}
