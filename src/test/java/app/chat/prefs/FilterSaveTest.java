package app.chat.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.session.ClientSession;

import com.uvc.AppContext;
import com.uvc.CompletionLatch;
import com.uvc.WaitLatch;
import com.uvc.database.ResultSetInterface;

import common.FilterType;
import common.UserPreferences;

import filters.MessageFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import model.ActionFilter;
import model.FilterRule;
import model.db.ActionQuery;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** Rules and quick actions saved with FilterSaveTask / SaveActionsTask through the stand-in and read back. */
class FilterSaveTest {

    private static AppContext signIn(int port, File data) {
        Properties p = new Properties();
        p.setProperty("server.host", "localhost");
        p.setProperty("server.port", Integer.toString(port));
        p.setProperty("user.handle", "ann");
        p.setProperty("user.password", "secret");
        p.setProperty("local.caching", "false");
        ClientSession session = new ClientSession(p);
        assertTrue(session.signIn());
        return new AppContext(session, new UserPreferences(data));
    }

    private static List<String> actions(AppContext app) {
        ResultSetInterface rs = new ActionQuery(ActionQuery.ACTIONS, app.getGlobalPool().getUserIDCode(), ActionQuery.ALL_TYPES, app).execute();
        List<String> rows = new ArrayList<>();
        while (rs.moveNext()) {
            rows.add(rs.getLong(1) + ":" + rs.getShort(2) + ":" + rs.getString(3));
        }
        rs.close();
        return rows;
    }

    @Test
    void savesRulesAndQuickActionsAndReadsThemBackByType() throws Exception {
        File data = Files.createTempDirectory("filters").toFile();
        try (StandInServer server = new StandInServer(0, data, new File("stubs/users.txt"))) {
            AppContext app = signIn(server.getPort(), data);
            UserPreferences prefs = app.getUserPreferenceData();
            assertEquals(0, prefs.getFilters(FilterType.FILTER).length);

            MessageFilter rule = new MessageFilter(0, "Boss", FilterType.FILTER, null, 0, 1, false);
            rule.rules.add(new FilterRule(0, 0, 1, null, 0, "boss@example.com"));
            rule.actions.add(new ActionFilter(0, 0, 8, "Work"));
            rule.actions.add(new ActionFilter(0, 0, -1, "unset action, not saved"));
            ArrayList filters = new ArrayList(List.of(rule));
            new FilterSaveTask(app, filters, new ArrayList(), new CompletionLatch(), null).run();
            assertTrue(rule.id != 0);
            // a second save of the changed filter updates its condition and action instead of adding them again
            rule.dirty = true;
            new FilterSaveTask(app, filters, new ArrayList(), new CompletionLatch(), null).run();

            MessageFilter quick = new MessageFilter(0, "Archive", FilterType.FLAGGED_SEARCH, "A", 3, 0, true);
            quick.actions.add(new ActionFilter(0, 0, 0, "0\t12"));
            new SaveActionsTask(app, new ArrayList(List.of(quick)), new ArrayList(), new WaitLatch(), null).run();

            // the cache was dropped by the save: both come back, each under its own type
            MessageFilter[] rules = prefs.getFilters(FilterType.FILTER);
            assertEquals(1, rules.length);
            assertEquals("Boss", rules[0].name);
            assertFalse(rules[0].enabled);
            assertTrue(rules[0].isMatchAny());
            assertEquals(List.of("boss@example.com"), rules[0].rules.stream().map(r -> ((FilterRule) r).value).toList());
            MessageFilter[] quicks = prefs.getFilters(FilterType.FLAGGED_SEARCH);
            assertEquals("A", quicks[0].shortcut);
            assertEquals(3, quicks[0].order);
            assertTrue(quicks[0].enabled);
            assertEquals(List.of(rule.id + ":8:Work", quicks[0].id + ":0:0\t12"), actions(app));

            // unchanged filters are not written again; a removed one goes with its conditions and actions
            rule.name = "renamed but not marked dirty";
            new FilterSaveTask(app, filters, new ArrayList(List.of(rule)), new CompletionLatch(), null).run();
            assertEquals(0, prefs.getFilters(FilterType.FILTER).length);
            assertEquals(List.of(quicks[0].id + ":0:0\t12"), actions(app));
        }
    }
}
