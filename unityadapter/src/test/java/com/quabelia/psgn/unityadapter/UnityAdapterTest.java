/*
 * Each test plays Unity's part against the adapter. `start` launches a Robolectric activity with
 * an optional link, sets it as `UnityPlayer.currentActivity`, clears the stub's `sent` queue and
 * builds an adapter for the object "Game". The test then calls adapter methods and uses `await` to
 * pull the named callback off `UnityPlayer.sent`. That callback's id lets the adapter's
 * `getResult...` methods read the stored result back. `Host.server().received` checks which
 * actions reached the stub server, and in what order.
 */
package com.quabelia.psgn.unityadapter;

import static com.quabelia.psgn.Host.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.quabelia.psgn.Host;
import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.expansion.PSGNExpansion;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityAdapterTest {

    private UnityAdapter adapter;

    /** Unity's start: the game's activity, launched with the link, then the plug-in on it */
    private UnityAdapter start(String link, String... removedMetaData) throws Exception {
        // A null link gives an intent with no data, so the activity starts without a launch link.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        // Each key is removed, with the "com.quabelia.psgn." prefix, from the package's
        // application meta-data before the adapter is built, so the adapter sees a manifest
        // without it.
        for (String key : removedMetaData) {
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                    .applicationInfo.metaData.remove("com.quabelia.psgn." + key);
        }
        UnityPlayer.currentActivity = activity;
        // `sent` is static, so without this a message left by an earlier start could satisfy the
        // next `await`.
        UnityPlayer.sent.clear();
        Host.start();
        Host.reset();
        adapter = new UnityAdapter("Game");
        return adapter;
    }

    /** Waits for the callback and gives its message's stored id */
    private static long await(String callback) throws Exception {
        // This waits up to 200 rounds of a 50 ms poll, about ten seconds. Each round first idles
        // the main looper so tasks posted to it can run. `poll` removes every message it reads, so
        // messages for other callbacks are dropped; awaiting a later callback discards earlier
        // ones.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String message = UnityPlayer.sent.poll(50, TimeUnit.MILLISECONDS);
            if (message != null && message.startsWith(callback + " ")) {
                // The message is "callback message", and its first word after the callback is the
                // id. For example, "onData 17" gives 17. An empty message splits to "", which
                // gives 0.
                String id = message.substring(callback.length() + 1).split(" ")[0];
                return id.isEmpty() ? 0 : Long.parseLong(id);
            }
        }
        throw new AssertionError("no " + callback);
    }

    @Test
    public void creationReadsTheManifestAndInits() throws Exception {
        // The `jump_to` value in this link is what `getLaunchScreen` is expected to return below.
        start("psgn://open?jump_to=shop");
        await("onInit");
        assertEquals("1", PSGN.getProperties().optString("GXDEBUG"));
        assertEquals("example-secret", new JSONObject(adapter.getProperties()).get(PSGNConst.PROPERTY_SECRET_KEY));
        assertFalse(ShadowLog.getLogsForTag(UnityAdapter.TAG).isEmpty());
        adapter.getAndClearLaunchAction("t");
        assertEquals("shop", adapter.getResultMapValue(await("OnLaunchScreen"), "getLaunchScreen"));
        await("onUserChanged");

        // The logs are cleared here so the emptiness check at the end sees only the second start.
        ShadowLog.clear();
        // The settings file is cleared so the second start finds nothing saved by the first.
        UnityPlayer.currentActivity.getSharedPreferences(PSGNConst.SETTINGS_FILE, 0).edit().clear().commit();
        // This start has no link and no SECRET_KEY or DEBUG meta-data, so init is expected to
        // fail, `GXDEBUG` to be absent and no adapter log lines to appear.
        start(null, "SECRET_KEY", "DEBUG");
        await("onInitError");
        assertFalse(PSGN.getProperties().has("GXDEBUG"));
        assertTrue(ShadowLog.getLogsForTag(UnityAdapter.TAG).isEmpty());
    }

    @Test
    public void actionsIconLaunchAndActivity() throws Exception {
        // The stub server answers a purchase with `onFail` on a copy of the action's values. That
        // is why the item "gold" from this link comes back in `onBillingError` after
        // `doLaunchAction`.
        start("psgn://open?do=PSGN_PURCHASE&item=gold");
        await("onInit");
        assertEquals("4", adapter.getPlatformId());
        // The stub server answers show actions by firing dialog-opened and then dialog-closed, so
        // both callbacks are awaited in that order.
        adapter.showIcon(true);
        await("onDialogOpened");
        await("onDialogClosed");
        adapter.showIcon(false);
        assertTrue(adapter.doAction("A"));
        assertTrue(adapter.doAction("B", new HashMap<String, Object>()));
        // The stub runs the chained action D right after C, so both appear in `received`.
        assertTrue(adapter.doAction("C", new HashMap<String, Object>(), "D"));
        adapter.doLaunchAction(true);
        assertEquals("gold", adapter.getResultMapValue(await("onBillingError"), "item"));
        adapter.onResume();
        adapter.onPause();
        // This is exact list equality. `onResume` adds "started true" and `onPause` adds "paused";
        // any extra or reordered action fails the test.
        assertEquals(Arrays.asList(PSGNConst.PSGN_SHOW_ICON, PSGNConst.PSGN_HIDE_ICON, "A", "B", "C", "D",
                PSGNConst.PSGN_PURCHASE, "started true", "paused"), Host.server().received);
        assertFalse(adapter.isFacebookConnected());
    }

    @Test
    public void networkDataIsStoredForUnityToReadBack() throws Exception {
        start(null);
        await("onInit");
        // A score sent through `PSGN` directly is read back through the adapter with the numeric
        // id, as the list [70].
        PSGN.Leaderboards.submitScore("5", 70);
        adapter.getLeaderboardsData(5, "t");
        assertEquals("[70]", new JSONObject(adapter.getResultJson(await("onLeaderboardsData"))).get("scores").toString());
        adapter.getInAppProductsData("t");
        // The price comes from products.json, which the stub server fetches from the download host
        // on each request.
        assertEquals("1.99", new JSONObject(adapter.getResultJson(await("onInAppProducts"))).getJSONObject("gems").get("price"));
        adapter.getCurrentPlayerData("t");
        assertTrue(adapter.getResultJson(await("onCurrentPlayerData")).contains("Ann"));
        adapter.getPlayerData("p2", "t");
        assertTrue(adapter.getResultJson(await("onPlayerData")).contains("Bob"));
        // There is no player p9, so the stub has no data for it and the adapter reports
        // `onPlayerDataError`.
        adapter.getPlayerData("p9", "t");
        await("onPlayerDataError");
        adapter.getFriendsData("t");
        assertTrue(adapter.getResultJson(await("onFriendsData")).contains("Bob"));
        adapter.getData(PSGNConst.PSGN_PLAYER, values(PSGNConst.DATA_PLAYER_ID, "p2"), "t");
        long id = await("onData");
        assertTrue(((String) adapter.getResultMapValue(id, PSGNConst.HASH_VALUES_PLAYER_DATA)).contains("Bob"));
        // After `clearResult` the id no longer holds a result, so lookups give null.
        adapter.clearResult(id);
        assertNull(adapter.getResultMapValue(id, PSGNConst.HASH_VALUES_PLAYER_DATA));
        // An unknown type gets no data from the stub, which fails the handler and produces
        // `onDataError`.
        adapter.getData("NO_SUCH_TYPE", "t");
        await("onDataError");

        // Text that is not valid JSON is refused with false. Valid JSON is stored and read back as
        // the same string, both locally and through the remote call.
        assertFalse(adapter.setGamePlayerData("{bad"));
        assertTrue(adapter.setGamePlayerData("{\"level\":3}"));
        assertEquals("{\"level\":3}", adapter.getGamePlayerData());
        adapter.getRemoteGamePlayerData("t");
        assertEquals("{\"level\":3}", adapter.getResultJson(await("onRemoteGamePlayerData")));

        // The stub server always refuses the licence, and it always returns an empty subscription
        // list.
        adapter.checkLicense("t");
        await("onLicenseError");
        adapter.getSubscriptions();
        assertEquals("[]", adapter.getResultSubscriptions(await("onSubscriptions")));
        adapter.doAction(PSGNConst.PSGN_PURCHASE, values("item", "gems"));
        await("onBillingError");
    }

    @Test
    public void expansionBridges() throws Exception {
        Host.emptyStorage();
        start(null);
        await("onInit");
        adapter.getServerExpansions("maps", false);
        long id = await("onServerExpansions");
        // Three expansions of type "maps" are received, at indices 0 to 2, so index 3 gives null.
        assertEquals(3, adapter.getReceivedExpansionsCount(id));
        assertNull(adapter.getReceivedExpansion(id, 3));
        adapter.getExpansion(4, true);
        assertEquals("birds", adapter.getReceivedExpansion(await("onExpansion"), 0).getName());
        // With false, the call itself returns the expansion.
        assertNotNull(adapter.getExpansion(4, false));
        adapter.getExpansion("maps", "forest", 1, true);
        await("onExpansion");
        adapter.getExpansionsToUpdate(new String[] {"maps"});
        assertEquals(2, adapter.getReceivedExpansionsCount(await("onExpansionsToUpdate")));

        // Downloading "2" should report progress before completion. It leaves local forest at
        // version 2, with two content files, one usage and an icon.
        PSGNExpansion forest = adapter.findExpansion("2");
        adapter.downloadExpansion(forest);
        await("onExpansionProgress");
        await("onExpansionDownloaded");
        PSGNExpansion local = adapter.getExpansion("maps", "forest", false);
        assertEquals(2, local.getVersion());
        assertEquals(2, adapter.getExpansionContentListCount(local));
        assertEquals("b.txt", adapter.getExpansionContent(local, 1));
        local = adapter.getLocalExpansion("maps", "forest", 2);
        assertEquals(1, adapter.getExpansionUsagesCount(local));
        assertEquals("com.quabelia.psgn.example", adapter.getExpansionUsage(local, 0).getPackageName());
        byte[] png = adapter.getExpansionIconBytes(local);
        // Bytes 1 to 3 of any PNG file's signature read "PNG".
        assertEquals("PNG", new String(png, 1, 3));

        adapter.downloadExpansionUnpackToDefaultLocation(adapter.findExpansion("3"));
        await("onExpansion");
        // Asking for version 7 of desert returns null at once and then reports `onExpansionError`.
        assertNull(adapter.downloadToDefaultLocation("maps", "desert", 7, true, true));
        await("onExpansionError");
        assertEquals(3, adapter.getReceivedExpansionsCount(adapter.getLocalExpansions("maps", false)));
        assertTrue(adapter.deleteExpansion(local));
        // A null type lists local expansions of every type. Three remain after forest is deleted.
        assertEquals(3, adapter.getReceivedExpansionsCount(adapter.getLocalExpansions(null, false)));
    }
}
