/*
 * Tests FVPlatform with the UCGameSDK through the LuaSdkPrilarel calls the Lua game makes. It
 * covers init and the float button, login and account switching, session state, game data reports,
 * purchases, the toolbar, exit and restart. One AccountServer on its default port serves the whole
 * class. UCGameSDK test switches decide whether login is closed, whether payment succeeds and
 * which exit code is given. Each test rebuilds Coglua with cleared singletons and reads answers to
 * Lua back from CCLuaJavaBridge log lines.
 */
package com.prilarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import accountserver.AccountServer;

import cn.jpush.android.service.PushService;
import cn.uc.gamesdk.UCGameSDK;

import com.prilarel.coglua.Coglua;
import com.prilarel.coglua.LuaSdkPrilarel;
import com.prilarel.coglua.SdkController;
import com.zentaren.common.FVGameData;
import com.zentaren.common.FVPlatformBase;
import com.zentaren.common.FVSession;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private static AccountServer server;
    private final UCGameSDK uc = UCGameSDK.defaultSDK();
    private Coglua coglua;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AccountServer(AccountServer.DEFAULT_PORT);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts Coglua as Android does, with the singletons that a new process would have. */
    private Coglua startGame() throws Exception {
        // Setting the private static _instance fields to null makes the next access create the
        // singletons anew, as in a new process. This keeps a previous test's platform and
        // controller from carrying over.
        for (Class<?> type : new Class<?>[] { FVPlatform.class, SdkController.class }) {
            Field instance = type.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A new empty session replaces whatever a previous test opened.
        FVSession.setActiveSession(new FVSession());
        coglua = Robolectric.buildActivity(Coglua.class).setup().get();
        return coglua;
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from these switches: payment off, exit code -702 and the login window
        // not closed. Tests that need another behaviour change one switch themselves.
        uc.setPaysForTest(false);
        uc.setExitCodeForTest(-702);
        uc.setLoginClosedForTest(false);
        startGame();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Alternates idling the main looper with 20 ms sleeps for up to 500 rounds, about 10
        // seconds, because answers come from both background threads and main-thread posts. The
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the first logged bridge call starting with the given text, or null. Because the
     * first match wins, a later call for the same id is never seen.
     */
    private static String luaCall(String call) {
        return ShadowLog.getLogsForTag("CCLuaJavaBridge").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(call)).findFirst().orElse(null);
    }

    /** What Lua's function id was called with, waiting for it. */
    private static JSONObject luaResult(int id) throws Exception {
        // The JSON is everything between the prefix and the closing parenthesis. For example,
        // "callLuaFunctionWithString(2, {"success":true})" yields {"success":true}.
        String prefix = "callLuaFunctionWithString(" + id + ", ";
        waitFor(() -> luaCall(prefix) != null);
        String call = luaCall(prefix);
        return new JSONObject(call.substring(prefix.length(), call.length() - 1));
    }

    private void initAndLogin() throws Exception {
        LuaSdkPrilarel.init("local", 1);
        // init posts its work to the main looper, so the looper is idled before login.
        shadowOf(Looper.getMainLooper()).idle();
        LuaSdkPrilarel.login(2);
        assertTrue(luaResult(2).getBoolean("success"));
    }

    @Test
    public void initCreatesFloatButtonAndPassesUcLogoutToLua() {
        LuaSdkPrilarel.init("local", 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UCGameSDK.FloatButtonState.HIDDEN, uc.getFloatButtonState());
        // Callback 7 is not called at init. Only UC's menu logout calls it, with an empty string,
        // and it stays registered since no release is logged.
        assertNull(luaCall("callLuaFunctionWithString(7"));

        uc.logoutFromMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("callLuaFunctionWithString(7, )", luaCall("callLuaFunctionWithString(7"));
        assertNull(luaCall("releaseLuaFunction(7)"));
    }

    @Test
    public void initWithoutUcGameIdFails() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(coglua.getPackageName()).applicationInfo.metaData.remove("com.prilarel.sdk.ucGameId");
        assertFalse(FVPlatform.getInstance().initSdk("local", () -> { }));
        assertEquals(coglua.getString(R.string.init_sdk_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("UCGameSDK").isEmpty());
    }

    @Test
    public void loginBindsUcAccountAndOpensSession() throws Exception {
        LuaSdkPrilarel.init("local", 1);
        shadowOf(Looper.getMainLooper()).idle();
        LuaSdkPrilarel.login(2);
        JSONObject result = luaResult(2);
        assertTrue(result.getBoolean("success"));
        // The answer carries the UC user id under bindings.uc.user_id, and the callback is
        // released after its single use.
        assertEquals("uc-player", result.getJSONObject("bindings").getJSONObject("uc").getString("user_id"));
        assertNotNull(luaCall("releaseLuaFunction(2)"));

        assertEquals("true", LuaSdkPrilarel.isLoggedIn());
        assertEquals("uc", LuaSdkPrilarel.accountType());
        assertEquals("false", LuaSdkPrilarel.isGuest());
        assertEquals("false", LuaSdkPrilarel.isFacebookLoggedIn());
        JSONObject session = new JSONObject(LuaSdkPrilarel.getSession());
        // The session read back must match the user id and token given to Lua and be in state
        // OPENED.
        assertEquals(result.getString("user_id"), session.getString("user_id"));
        assertEquals(result.getString("access_token"), session.getString("access_token"));
        assertEquals("OPENED", session.getString("state"));
    }

    @Test
    public void loginAnswersErrorsWhenNotInitedOrPending() throws Exception {
        // A login before init answers at once with the not-inited message.
        LuaSdkPrilarel.login(3);
        assertEquals(coglua.getString(R.string.sdk_not_inited), luaResult(3).getString("message"));

        LuaSdkPrilarel.init("local", 1);
        shadowOf(Looper.getMainLooper()).idle();
        LuaSdkPrilarel.login(4);
        // A second login while the first is pending is refused with the processing message, while
        // the first still succeeds.
        LuaSdkPrilarel.login(5);
        assertEquals(coglua.getString(R.string.processing_wait), luaResult(5).getString("message"));
        assertTrue(luaResult(4).getBoolean("success"));

        // The player closes UC's login window: the login fails, and the next one goes through.
        uc.setLoginClosedForTest(true);
        LuaSdkPrilarel.login(6);
        assertEquals(coglua.getString(R.string.login_failed), luaResult(6).getString("message"));
        uc.setLoginClosedForTest(false);
        LuaSdkPrilarel.login(7);
        assertTrue(luaResult(7).getBoolean("success"));
    }

    @Test
    public void switchAccountLogsInAgainThroughUc() throws Exception {
        initAndLogin();
        String firstToken = FVSession.getActiveSession().getAccessToken();
        LuaSdkPrilarel.switchAccount(6);
        JSONObject result = luaResult(6);
        assertTrue(result.getBoolean("success"));
        assertEquals(new JSONObject(LuaSdkPrilarel.getSession()).getString("user_id"), result.getString("user_id"));
        // Switching must give the active session a new access token while staying logged in.
        assertNotEquals(firstToken, FVSession.getActiveSession().getAccessToken());
        assertEquals("true", LuaSdkPrilarel.isLoggedIn());
    }

    @Test
    public void guestLoginAnswersTheBaseError() throws Exception {
        LuaSdkPrilarel.init("local", 1);
        // Without idling after init, guestLogin still answers with the base class's error.
        LuaSdkPrilarel.guestLogin(8);
        JSONObject result = luaResult(8);
        assertFalse(result.getBoolean("success"));
        assertEquals("guestLogin is not implemented", result.getString("message"));
    }

    @Test
    public void updateGameDataSetsAliasRoleAndReportsActivity() throws Exception {
        initAndLogin();
        // updateGameData sets the push alias as zone-appUserId, "3-1001", and keeps it in
        // PushService.pendingAlias. It stores the role in UC's loginGameRole data and sends the
        // account server one report with counter 0 and the app user id.
        LuaSdkPrilarel.updateGameData("1001", "hero", "3", "Zone 3", "12");
        assertTrue(ShadowLog.getLogsForTag(LuaSdkPrilarel.class.getCanonicalName()).stream()
                .anyMatch(item -> item.msg.equals("set jpush alias result: 1, msg: 3-1001")));
        assertEquals("3-1001", PushService.pendingAlias);
        JSONObject role = uc.getExtendData("loginGameRole");
        assertEquals("1001", role.getString("roleId"));
        assertEquals("12", role.getString("roleLevel"));
        assertEquals("3", role.getString("zoneId"));
        waitFor(() -> server.getReports().size() == 1);
        assertEquals("0", server.getReports().get(0).get("counter"));
        assertEquals("1001", server.getReports().get(0).get("app_user_id"));
    }

    @Test
    public void updateGameDataRejectsNonNumericZoneBeforeSettingAnything() {
        try {
            // The zone must be numeric, and NumberFormatException comes before the app user id
            // changes or anything is logged. The catch-and-return form lets the state be checked
            // after the throw.
            LuaSdkPrilarel.updateGameData("1002", "hero", "zone", "Zone", "1");
        } catch (NumberFormatException expected) {
            assertNotEquals("1002", FVGameData.getCurrentGameData().getAppUserId());
            assertTrue(ShadowLog.getLogsForTag(LuaSdkPrilarel.class.getCanonicalName()).isEmpty());
            return;
        }
        throw new AssertionError("no NumberFormatException");
    }

    @Test
    public void purchaseIsUnpaidUnlessUcPays() throws Exception {
        LuaSdkPrilarel.purchase("p1", "Gems", "6", "CNY", "1", "cp-1", "3", 9);
        // Without login, a purchase is refused with a fixed message.
        assertEquals("you must login to purchase items.", luaResult(9).getString("message"));

        initAndLogin();
        LuaSdkPrilarel.purchase("p1", "Gems", "6", "CNY", "1", "cp-2", "3", 10);
        // A second purchase while one is pending is refused. With payment off, the first then
        // answers "user cancelled".
        LuaSdkPrilarel.purchase("p1", "Gems", "6", "CNY", "1", "cp-2", "3", 12);
        assertEquals("last purchase is processing, please wait a while", luaResult(12).getString("message"));
        assertEquals("user cancelled", luaResult(10).getString("message"));

        uc.setPaysForTest(true);
        LuaSdkPrilarel.purchase("p1", "Gems", "6", "CNY", "1", "cp-3", "3", 11);
        assertTrue(luaResult(11).getBoolean("success"));

        // A price in cents that is not whole units keeps its cents in the UC amount.
        FVPlatform.getInstance().purchase("p2", "Gems", "cp-4", 250, null);
        waitFor(() -> ShadowLog.getLogsForTag("UCGameSDK").stream().anyMatch(item -> item.msg.endsWith("amount=2.5")));
    }

    @Test
    public void toolbarShowsAndHidesTheFloatButton() {
        LuaSdkPrilarel.init("local", 1);
        shadowOf(Looper.getMainLooper()).idle();
        LuaSdkPrilarel.showToolbar();
        assertEquals(UCGameSDK.FloatButtonState.SHOWN, uc.getFloatButtonState());
        // Showing the toolbar places the float button at x 0, y 20.
        assertEquals(0.0, uc.getFloatButtonX(), 0);
        assertEquals(20.0, uc.getFloatButtonY(), 0);
        LuaSdkPrilarel.hideToolbar();
        assertEquals(UCGameSDK.FloatButtonState.HIDDEN, uc.getFloatButtonState());
    }

    @Test
    public void exitAfterInitDestroysSdkAndEndsApp() throws Exception {
        initAndLogin();
        LuaSdkPrilarel.updateGameData("1001", "hero", "3", "Zone 3", "12");
        LuaSdkPrilarel.exit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UCGameSDK.FloatButtonState.DESTROYED, uc.getFloatButtonState());
        // The private m_timerHandler in FVPlatformBase is read by reflection. Exit must cancel it,
        // destroy the float button, finish Coglua and kill the process.
        Field timer = FVPlatformBase.class.getDeclaredField("m_timerHandler");
        timer.setAccessible(true);
        assertTrue(((ScheduledFuture<?>) timer.get(FVPlatform.getInstance())).isCancelled());
        assertTrue(coglua.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void exitBeforeInitAsksWithTheBaseDialog() {
        // Before init, exit shows the base class's dialog. The negative button leaves the app
        // running, and the positive one finishes the activity and kills the process.
        LuaSdkPrilarel.exit();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(coglua.getString(R.string.fv_exit_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(coglua.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        LuaSdkPrilarel.exit();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(coglua.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void restartRestoresTheSavedSession() throws Exception {
        initAndLogin();
        String userId = FVSession.getActiveSession().getUserId();
        // startGame clears the singletons and builds a new Coglua, yet the active session comes
        // back opened with the same user id.
        startGame();
        assertTrue(FVSession.getActiveSession().isOpened());
        assertEquals(userId, new JSONObject(LuaSdkPrilarel.getSession()).getString("user_id"));
        // Logged in needs the UC token too, which a restart does not keep.
        assertEquals("false", LuaSdkPrilarel.isLoggedIn());
    }
}
