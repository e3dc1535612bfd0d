/*
 * Stand-in for the game network's server SDK, which the real download host serves as PSGN.jar: not
 * the maker's code. It keeps its state in memory and reads the network's data (players.json,
 * products.json, expansions.json) from the download host. The licence check always refuses and a
 * purchase always comes back unpaid.
 */
package com.quabelia.psgn.server;

import android.app.Activity;
import android.content.Context;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;
import com.quabelia.psgn.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imitates the network's SDK by answering each call at once on the caller's thread, with no dialog
 * shown and no network call other than plain fetches from the download host. Actions, system
 * actions, tracked actions and activity notices are appended to received; each submitted score is
 * added to a per-leaderboard list in scores. Data requests go through getData, which builds its
 * reply from those scores, from the stored game player data, or from JSON fetched again from the
 * download host on each request. Any failure, including an unknown type or player, reaches the
 * handler's onFail as a map holding only the type. Initialising marks the SDK ready and fires the
 * ready handler, then gives the user-change handler the first player. A show or store-page action
 * fires the dialog-opened handler and then the dialog-closed handler straight away.
 */
public class PSGNServer extends PSGN {

    /** Every action, system action, tracked action and activity notice received, in order */
    public final List<String> received = new ArrayList<String>();
    private final HashMap<String, JSONArray> scores = new HashMap<String, JSONArray>();
    private JSONObject gamePlayerData = new JSONObject();

    public PSGNServer() {
    }

    private static JSONArray read(String file) throws Exception {
        return new JSONArray(Utils.curl(PSGNConst.PSGN_DL_HOST + "/" + file));
    }

    private static HashMap<String, Object> result(String key, Object value) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(key, value);
        return values;
    }

    @Override
    protected void initImpl(Activity activity) {
        setPSGNReady(true);
        if (getInstance().getReadyHandler() != null) {
            getInstance().getReadyHandler().onComplete(new HashMap<String, Object>());
        }
        PSGNHandler userChange = getUserChangeHandler();
        if (userChange != null) {
            try {
                userChange.onComplete(result(PSGNConst.HASH_VALUES_PLAYER_DATA, read("players.json").getJSONObject(0)));
            } catch (Exception e) {
                userChange.onFail(result("error", e.toString()));
            }
        }
    }

    @Override
    protected void initServiceImpl(Context context) {
        setPSGNReady(true);
        if (getInstance().getServiceReadyHandler() != null) {
            getInstance().getServiceReadyHandler().onComplete(new HashMap<String, Object>());
        }
    }

    @Override
    protected boolean doActionImpl(String action) {
        return doActionImpl(action, new HashMap<String, Object>());
    }

    @Override
    protected boolean doActionImpl(String action, HashMap<String, Object> values) {
        received.add(action);
        if (PSGNConst.PSGN_ADD_LEADERBOARD_SCORE.equals(action)) {
            String id = String.valueOf(values.get(PSGNConst.HASH_VALUES_LEADERBOARD_ID));
            if (!scores.containsKey(id)) {
                scores.put(id, new JSONArray());
            }
            scores.get(id).put(values.get(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE));
        } else if (PSGNConst.PSGN_ADD_ACHIEVEMENT.equals(action)) {
            received.add(String.valueOf(values.get(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID)));
        } else if (PSGNConst.PSGN_PURCHASE.equals(action)) {
            if (getBillingInterface() != null) {
                HashMap<String, Object> unpaid = new HashMap<String, Object>(values);
                unpaid.put("error", "unpaid");
                getBillingInterface().onFail(unpaid);
            }
        } else if (action.startsWith("PSGN_SHOW_") || PSGNConst.PSGN_OPEN_STORE_PAGE.equals(action)) {
            if (getDialogOpenedHandler() != null) {
                getDialogOpenedHandler().onComplete(result("action", action));
            }
            if (getDialogClosedHandler() != null) {
                getDialogClosedHandler().onComplete(result("action", action));
            }
        }
        return true;
    }

    @Override
    protected boolean doActionImpl(String action, HashMap<String, Object> values, String chained_action) {
        doActionImpl(action, values);
        return chained_action == null || doActionImpl(chained_action);
    }

    @Override
    protected boolean systemActionImpl(String action, HashMap<String, Object> values) {
        received.add(action);
        return true;
    }

    @Override
    protected boolean systemActionImpl(String action, HashMap<String, Object> values, String chained_action) {
        systemActionImpl(action, values);
        return chained_action == null || systemActionImpl(chained_action, new HashMap<String, Object>());
    }

    @Override
    protected boolean trackActionImpl(String action) {
        received.add(action);
        return true;
    }

    @Override
    protected void activityStartedImpl(Activity activity, boolean increment) {
        received.add("started " + increment);
    }

    @Override
    protected void activityPausedImpl(Activity activity) {
        received.add("paused");
    }

    @Override
    protected void getDataImpl(String type, PSGNHandler handler) {
        getDataImpl(type, new HashMap<String, Object>(), handler);
    }

    @Override
    protected void getDataImpl(String type, HashMap<String, Object> values, PSGNHandler handler) {
        HashMap<String, Object> data;
        try {
            data = getData(type, values);
        } catch (Exception e) {
            data = null;
        }
        if (data == null) {
            handler.onFail(result("type", type));
        } else {
            handler.onComplete(data);
        }
    }

    /**
     * @return the data of the given type, or null when there is none
     */
    private HashMap<String, Object> getData(String type, HashMap<String, Object> values) throws Exception {
        if (PSGNConst.PSGN_GET_LEADERBOARD_DATA.equals(type)) {
            String id = String.valueOf(values.get(PSGNConst.HASH_VALUES_LEADERBOARD_ID));
            JSONArray recorded = scores.containsKey(id) ? scores.get(id) : new JSONArray();
            return result(PSGNConst.HASH_VALUES_LEADERBOARDS, new JSONObject().put("id", id).put("scores", recorded).toString());
        } else if (PSGNConst.PSGN_GET_IAP_DETAILS.equals(type)) {
            return result(PSGNConst.HASH_VALUES_IAP_DETAILS, read("products.json").toString());
        } else if (PSGNConst.PSGN_PLAYER.equals(type)) {
            JSONObject player = player(values.containsKey(PSGNConst.DATA_PLAYER_ID) ? String.valueOf(values.get(PSGNConst.DATA_PLAYER_ID)) : null);
            return player == null ? null : result(PSGNConst.HASH_VALUES_PLAYER_DATA, player);
        } else if (PSGNConst.PSGN_FRIENDS.equals(type)) {
            JSONArray ids = player(null).optJSONArray("friends");
            JSONArray friends = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                friends.put(player(ids.getString(i)));
            }
            return result(PSGNConst.HASH_VALUES_FRIEND_DATA, new JSONObject().put("friends", friends));
        } else if (PSGNConst.PSGN_GET_AVAILABLE_EXPANSIONS.equals(type)) {
            return result("expansions", catalog("type", values.get("type")).toString());
        } else if (PSGNConst.PSGN_GET_EXPANSION.equals(type)) {
            JSONObject found = catalog("id", values.get("id"));
            JSONArray entries = found.getJSONArray("public").length() > 0 ? found.getJSONArray("public") : found.getJSONArray("private");
            return entries.length() == 0 ? null : result("expansion", entries.getJSONObject(0).toString());
        } else if ("PSGN_GET_SUBSCRIPTIONS".equals(type)) {
            // nothing is ever paid, so there is no subscription
            return result("subscriptions", new JSONArray().toString());
        }
        return null;
    }

    /**
     * @return the expansion catalog's entries whose field has the value, kept in their parts
     */
    private static JSONObject catalog(String field, Object value) throws Exception {
        JSONObject catalog = new JSONObject(Utils.curl(PSGNConst.PSGN_DL_HOST + "/expansions.json"));
        JSONObject found = new JSONObject();
        for (String part : new String[] {"public", "private"}) {
            JSONArray all = catalog.getJSONArray(part);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optString(field).equals(value)) {
                    kept.put(all.getJSONObject(i));
                }
            }
            found.put(part, kept);
        }
        return found;
    }

    /**
     * @param id a player's id, or null for the signed-in player (the first)
     */
    private static JSONObject player(String id) throws Exception {
        JSONArray players = read("players.json");
        for (int i = 0; i < players.length(); i++) {
            if (id == null || id.equals(players.getJSONObject(i).optString("id"))) {
                return players.getJSONObject(i);
            }
        }
        return null;
    }

    @Override
    protected JSONObject getGamePlayerDataImpl() {
        return gamePlayerData;
    }

    @Override
    protected void setGamePlayerDataImpl(JSONObject game_player_object) {
        gamePlayerData = game_player_object;
    }

    @Override
    protected void getRemoteGamePlayerDataImpl(PSGNHandler handler) {
        handler.onComplete(result(PSGNConst.HASH_VALUES_PLAYER_DATA, gamePlayerData));
    }

    @Override
    protected void checkLicenseImpl(PSGNHandler handler) {
        // a licence server's stand-in: it always refuses
        handler.onFail(result("error", "not licensed"));
    }
}
