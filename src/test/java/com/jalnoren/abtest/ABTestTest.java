/*
 * Robolectric tests of the ABTest singleton against one AbTestServer shared by the whole class.
 * Before each test, setUp clears ABTestCore's instance and the RequestManager queues by
 * reflection, so init runs as in a new process. The database is left alone, so stored values and
 * counts survive restart() within a test. Marks go to the local tables through markTarget, and
 * reportTarget posts them; the helpers then check the server totals and the local counts together.
 */
package com.jalnoren.abtest;

import static com.jalnoren.abtest.HostApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;

import abtestserver.AbTestServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ABTestTest {
    /**
     * Totals on the shared server add up over all tests, so each test uses its own target name.
     */
    private static AbTestServer server;
    private final ABTest ab = ABTest.getInstance();
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HostApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A static flag: reset it so one test's setDebugMode(true) can't lift another test's
        // hourly limit.
        AbTestConfig.debugMode = false;
        restart();
    }

    /**
     * The singletons live on in one sandbox: drop them as a new process would
     */
    @SuppressWarnings("unchecked")
    private static void restart() throws Exception {
        Field instance = ABTestCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next init build a new core.
        instance.set(null, null);
        Field queues = RequestManager.class.getDeclaredField("queues");
        queues.setAccessible(true);
        // Each queue is stopped before removal through the iterator, which keeps the map walk free
        // of ConcurrentModificationException.
        Iterator<RequestQueue> it = ((Map<String, RequestQueue>) queues.get(RequestManager.getInstance())).values().iterator();
        while (it.hasNext()) {
            it.next().stop();
            it.remove();
        }
    }

    private void initAndLoad(String testKey, String someKey) throws Exception {
        ab.init(context, testKey);
        assertTrue(await(() -> ab.getValue(someKey, null) != null, 10000));
    }

    private SQLiteDatabase db() {
        return new DatabaseHelper(context).getWritableDatabase();
    }

    private int count(String target) {
        return TargetDao.getInstance().queryCount(db(), "btn_color", "red", target);
    }

    private void markAndReport(String target) {
        ab.markTarget("btn_color", "red", target);
        ab.reportTarget("btn_color", "red", target);
    }

    /**
     * True once the server holds at least total for the target and the local marks for it are
     * gone, meaning a report was sent and acknowledged; a short millis with assertFalse checks
     * that nothing went out.
     */
    private boolean sent(String target, int total, long millis) throws Exception {
        return await(() -> server.total("btn_color", target) >= total && count(target) == 0, millis);
    }

    @Test
    public void initGivesTheDevicesValuesAndStoresThem() throws Exception {
        // The server picks variants from a hash of the device key, so the expected values are
        // known before init.
        JSONObject picked = server.config("home_page", DeviceInfo.getDeviceKey(context));
        initAndLoad("home_page", "btn_color");
        assertEquals(picked.getString("btn_color"), ab.getValue("btn_color", "none"));
        assertEquals(picked.getString("title"), ab.getValue("title", "none"));
        assertEquals("none", ab.getValue("no_such_key", "none"));

        restart();
        ab.init(context, "home_page"); // no answer yet: the stored values
        assertEquals(picked.getString("btn_color"), ab.getValue("btn_color", "none"));
        assertEquals(picked.getString("title"), ab.getValue("title", "none"));
    }

    @Test
    public void anEndedTestIsNotAskedAgainAndAnUnknownOneLoadsNothing() throws Exception {
        int asked = server.requests();
        ab.init(context, "no_such_test");
        assertTrue(await(() -> server.requests() > asked, 10000));
        // Waits 300 ms so the status 0 answer is handled before checking that no values loaded and
        // that the mark wasn't stored.
        await(() -> false, 300);
        ab.markTarget("btn_color", "red", "unknown");
        assertEquals("none", ab.getValue("btn_color", "none"));
        assertEquals(0, count("unknown"));

        String layout = server.config("old_menu", DeviceInfo.getDeviceKey(context)).getString("layout");
        initAndLoad("old_menu", "layout");
        assertEquals(layout, ab.getValue("layout", "none"));

        restart();
        int sent = server.requests();
        ab.init(context, "old_menu");
        // The test expects no request for old_menu after the restart; its layout still comes from
        // storage.
        assertFalse(await(() -> server.requests() > sent, 1000));
        assertEquals(layout, ab.getValue("layout", "none"));
    }

    @Test
    public void marksAreReportedWithinTheLimits() throws Exception {
        initAndLoad("home_page", "btn_color");
        ab.markTarget("btn_color", "red", "buy");
        markAndReport("buy");
        // Two marks sent in one report give the server a total of 2.
        assertTrue(sent("buy", 2, 10000));

        markAndReport("buy"); // within the hour
        assertFalse(sent("buy", 3, 1000));

        // out of the hour, with two posts in the last day: a third may go, a fourth may not
        TargetDao.getInstance().insertPostTime(db(), "btn_color", "red", "buy");
        // Moves every stored post time two hours back, out of the one-hour window but inside the
        // day.
        db().execSQL("UPDATE tb_posttime SET posttime=datetime('now','-2 hours','localtime')");
        ab.reportTarget("btn_color", "red", "buy");
        assertTrue(sent("buy", 3, 10000));
        // Now three post times, all two hours old: the hour rule passes, but the day's count
        // blocks a fourth post, so the total stays 3.
        db().execSQL("UPDATE tb_posttime SET posttime=datetime('now','-2 hours','localtime')");
        markAndReport("buy");
        assertFalse(sent("buy", 4, 1000));
    }

    @Test
    public void aMarkMadeWhileAReportIsOnItsWayIsKept() throws Exception {
        initAndLoad("home_page", "btn_color");
        markAndReport("late");
        ab.markTarget("btn_color", "red", "late"); // before the answer
        // The server got only the first mark (total 1), and the mark made before the answer stays
        // stored (count 1).
        assertTrue(await(() -> server.total("btn_color", "late") == 1 && count("late") == 1, 10000));
    }

    @Test
    public void theCountQueriesCloseTheirCursors() {
        db().close(); // creates the tables
        List<Cursor> cursors = new ArrayList<>();
        // Records each cursor the DAO's queries open, so the test can check that all four were
        // closed.
        SQLiteDatabase.CursorFactory factory = (db, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        };
        Supplier<SQLiteDatabase> open = () -> SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("ab.db"), factory);
        TargetDao dao = TargetDao.getInstance();
        dao.hasTarget(open.get(), "k", "v", "t");
        dao.queryCount(open.get(), "k", "v", "t");
        dao.canPostWithinDay(open.get(), "k", "v", "t");
        dao.canPostWithinHour(open.get(), "k", "v", "t");
        assertEquals(4, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void beforeTheConfigNothingIsRecordedOrSent() throws Exception {
        initAndLoad("home_page", "btn_color");
        ab.markTarget("btn_color", "red", "early");

        restart();
        ab.init(context, "home_page"); // no answer yet
        markAndReport("early");
        // Count 1 is the mark made before the restart; the mark made before the config arrived was
        // not added.
        assertEquals(1, count("early"));
        assertFalse(await(() -> server.total("btn_color", "early") > 0, 1000));
    }

    @Test
    public void debugModeReportsWithinTheHour() throws Exception {
        initAndLoad("home_page", "btn_color");
        markAndReport("debug");
        assertTrue(sent("debug", 1, 10000));

        ab.setDebugMode(true);
        markAndReport("debug");
        // In debug mode a second report within the hour goes out, bringing the total to 2.
        assertTrue(sent("debug", 2, 10000));
    }
}
