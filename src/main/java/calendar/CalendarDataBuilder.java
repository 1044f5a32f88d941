// The invitees of an appointment as a request mail shows them: read from the server (user code and
// answer of each), named after the user list the caller has, and written as one line of text.
package calendar;

import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.List;

public final class CalendarDataBuilder {

    /** The server procedure that selects an appointment's invitees (its name is inferred, no caller names it). */
    public static final String PROCEDURE = "GV_SelectAppointmentInvitees";

    /** Answer codes of an invitee. */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_ACCEPTED = 1;
    public static final int STATUS_DECLINED = 2;
    public static final int STATUS_TENTATIVE = 3;

    /** One invitee of an appointment. */
    public static final class Invitee {
        public final int userCode;
        public final String name;
        public final int status;
        public final int calendarId;

        public Invitee(int userCode, String name, int status, int calendarId) {
            this.userCode = userCode;
            this.name = name;
            this.status = status;
            this.calendarId = calendarId;
        }
    }

    private CalendarDataBuilder() {
    }

    /**
     * Reads the invitees of the appointment. Each is named after the matching entry of users (the
     * caller's contact list, the user first); one not in the list keeps the name the server sends.
     *
     * @param withStatus true to read each invitee's answer as well (else all are pending)
     */
    public static List<Invitee> loadCalendarData(GlobalPoolInterface pool, boolean withStatus, int recordId,
            int calendarId, UserInfoData[] users) {
        List<Invitee> invitees = new ArrayList<>();
        RemoteProcedureInterface rp = pool.getRemoteProcedure(PROCEDURE, 2, null);
        try {
            rp.setParamValue(0, recordId);
            rp.setParamValue(1, calendarId);
            if (rp.executeQuery(false) == 0) {
                while (rp.moveNext()) {
                    int userCode = rp.getLong(0);
                    String name = rp.getStringNoNull(1);
                    int status = withStatus ? rp.getShort(2) : STATUS_PENDING;
                    if (users != null) {
                        for (UserInfoData user : users) {
                            if (user != null && user.getUserCode() == userCode) {
                                name = user.getPreferredDisplayName();
                                break;
                            }
                        }
                    }
                    invitees.add(new Invitee(userCode, name, status, calendarId));
                }
            }
        } catch (Throwable t) {
            UVCLogger.log(UVCLogger.ERROR, PROCEDURE + ": " + t);
        } finally {
            rp.close();
        }
        return invitees;
    }

    /**
     * The invitees to show: those of base (may be null) followed by the loaded ones not in base, leaving out
     * excludedUser (0: none), those of other calendars than calendarId unless withOrganizer is set (0: any),
     * those without an answer when onlyAnswered is set, and all after maxCount (0: no limit).
     */
    public static List<Invitee> buildCalendarData(List<Invitee> base, List<Invitee> loaded, int excludedUser,
            int calendarId, boolean withOrganizer, boolean onlyAnswered, int maxCount) {
        List<Invitee> result = new ArrayList<>();
        if (base != null) {
            result.addAll(base);
        }
        if (loaded != null) {
            for (Invitee invitee : loaded) {
                if (invitee.userCode == excludedUser && excludedUser != 0) {
                    continue;
                }
                if (!withOrganizer && invitee.calendarId != calendarId && calendarId != 0) {
                    continue;
                }
                if (onlyAnswered && invitee.status == STATUS_PENDING) {
                    continue;
                }
                boolean known = false;
                for (Invitee present : result) {
                    if (present.userCode == invitee.userCode && present.name.equals(invitee.name)) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    result.add(invitee);
                }
            }
        }
        if (maxCount > 0 && result.size() > maxCount) {
            return new ArrayList<>(result.subList(0, maxCount));
        }
        return result;
    }

    /** The invitees as one line, e.g. "Ann (Accepted), Bob"; null when there are none. */
    public static String toCalendarText(List<Invitee> invitees, int calendarId) {
        if (invitees == null || invitees.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Invitee invitee : invitees) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(invitee.name);
            String answer = answerText(invitee.status);
            if (answer != null) {
                sb.append(" (").append(answer).append(')');
            }
        }
        return sb.toString();
    }

    private static String answerText(int status) {
        switch (status) {
            case STATUS_ACCEPTED: return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Accepted");
            case STATUS_DECLINED: return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Declined");
            case STATUS_TENTATIVE: return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Tentative");
            default: return null;
        }
    }
}
