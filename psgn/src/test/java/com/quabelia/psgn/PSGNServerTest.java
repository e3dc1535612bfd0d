/*
 * Exercises PSGN with the Host server. The tests cover an init that downloads and stores a newer
 * SDK build, calls made before and after the server starts, data lookups by type, leaderboards and
 * achievements, game player data, a queued purchase link and activity counting. Host.Calls keeps
 * the handlers' results in its done and failed collections, and the tests read them through next.
 * State set in PSGN by one step carries into the next, so the steps within each test depend on
 * their order.
 */
package com.quabelia.psgn;

import static com.quabelia.psgn.Host.next;
import static com.quabelia.psgn.Host.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PSGNServerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void initUpdatesTheSdkLoadsTheServerAndSignsIn() throws Exception {
        // The jar and the stored version are removed so that init finds no SDK and has to download
        // one. Afterwards the jar holds Host.SDK and version 2 is stored.
        Host.init(activity);
        Host.reset();
        Host.Calls ready = new Host.Calls();
        Host.Calls user = new Host.Calls();
        PSGN.setUserChangeHandler(user);
        File jar = new File(activity.getFilesDir(), "PSGN.jar");
        jar.delete();
        activity.getSharedPreferences(PSGNConst.SETTINGS_FILE, 0).edit().remove(PSGNConst.VERSION_KEY).commit();
        PSGN.init(activity, ready);
        // init succeeds with an empty map, and the user change handler receives player p1.
        assertTrue(next(ready.done).isEmpty());
        assertEquals("p1", ((JSONObject) next(user.done).get(PSGNConst.HASH_VALUES_PLAYER_DATA)).get("id"));
        assertEquals(Host.SDK, new String(Files.readAllBytes(jar.toPath())));
        assertEquals(2, activity.getSharedPreferences(PSGNConst.SETTINGS_FILE, 0).getInt(PSGNConst.VERSION_KEY, 0));
        assertTrue(PSGN.isPSGNReady());

        // the same version stored: no download
        jar.delete();
        Host.reset();
        PSGN.init(activity, ready);
        next(ready.done);
        assertFalse(jar.exists());

        // the host down: the server still loads, and the signed-in player can't be read
        Host.stop();
        try {
            Host.reset();
            PSGN.setUserChangeHandler(user);
            PSGN.init(activity, ready);
            next(ready.done);
            next(user.failed);
        } finally {
            // Restarting in finally keeps a failed assertion from leaving the host down for the
            // other tests.
            Host.start();
        }
    }

    @Test
    public void callsBeforeTheServerStartItAndLaterReachIt() throws Exception {
        Host.start();
        Host.reset();
        PSGN.getInstance().setApplicationContext(activity.getApplicationContext());
        PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, "key", activity);
        // The first doAction returns false because the server is not ready yet. The loop then
        // waits up to ten seconds (100 × 100 ms) for isPSGNReady, and after that each call returns
        // true.
        assertFalse(PSGN.doAction("A"));
        for (int i = 0; i < 100 && !PSGN.isPSGNReady(); i++) {
            Thread.sleep(100);
        }
        assertTrue(PSGN.doAction("A"));
        // Each name in a multi-name call reaches the server: B and C here, T and U from
        // systemAction.
        assertTrue(PSGN.doAction("B", new HashMap<String, Object>(), "C"));
        assertTrue(PSGN.systemAction("S", null));
        assertTrue(PSGN.systemAction("T", null, "U"));
        assertTrue(PSGN.trackAction("V"));
        Host.Calls opened = new Host.Calls();
        Host.Calls closed = new Host.Calls();
        PSGN.setDialogOpenedHandler(opened);
        PSGN.setDialogClosedHandler(closed);
        PSGN.openStorePage();
        assertEquals(PSGNConst.PSGN_OPEN_STORE_PAGE, next(opened.done).get("action"));
        assertEquals(PSGNConst.PSGN_OPEN_STORE_PAGE, next(closed.done).get("action"));
        // The server records one entry per name, in call order. The list holds a single A, so the
        // call that returned false does not appear in it.
        assertEquals(Arrays.asList("A", "B", "C", "S", "T", "U", "V", PSGNConst.PSGN_OPEN_STORE_PAGE), Host.server().received);
        assertFalse(PSGN.fbConnected());

        Host.Calls service = new Host.Calls();
        PSGN.initService(activity, service);
        next(service.done);
    }

    @Test
    public void dataByType() throws Exception {
        Host.init(activity);
        Host.Calls calls = new Host.Calls();
        // Without DATA_PLAYER_ID the lookup returns Ann; with "p2" it returns Bob.
        PSGN.getData(PSGNConst.PSGN_PLAYER, calls);
        assertEquals("Ann", ((JSONObject) next(calls.done).get(PSGNConst.HASH_VALUES_PLAYER_DATA)).get("name"));
        PSGN.getData(PSGNConst.PSGN_PLAYER, values(PSGNConst.DATA_PLAYER_ID, "p2"), calls);
        assertEquals("Bob", ((JSONObject) next(calls.done).get(PSGNConst.HASH_VALUES_PLAYER_DATA)).get("name"));
        PSGN.getData(PSGNConst.PSGN_FRIENDS, calls);
        // Friends come back as one JSON object with a "friends" array of id and name pairs.
        assertEquals("{\"friends\":[{\"id\":\"p2\",\"name\":\"Bob\"}]}", next(calls.done).get(PSGNConst.HASH_VALUES_FRIEND_DATA).toString());
        PSGN.getData(PSGNConst.PSGN_GET_IAP_DETAILS, calls);
        assertTrue(next(calls.done).get(PSGNConst.HASH_VALUES_IAP_DETAILS).toString().contains("gems"));
        // An unknown player id, an unknown type and a missing expansion id each end in onFail.
        // That makes three failures and no completions.
        PSGN.getData(PSGNConst.PSGN_PLAYER, values(PSGNConst.DATA_PLAYER_ID, "p9"), calls);
        PSGN.getData("NO_SUCH_TYPE", calls);
        PSGN.getData(PSGNConst.PSGN_GET_EXPANSION, values("id", "99"), calls);
        assertEquals(3, calls.failed.size());
        assertTrue(calls.done.isEmpty());
    }

    @Test
    public void leaderboardsAndAchievements() throws Exception {
        Host.init(activity);
        Host.Calls opened = new Host.Calls();
        PSGN.setDialogOpenedHandler(opened);
        // Scores are kept in the order they were submitted. The leaderboard comes back as a JSON
        // string under HASH_VALUES_LEADERBOARDS, and its "scores" are [5,9].
        PSGN.Leaderboards.submitScore("top", 5);
        PSGN.Leaderboards.submitScore("top", 9);
        Host.Calls calls = new Host.Calls();
        PSGN.Leaderboards.getLeaderboard("top", calls);
        assertEquals("[5,9]", new JSONObject((String) next(calls.done).get(PSGNConst.HASH_VALUES_LEADERBOARDS)).get("scores").toString());
        PSGN.Leaderboards.showLeaderboard("top");
        PSGN.Leaderboards.showAllLeaderboards();
        PSGN.Achievements.unlock("first");
        PSGN.Achievements.showAchievements();
        // The three show calls open dialogs in call order, each naming its action. The unlocked id
        // appears among what the server received.
        assertEquals(PSGNConst.PSGN_SHOW_LEADERBOARD, next(opened.done).get("action"));
        assertEquals(PSGNConst.PSGN_SHOW_LEADERBOARDS, next(opened.done).get("action"));
        assertEquals(PSGNConst.PSGN_SHOW_ACHIEVEMENTS, next(opened.done).get("action"));
        assertTrue(Host.server().received.contains("first"));
    }

    @Test
    public void gamePlayerDataAndLicence() throws Exception {
        Host.init(activity);
        // getRemoteGamePlayerData returns the same level 3 that was set locally.
        PSGN.setGamePlayerData(new JSONObject("{level: 3}"));
        assertEquals(3, PSGN.getGamePlayerData().getInt("level"));
        Host.Calls calls = new Host.Calls();
        PSGN.getRemoteGamePlayerData(calls);
        assertEquals(3, ((JSONObject) next(calls.done).get(PSGNConst.HASH_VALUES_PLAYER_DATA)).getInt("level"));
        // checkLicense against this server ends in onFail.
        PSGN.checkLicense(calls);
        next(calls.failed);
    }

    @Test
    public void queuedPurchaseLinkRunsWhenReadyAndComesBackUnpaid() throws Exception {
        Host.reset();
        // One activity is counted before the link is set and before any server exists.
        PSGN.incrementActivity(activity);
        PSGN.setLaunchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("psgn://buy?do=PSGN_PURCHASE&item=gold")), activity);
        Host.Calls billing = new Host.Calls();
        PSGN.setBilling(billing);
        // With true and no server ready, the purchase is marked to run once PSGN becomes ready.
        PSGN.doLaunchAction(true, activity);
        assertTrue(PSGN.getInstance().launchActionWhenReady);

        // The secret key lets the following init succeed.
        PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, "key", activity);
        Host.start();
        Host.Calls ready = new Host.Calls();
        PSGN.init(activity, ready);
        next(ready.done);
        // The test idles the main looper before reading the result. Billing's onFail then receives
        // the link's arguments, item=gold, and the launch action is cleared.
        PSGN.doQueuedLaunchAction();
        shadowOf(Looper.getMainLooper()).idle();
        HashMap<String, Object> unpaid = next(billing.failed);
        assertEquals("gold", unpaid.get("item"));
        assertEquals("", PSGN.getLaunchAction());

        // activity counting reaches the server's hooks
        PSGN.incrementActivity(activity);
        PSGN.activityStarted(activity);
        PSGN.decrementActivity(activity);
        // Increments at the start and here, plus one decrement, leave a count of 1.
        assertEquals(1, PSGN.getActivityCount());
        // After the purchase, the server heard "started true", "started false" and "paused", in
        // the order of the three calls above.
        assertEquals(Arrays.asList(PSGNConst.PSGN_PURCHASE, "started true", "started false", "paused"), Host.server().received);
    }
}
