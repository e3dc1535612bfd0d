/*
 * Connects a Unity game to the PSGN SDK on Android. The constructor turns manifest meta-data into
 * PSGN properties, registers event handlers and starts init; Unity then calls the public methods,
 * which forward to PSGN or ExpansionUtils. Asynchronous results are not passed to Unity directly:
 * storeResult puts each result in _resultMap under a new increasing ID, and UnitySendMessage sends
 * only that ID and a task ID to the GameObject named _callbackObjName. Unity then reads the result
 * through getResultJson, getResultMapValue or getReceivedExpansion and frees it with clearResult.
 * Expansion lists received from the server are merged into _knownServerExpansions by ID, and
 * findExpansion searches that list as a fallback.
 */
package com.quabelia.psgn.unityadapter;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNBillingInterface;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;
import com.quabelia.psgn.expansion.ExpansionReceiver;
import com.quabelia.psgn.expansion.ExpansionUtils;
import com.quabelia.psgn.expansion.PSGNExpansion;
import com.quabelia.psgn.expansion.URLDownloader;
import com.quabelia.psgn.expansion.Usage;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing PSGNBillingInterface lets the constructor register this object with
 * PSGN.setBilling, so billing results arrive in onSuccess, onFail, onCancel and onRestore below.
 */
public class UnityAdapter implements PSGNBillingInterface {

	/**
	 * Tag used by LogD for every debug line this adapter writes.
	 */
	static final String TAG = "QuabeLiaAndroidCallbacks";
	private String _callbackObjName;
	/**
	 * Starts true, so the meta-data reads made during construction are logged until the DEBUG
	 * value is applied.
	 */
	private boolean _verbose = true;
	/**
	 * Last ID handed out by storeResult. It is guarded by _messageLock, so the first stored result
	 * gets ID 1.
	 */
	private int _messageCounter = 0;
	private final Object _messageLock = new Object();
	/**
	 * Results waiting for Unity to fetch, keyed by stored ID. Values are map copies, JSONObjects
	 * or PSGNExpansion arrays. An entry stays until clearResult removes it.
	 */
	private final ConcurrentHashMap<Long,Object> _resultMap = new ConcurrentHashMap<Long,Object>();

	/**
	 * Copy-on-write list, so findExpansion can iterate it while download callbacks replace or
	 * append entries.
	 */
	private CopyOnWriteArrayList<PSGNExpansion> _knownServerExpansions = new CopyOnWriteArrayList<PSGNExpansion>();
	
	/**
	 * The TAG parameter shadows the field; callers pass the field anyway.
	 */
	private void LogD(String TAG, String message) {
		if(_verbose) {
			Log.d(TAG, message);
		}
	}
	
	/**
	 * Order matters here: billing is registered and the properties are set first, then the
	 * handlers and the launch intent, and PSGN.init comes last.
	 */
	public UnityAdapter(final String callbackObjName) {


		_callbackObjName = callbackObjName;

		PSGN.setBilling(this);

		// Setup debug mode
		String debugStr = getMetaData("DEBUG");
		// Only the exact text "1" turns on verbose logging. A missing key yields "" and so turns
		// it off.
		_verbose = (debugStr.equals("1"));

		if(_verbose) {
			// The debug property is passed to PSGN only in verbose mode, with the same raw
			// meta-data value.
			PSGN.setProperty("GXDEBUG", debugStr, UnityPlayer.currentActivity);
		}

		// Setup Google Play client key
		PSGN.setProperty(PSGNConst.PROPERTY_PLAY_MARKET_PUB_KEY, getMetaData("MARKET_PUB_KEY"), UnityPlayer.currentActivity);

		// Setup Icon Properties
		PSGN.setProperty(PSGNConst.PROPERTY_ICON_GRAVITY, getMetaData("GRAVITY"), UnityPlayer.currentActivity);
		// The icon is always set to shown here, whatever the meta-data says; only its gravity
		// comes from the manifest.
		PSGN.setProperty(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_SHOW, UnityPlayer.currentActivity);

		// Setup secret key
		PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, getMetaData("SECRET_KEY"), UnityPlayer.currentActivity);

		// User changes are pushed to Unity as onUserChanged, or onUserChangedError, with an empty
		// task ID.
		PSGN.setUserChangeHandler(new PSGNHandler() {
			@Override
			public void onComplete(HashMap<String, Object> result) {
				reportResult("onUserChanged", result);
			}

			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onUserChangedError", error);
			}
		});

		PSGN.setDialogClosedHandler(new PSGNHandler() {

			@Override
			public void onComplete(HashMap<String, Object> result) {
				reportResult("onDialogClosed", result);
			}

			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onDialogClosedError", error);
			}
		});

		PSGN.setDialogOpenedHandler(new PSGNHandler() {

			@Override
			public void onComplete(HashMap<String, Object> result) {
				reportResult("onDialogOpened", result);
			}

			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onDialogOpenedError", error);
			}
		});

		// The launch intent is handed over before init starts. The init completion handler then
		// calls PSGN.doQueuedLaunchAction.
		PSGN.setLaunchIntent(UnityPlayer.currentActivity.getIntent(),
				UnityPlayer.currentActivity);

		// Init SDK
		PSGN.init(UnityPlayer.currentActivity, new PSGNHandler() {

			@Override
			public void onComplete(HashMap<String, Object> result) {

				reportResult("onInit", result);

				// This runs only after onInit has been sent to Unity, so Unity learns about init
				// before any queued launch action executes.
				PSGN.doQueuedLaunchAction();
			}

			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onInitError", error);
			}
		});
    }

	/**
	 * Reads application meta-data named "com.quabelia.psgn." plus the key; for example, "DEBUG"
	 * becomes "com.quabelia.psgn.DEBUG". It returns "" when the key is absent or the lookup
	 * throws, and a null metaData bundle also ends in the catch block.
	 */
	private String getMetaData(String key) {
		String meta_name = "com.quabelia.psgn." + key;

		try {

			Bundle bundle = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(
								UnityPlayer.currentActivity.getPackageName(),
								PackageManager.GET_META_DATA
							).metaData;

			if(!bundle.containsKey(meta_name)) {
				return "";
			}

			// String concatenation converts any stored type, so a numeric manifest value 1 becomes
			// "1". A key present with a null value becomes "null".
			String result = "" + bundle.get(meta_name);

			// The value is not logged: some keys hold secrets
			LogD(TAG, "Loaded key [" + meta_name + "]");

			return result;
		} catch (Exception e) {
			LogD(TAG, "Failed to get [" + meta_name + "]:\n" + meta_name);
		}
		return "";
	}

	/**
	 * Posts to the UI thread and maps the flag to either the show-icon action or the hide-icon
	 * action.
	 */
	public void showIcon(final boolean show) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String action = PSGNConst.PSGN_HIDE_ICON;

				if(show) {
					action = PSGNConst.PSGN_SHOW_ICON;
				}

				PSGN.doAction(action);
			}

		});

    }
	
	/**
	 * Logs through Log.d directly, so the output appears even when _verbose is false.
	 */
	public void logProperties() {
		Log.d("Get Properties", PSGN.getProperties().toString());
	}
	
	public void doLaunchAction(boolean billingReady) {
		PSGN.doLaunchAction(billingReady, UnityPlayer.currentActivity);		
	}

	/**
	 * The launch screen string is wrapped in a map under "getLaunchScreen" and reported as
	 * "OnLaunchScreen". Unity reads it back with getResultMapValue(storedID, "getLaunchScreen").
	 */
	public void getAndClearLaunchAction(String taskID) {
		String s = PSGN.getAndClearLaunchScreen();
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("getLaunchScreen", s);

		reportResult("OnLaunchScreen", map, taskID);
	}

	public String getProperties() {
		return PSGN.getProperties().toString();
	}
	
	public String getPlatformId() {
		return PSGN.getPlatform();
	}
	
	/**
	 * Posts the action to the UI thread and returns true at once. The boolean does not reflect the
	 * outcome of the action.
	 */
	public boolean doAction(final String actionName) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PSGN.doAction(actionName);
			}

		});
		return true;
	}
	
	public boolean doAction(final String actionName, final HashMap<String, Object> valuesHash) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PSGN.doAction(actionName, valuesHash);
			}

		});
		return true;
	}
	
	public boolean doAction(final String actionName, final HashMap<String, Object> valuesHash, final String chainedAction) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PSGN.doAction(actionName, valuesHash, chainedAction);
			}

		});
		return true;
	}
	
	public void onResume() {
		PSGN.incrementActivity(UnityPlayer.currentActivity);
	}
	
	public void onPause() {
		PSGN.decrementActivity(UnityPlayer.currentActivity);
	}

	/**
	 * The leaderboard value is converted to text and parsed again as a JSONObject, which Unity
	 * reads via getResultJson. A parse failure, or a missing value (toString on null), sends
	 * onLeaderboardsDataError with the raw result map instead.
	 */
	public void getLeaderboardsData(int id, final String taskID) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID, id);
		
		PSGN.getData(PSGNConst.PSGN_GET_LEADERBOARD_DATA, values, new PSGNHandler() {
			
			@Override
			public void onComplete(HashMap<String, Object> result) {
				try {
					JSONObject json = new JSONObject((result.get(PSGNConst.HASH_VALUES_LEADERBOARDS)).toString());
					reportResult("onLeaderboardsData", json, taskID);
				} catch (Exception e) {
					e.printStackTrace();
					reportResult("onLeaderboardsDataError", result, taskID);
				}
			}
			
			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onLeaderboardsDataError", error, taskID);
			}
		});
	}

	/**
	 * The IAP details array is re-keyed by each item's "id". For example,
	 * [{"id":"gold",...},{"id":"gems",...}] becomes {"gold":{...},"gems":{...}}. A later item with
	 * the same id overwrites an earlier one, and an item without an id is stored under "".
	 */
	public void getInAppProductsData(final String taskID) {
		PSGN.getData(PSGNConst.PSGN_GET_IAP_DETAILS, new PSGNHandler() {

			@Override
			public void onComplete(HashMap<String, Object> result) {
				try {
					JSONArray json = new JSONArray((result.get(PSGNConst.HASH_VALUES_IAP_DETAILS)).toString());
					JSONObject outJson = new JSONObject();
					
					for(int i = 0; i < json.length(); i++){
						JSONObject item = json.optJSONObject(i);
						outJson.put(item.optString("id"), item);
					}
					
					reportResult("onInAppProducts", outJson, taskID);
				} catch (Exception e1) {
					e1.printStackTrace();
					reportResult("onInAppProductsError", result, taskID);
				}
			}

			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onInAppProductsError", error, taskID);
			}

		});		
	}
	
	/**
	 * The player value is cast to a JSONObject and stored for getResultJson. If the value is
	 * absent, storeResult stores nothing and Unity receives "-1 " followed by the task ID.
	 */
	public void getCurrentPlayerData(final String taskID) {
		PSGN.getData(PSGNConst.PSGN_PLAYER, new PSGNHandler() {

			@Override
			public void onComplete(HashMap<String, Object> result) {
				JSONObject player = (JSONObject) result.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
				reportResult("onCurrentPlayerData", player, taskID);
			}

			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onCurrentPlayerDataError", error, taskID);
			}

		});		
	}
	
	public void getFriendsData(final String taskID) {
		PSGN.getData(PSGNConst.PSGN_FRIENDS, new PSGNHandler() {
			@Override
			public void onComplete(HashMap<String, Object> result) {
				// Same pattern as the player data: a JSONObject is stored, or ID -1 is sent when
				// the value is missing.
				JSONObject friendData = (JSONObject) result.get(PSGNConst.HASH_VALUES_FRIEND_DATA);
				reportResult("onFriendsData", friendData, taskID);
			}

			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onFriendsDataError", error, taskID);
			}
		});
	}
	
	public void getPlayerData(final String playerID, final String taskID) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(PSGNConst.DATA_PLAYER_ID, playerID);

		PSGN.getData(PSGNConst.PSGN_PLAYER, values, new PSGNHandler() {

			@Override
			public void onComplete(HashMap<String, Object> result) {
				JSONObject player = (JSONObject) result.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
				reportResult("onPlayerData", player, taskID);
			}

			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onPlayerDataError", error, taskID);
			}

		});
	}
	
	/**
	 * The whole result map is copied and stored, so Unity pulls individual fields by name through
	 * getResultMapValue.
	 */
	public void getData(String action, final String taskID) {
		PSGN.getData(action, new PSGNHandler() {

			@Override
			public void onComplete(HashMap<String, Object> result) {
				reportResult("onData", result, taskID);
			}

			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onDataError", error, taskID);
			}

		});
	}
	
	public void getData(String action, HashMap<String, Object> values, final String taskID) {
		PSGN.getData(action, values, new PSGNHandler() {

			@Override
			public void onComplete(HashMap<String, Object> result) {
				reportResult("onData", result, taskID);
			}

			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onDataError", error, taskID);
			}

		});
	}
	
	/**
	 * Returns false only when the string is not valid JSON; otherwise the parsed object is handed
	 * to PSGN.
	 */
	public boolean setGamePlayerData(String data){
		try {
			JSONObject json = new JSONObject(data);
			PSGN.setGamePlayerData(json);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
	
	public String getGamePlayerData() {
		return PSGN.getGamePlayerData().toString();
	}
	
	/**
	 * The remote data is taken from the player-data key of the result and reported like the other
	 * JSONObject results.
	 */
	public void getRemoteGamePlayerData(final String taskID) {
		PSGN.getRemoteGamePlayerData(new PSGNHandler() {
			
			@Override
			public void onComplete(HashMap<String, Object> result) {
				JSONObject player = (JSONObject) result.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
				reportResult("onRemoteGamePlayerData", player, taskID);
			}
			
			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onRemoteGamePlayerDataError", error, taskID);
			}
			
		});
	}
	
	// ACTIONS
	public void checkLicense(final String taskID) {
        // License results are forwarded with the full result or error map under the caller's task
        // ID.
        PSGN.checkLicense(new PSGNHandler() {

	           @Override
	           public void onComplete(HashMap<String, Object> result) {
	        	    reportResult("onLicensePass", result, taskID);
	           }

	           @Override
	           public void onFail(HashMap<String, Object> error) {
	        	    reportResult("onLicenseError", error, taskID);
	           }

		});
    }

	public void getSubscriptions() {
		// No task ID is taken here, so the messages carry an empty one. Unity reads the
		// "subscriptions" entry with getResultSubscriptions.
		PSGN.getData("PSGN_GET_SUBSCRIPTIONS", new HashMap<String,Object>(), new PSGNHandler() {

			@Override
			public void onComplete(HashMap<String, Object> result) {
				reportResult("onSubscriptions", result);
			}

			@Override
			public void onFail(HashMap<String, Object> error) {
				reportResult("onSubscriptionsError", error);
			}

		});
	}

	// PSGN BILLING
	@Override
	public void onCancel(HashMap<String, Object> data) {
		// Each billing callback stores a copy of PSGN's map and sends its stored ID with an empty
		// task ID.
		reportResult("onBillingCancel", data);
	}
	
	@Override
	public void onFail(HashMap<String, Object> data) {
		reportResult("onBillingError", data);
	}

	@Override
	public void onRestore(HashMap<String, Object> data) {
		reportResult("onBillingRestore", data);
	}

	@Override
	public void onSuccess(HashMap<String, Object> data) {
		reportResult("onBillingSuccess", data);
	}

	/**
	 * Consume results are forwarded in the same way as the billing callbacks above.
	 */
	public void onConsumeFail(HashMap<String, Object> data) {
		reportResult("onConsumeError", data);
	}

	public void onConsumeSuccess(HashMap<String, Object> data) {
		reportResult("onConsumeSuccess", data);
	}

    public boolean isFacebookConnected() {
        return PSGN.fbConnected();
    }

	/**
	 * Parses the ID, so non-numeric text throws NumberFormatException. It first asks
	 * ExpansionUtils for the expansion without downloading; if that returns null, it searches
	 * expansions already seen from the server, and returns null if neither source has it.
	 */
	public PSGNExpansion findExpansion(String expansionID) {

		int id = Integer.parseInt(expansionID);

		PSGNExpansion expansion = ExpansionUtils.getExpansion(UnityPlayer.currentActivity, id, false, new ExpansionReceiver(){
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
			}
 
			@Override
			public void cantReceiveExpansions() {
			}

			@Override
			public void onProgress(long progress, long total) {
				// Report downloading progress to application.
				if(total <= 0) {
					// Progress messages use expansion ID 0 here. A total of zero or less is
					// reported as a completed download, "0 true"; otherwise, for example, 512 of
					// 2048 bytes gives "0 512 2048".
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + progress + " " + total);
				}
			}
		});

		if(expansion != null) {
			return expansion;
		}

		if(_knownServerExpansions != null) {

			for(PSGNExpansion exp : _knownServerExpansions) {
				if(exp.getExpansionID() == Integer.parseInt(expansionID)) {
					return exp;
				}
			}
		}

		return null;
	}

	/**
	 * Returns 0 when the ID was never stored, has been cleared, or holds something other than an
	 * expansion array. Unity uses this count together with getReceivedExpansion to walk the array.
	 */
	public int getReceivedExpansionsCount(long storedID) {
		if(!_resultMap.containsKey(storedID)) {
			return 0;
		}

		Object value = _resultMap.get(storedID);

		if(value == null) {
			return 0;
		}

		if(!(value instanceof PSGNExpansion[])) {
			return 0;
		}

		PSGNExpansion[] array = (PSGNExpansion[]) value;

		return (array == null) ? 0 : array.length;
	}

	/**
	 * Returns null for an unknown or cleared ID, for a non-expansion result, or for an index at or
	 * beyond the array length.
	 */
	public PSGNExpansion getReceivedExpansion(long storedID, int index) {
		if(!_resultMap.containsKey(storedID)) {
			return null;
		}

		Object value = _resultMap.get(storedID);

		if(value == null) {
			return null;
		}

		if(!(value instanceof PSGNExpansion[])) {
			return null;
		}

		PSGNExpansion[] array = (PSGNExpansion[]) value;

		return (array == null || array.length <= index) ? null : array[index];
	}

	/**
	 * On success the list is merged into the known expansions, stored, and sent as
	 * "onServerExpansions" with the stored ID as the whole message, with no task ID.
	 */
	public void getServerExpansions(String type, boolean filterOlderVersions) {

		ExpansionUtils.getServerExpansions(UnityPlayer.currentActivity, type, filterOlderVersions, new ExpansionReceiver(){
			@Override
			public void cantReceiveExpansions() {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onServerExpansionsError", "");
			}

			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				UpdateKnownServerExpansions(expansions);

				long storedID = storeResult(expansions);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onServerExpansions", "" + storedID);
			}

			@Override
			public void onProgress(long progress, long total) {
				// Report downloading progress to application.
				if(total <= 0) {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + progress + " " + total);
				}
			}
		});
	}

	/**
	 * Synchronous: the stored ID is returned directly instead of being sent as a message, and it
	 * is -1 when ExpansionUtils returns null.
	 */
	public long getLocalExpansions(String type, boolean filterOlderVersions) {
		PSGNExpansion[] expansions = ExpansionUtils.getLocalExpansions(UnityPlayer.currentActivity, type, filterOlderVersions);
		return storeResult(expansions);
	}

	public PSGNExpansion getLocalExpansion(String type, String name, int version) {
		return ExpansionUtils.getLocalExpansion(UnityPlayer.currentActivity, type, name, version);
	}

	/**
	 * The return value is whatever ExpansionUtils finds right away; any list delivered later is
	 * stored and announced as "onExpansion".
	 */
	public PSGNExpansion getExpansion(int expansionID, boolean downloadIfAbsent) {
		return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, expansionID, downloadIfAbsent, new ExpansionReceiver(){
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				UpdateKnownServerExpansions(expansions);

				long storedID = storeResult(expansions);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansion", "" + storedID);
			}

			@Override
			public void cantReceiveExpansions() {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionError", "");
			}

			@Override
			public void onProgress(long progress, long total) {
				// Report downloading progress to application.
				if(total <= 0) {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + progress + " " + total);
				}
			}
		});
	}

	public PSGNExpansion getExpansion(String type, String name, boolean downloadIfAbsent) {
		return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, type, name, downloadIfAbsent);
	}

	/**
	 * Same flow as getExpansion below, except the unpack flag is passed through instead of fixed
	 * to false.
	 */
	public PSGNExpansion downloadToDefaultLocation(String type, String name, int version, boolean downloadIfAbsent, boolean unpackToStandardLocation){
		return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, type, name, version, downloadIfAbsent, unpackToStandardLocation, new ExpansionReceiver(){
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				UpdateKnownServerExpansions(expansions);

				long storedID = storeResult(expansions);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansion", "" + storedID);
			}

			@Override
			public void cantReceiveExpansions() {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionError", "");
			}

			@Override
			public void onProgress(long progress, long total) {
				// Report downloading progress to application.
				if(total <= 0) {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + progress + " " + total);
				}
			}
		});
	}

	/**
	 * Passes false for unpacking to the standard location; results arrive as onExpansion or
	 * onExpansionError.
	 */
	public PSGNExpansion getExpansion(String type, String name, int version, boolean downloadIfAbsent) {
		return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, type, name, version, downloadIfAbsent, false, new ExpansionReceiver(){
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				UpdateKnownServerExpansions(expansions);

				long storedID = storeResult(expansions);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansion", "" + storedID);
			}

			@Override
			public void cantReceiveExpansions() {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionError", "");
			}

			@Override
			public void onProgress(long progress, long total) {
				// Report downloading progress to application.
				if(total <= 0) {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + progress + " " + total);
				}
			}
		});
	}

	public boolean deleteExpansion(PSGNExpansion expansion) {
		return ExpansionUtils.deleteExpansion(expansion);
	}

	/**
	 * Expansions needing an update are merged into the known list, stored, and announced by stored
	 * ID as "onExpansionsToUpdate".
	 */
	public void getExpansionsToUpdate(String[] types) {
		ExpansionUtils.getExpansionsToUpdate(UnityPlayer.currentActivity, types, new ExpansionReceiver(){
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				UpdateKnownServerExpansions(expansions);

				long storedID = storeResult(expansions);

				if(expansions.length > 0 && expansions[0].isAlreadyDownloaded()) {
				}

				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionsToUpdate", "" + storedID);
			}

			@Override
			public void cantReceiveExpansions() {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionsToUpdateError", "");
			}

			@Override
			public void onProgress(long progress, long total) {
				// Report downloading progress to application.
				if(total <= 0) {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 true");
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + progress + " " + total);
				}
			}
		});
	}

	/**
	 * Unlike the ExpansionUtils receivers, which send ID 0, these messages carry the real
	 * expansion ID. For ID 7 they look like "7 100 400" and then "7 true" or "7 false".
	 */
	public void downloadExpansion(PSGNExpansion expansion) {

		final int id = expansion.getExpansionID();

		expansion.download(new URLDownloader.Listener() {

			@Override
			public void onProgress(long progress, long total) {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", (id + " " + progress + " " + total));
			}

			@Override
			public void onDownloadComplete(boolean success) {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", (id + " " + success));
			}

		});
	}

	/**
	 * Results come back through the downloadToDefaultLocation receiver, as onExpansion or
	 * onExpansionError.
	 */
	public void downloadExpansionUnpackToDefaultLocation(PSGNExpansion expansion) {
		// The expansion's type and name are passed with version -1. Download and unpacking to the
		// default location are both forced on.
		downloadToDefaultLocation(expansion.getType(), expansion.getName(), -1, true, true);
	}

	/**
	 * Returns null when the expansion has no icon. Otherwise the icon is cast to BitmapDrawable
	 * and encoded as lossless PNG; the quality value 100 has no effect for PNG.
	 */
	public byte[] getExpansionIconBytes(PSGNExpansion expansion) {
		Drawable drawable = expansion.getIcon();

		if(drawable != null) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

			// Return the icon as PNG bytes
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return stream.toByteArray();
		}
		
		return null;
	}

	/**
	 * Count and indexed-getter pairs like this let Unity walk an expansion's arrays one element at
	 * a time. A null array counts as 0.
	 */
	public int getExpansionUsagesCount(PSGNExpansion expansion){
		Usage[] usages = expansion.getUsages();
		return (usages == null) ? 0 : usages.length;
	}

	public Usage getExpansionUsage(PSGNExpansion expansion, int index){
		Usage[] usages = expansion.getUsages();
		// An index at or beyond the end yields null instead of throwing.
		return (usages == null || usages.length <= index) ? null : usages[index];
	}

	public int getExpansionContentListCount(PSGNExpansion expansion){
		String[] contentList = expansion.getContentList();
		return (contentList == null) ? 0 : contentList.length;
	}

	public String getExpansionContent(PSGNExpansion expansion, int index){

		String[] contentList = expansion.getContentList();

		// Same bounds rule as getExpansionUsage, applied to the content list.
		return (contentList == null || contentList.length <= index) ? null : contentList[index];
	}

	/**
	 * Unity must call this after reading a result, or the entry stays in _resultMap. Removing an
	 * ID that is not present does nothing.
	 */
	public void clearResult(long id) {
		_resultMap.remove(id);
	}

	/**
	 * Returns null for an unknown ID, for a result that is not a map, or for a missing field. A
	 * JSONObject field is returned as JSON text so Unity gets a string; other values are returned
	 * as they are.
	 */
	public Object getResultMapValue(long storedID, String name) {

		if(!_resultMap.containsKey(storedID)) {
			return null;
		}

		Object value = _resultMap.get(storedID);

		if(value == null) {
			return null;
		}

		if(!(value instanceof HashMap)) {
			return null;
		}

		HashMap<String, Object> hashList = (HashMap<String, Object>) value;

		if(!hashList.containsKey(name)) {
			return null;
		}

		value = hashList.get(name);

		if(value instanceof JSONObject) {
			return ((JSONObject)value).toString();
		} else {
			return value;
		}
	}

	/**
	 * Reads only the "subscriptions" entry of a stored map result, such as the one produced by
	 * getSubscriptions.
	 */
	public String getResultSubscriptions(long storedID) {

		if(!_resultMap.containsKey(storedID)) {
			return null;
		}

		Object value = _resultMap.get(storedID);

		if(value == null) {
			return null;
		}

		if(!(value instanceof HashMap)) {
			return null;
		}

		HashMap<String, Object> hashList = (HashMap<String, Object>) value;

		if(!hashList.containsKey("subscriptions")) {
			return null;
		}

		return (String) hashList.get("subscriptions");
	}

	/**
	 * Only JSONObject results, such as leaderboards, IAP products and player data, are returned
	 * here; stored map results give null.
	 */
	public String getResultJson(long storedID){

		if(!_resultMap.containsKey(storedID)) {
			return null;
		}

		Object value = _resultMap.get(storedID);

		if(value == null) {
			return null;
		}

		if(!(value instanceof JSONObject)) {
			return null;
		}

		return ((JSONObject)value).toString();
	}

	// REPORTS
	private void reportResult(final String callback, final HashMap<String, Object> map) {
		// Used for events that have no caller task, so the message ends with an empty task ID.
		reportResult(callback, map, "");
	}

	private void reportResult(String callback, final HashMap<String, Object> map, final String taskID) {
		// A shallow copy is stored, so later changes to the handler's map do not change the stored
		// entries. A null map is not stored and gives ID -1.
		long storedID = storeResult(map==null ? null : new HashMap<String, Object>(map));

		LogD(TAG, callback + "[" + storedID + "]: " + ((map==null) ? "null" : map.toString()));
		// The message is the stored ID, a space and the task ID; for example, ID 12 and task "abc"
		// give "12 abc".
		UnityPlayer.UnitySendMessage(_callbackObjName, callback, storedID + " " + taskID);
	}

	private void reportResult(String callback, final JSONObject data, final String taskID) {
		// The JSONObject is stored as it is, which is what getResultJson and getResultMapValue
		// expect for these results.
		long storedID = storeResult(data);

		LogD(TAG, callback + "[" + storedID + "]: " + ((data==null) ? "null" : data.toString()));
		UnityPlayer.UnitySendMessage(_callbackObjName, callback, storedID + " " + taskID);
	}

	/**
	 * Callbacks can arrive on different threads, so the lock makes the counter increment and the
	 * map insertion one step; no two results get the same ID. A null value is never stored and
	 * returns -1.
	 */
	private long storeResult(Object value) {

		long messageID = -1;

		if(value != null) {

			synchronized (_messageLock) {

				messageID = ++_messageCounter;
				_resultMap.put(messageID, value);
			}
		}

		return messageID;
	}
	
	/**
	 * Merges by expansion ID: a known entry with the same ID is replaced in place and any other is
	 * appended. If the incoming array repeats an ID, the later element replaces the earlier one.
	 */
	private void UpdateKnownServerExpansions(PSGNExpansion[] expansions) {

		for(int i = 0; i < expansions.length; i++) {

			boolean updated = false;
			PSGNExpansion newExpansion = expansions[i];

			for(int z = 0; z < _knownServerExpansions.size(); z++) {

				PSGNExpansion knownExpansion = _knownServerExpansions.get(z);

				if(knownExpansion.getExpansionID() == newExpansion.getExpansionID()) {
					_knownServerExpansions.set(z, newExpansion);
					updated = true;
					break;
				}
			}

			if(!updated) {
				_knownServerExpansions.add(newExpansion);
			}
		}
	}
}
