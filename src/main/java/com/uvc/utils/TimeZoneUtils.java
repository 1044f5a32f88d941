// Time-zone helpers of the framework: the offset between two zones at a moment, and the code under
// which calendar entries store a zone (its place in the "TimeZoneText" list of the resources).
package com.uvc.utils;

import java.util.Calendar;
import java.util.TimeZone;

public final class TimeZoneUtils {

    /** Standard offsets (minutes from GMT) of the zones of the TimeZoneText list, by code. */
    private static final int[] CODE_OFFSETS = {
        -720, -660, -600, -540, -480, -420, -360, -300, -240, -210, -180, -120, -60, 0, 60, 120,
        180, 210, 240, 270, 300, 330, 360, 420, 480, 540, 570, 600, 660, 720, 780
    };

    private TimeZoneUtils() {
    }

    /**
     * Minutes to add to a time of zone fromId to get the same moment in zone toId, with the
     * daylight-saving rules in force at the moment of at.
     */
    public static int getOffsetMinutes(String fromId, String toId, Calendar at) {
        long when = at.getTimeInMillis();
        int from = TimeZone.getTimeZone(fromId).getOffset(when);
        int to = TimeZone.getTimeZone(toId).getOffset(when);
        return (to - from) / 60000;
    }

    /**
     * The code of the zone ID: the listed zone with the nearest standard offset. A null ID gives
     * the default zone's code; an unknown ID is taken as GMT.
     */
    public static int getTimeZoneCode(String zoneId) {
        TimeZone zone = zoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
        int offset = zone.getRawOffset() / 60000;
        int code = 0;
        for (int i = 1; i < CODE_OFFSETS.length; i++) {
            if (Math.abs(CODE_OFFSETS[i] - offset) < Math.abs(CODE_OFFSETS[code] - offset)) {
                code = i;
            }
        }
        return code;
    }
}
