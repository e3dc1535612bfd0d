package com.quabelia.psgn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PSGN {

    public static final int BASE_VERSION = 1;
    private static PSGN instance = null;
    /** The current activity */
    protected Activity currentActivity;
    /** keeps track of the activity count */
    private int activity_count = 0;
    /**The loaded PSGN server*/
    private PSGN currentServer = null;

    private PSGNBillingInterface billingInterface;

    private Context applicationContext = null;

    private PSGNHandler readyHandler = null;
    private PSGNHandler serviceReadyHandler = null;
    private PSGNHandler userChangeHandler = null;
    private PSGNHandler dialogOpenedHandler = null;
    private PSGNHandler dialogClosedHandler = null;

    /** Whether the SDK can be used */
    protected boolean psgn_ready = false;


    //singleton
    protected PSGN() {
    }


    protected static PSGN getInstance() {
        if (instance == null) {
            instance = new PSGN();
        }
        return instance;
    }

    /**
     * Initialize the sdk
     * @param activity pass in the current activity, usually the one that is onCreate()'d
     */
    public static void init(Activity activity) {
    	init ( activity, null );
    }


    /**
     * Initialize the sdk. Stores a reference to the activity passed as parameter
     * @param activity pass in the current activity, usually the one that is onCreate()'d
     * @param socialready PSGNHandler to be called when the API is ready to be called
     */
    public static void init(Activity activity, PSGNHandler socialready) {
        getInstance().setCurrentActivity(activity);
        getInstance().setApplicationContext(activity.getApplicationContext());
        if (socialready != null) {
            getInstance().setReadyHandler(socialready);
        }
        if (getProperties().has(PSGNConst.PROPERTY_SECRET_KEY) && !getProperties().optString(PSGNConst.PROPERTY_SECRET_KEY, "").equalsIgnoreCase("")) {
            getInstance().startPSGN();
        } else {
            Log.e("PSGN", "You must have a secret key");
            if (getInstance().getReadyHandler() != null) {
                getInstance().getReadyHandler().onFail(new HashMap<String, Object>());
            }
        }
    }


    /**
     * Initialize the SDK in a service
     *
     * @param ctx a context, usually a Service
     * @param serviceready PSGNHandler to be called when the API is ready to be called
     */
    public static void initService(final Context ctx, PSGNHandler serviceready){
        getInstance().setApplicationContext(ctx.getApplicationContext());
        if (serviceready != null) {
            getInstance().setServiceReadyHandler(serviceready);
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (getInstance().checkVersion()) {
                    if (getInstance().getCurrentServer() != null) {
                        getInstance().getCurrentServer().initServiceImpl(getInstance().getApplicationContext());
                    }
                }
            }
        }).start();
    }

    /**
     * Calls an action on the server
     * @param action the specific action to be called
     * @return true if there was a PSGNServer to delegate the action to
     */
    public static boolean doAction(String action) {
        if (getInstance().getCurrentServer() == null) {
            Log.d("callFunction", "no serv");
            getInstance().startPSGN();
            return false;
        }
        getInstance().getCurrentServer().doActionImpl(action);
        return true;
    }


    /**
     * Calls an action on the server
     * @param action the specific action to be called
     * @param values a HashMap<String, Object> object to be sent to the server
     * @return true if there was a PSGNServer to delegate the action to
     */
    public static boolean doAction(String action, HashMap<String, Object> values) {
        if (getInstance().getCurrentServer() == null) {
            Log.d("callFunction", "no serv");
            getInstance().startPSGN();
            return false;
        }
        getInstance().getCurrentServer().doActionImpl(action, values);
        return true;
    }


    /**
     * Calls an action on the server
     * @param action the specific action to be called
     * @param values a HashMap<String, Object> object to be sent to the server
     * @param chained_action the action to be run after the MAIN action has been called
     * @return true if there was a PSGNServer to delegate the action to
     */
    public static boolean doAction(String action, HashMap<String, Object> values, String chained_action) {
        if (getInstance().getCurrentServer() == null) {
            Log.d("callFunction", "no serv");
            getInstance().startPSGN();
            return false;
        }
        getInstance().getCurrentServer().doActionImpl(action, values, chained_action);
        return true;
    }


    /**
     * Fetches data of the given type and passes it to the handler
     * @param type The type of data to be fetched
     * @param handler the PSGNHandler to callback to when the data is ready
     */
    public static void getData(String type, PSGNHandler handler) {
        if (getInstance().getCurrentServer() == null) {
            Log.d("callFunction", "no serv");
            getInstance().startPSGN();
            return;
        }
        getInstance().getCurrentServer().getDataImpl(type, handler);
    }
    
    public static boolean fbConnected () {
        if (getInstance().getCurrentServer() == null) {
            Log.d("callFunction", "no serv");
            getInstance().startPSGN();
            return false;
        }
    	return getInstance().getCurrentServer().fbConnectedImpl();
    }

    /**
     * Fetches data of the given type and passes it to the handler
     * @param type The type of data to be fetched
     * @param values a HashMap<String, Object> object to be sent to the server
     * @param handler the PSGNHandler to callback to when the data is ready
     */
    public static void getData(String type, HashMap<String, Object> values, PSGNHandler handler) {
        if (getInstance().getCurrentServer() == null) {
            Log.d("callFunction", "no serv");
            getInstance().startPSGN();
            return;
        }
        getInstance().getCurrentServer().getDataImpl(type, values, handler);
    }


    /**
     * Calls a SYSTEM action on the server.
     * @param action the specific action to be called
     * @param values a HashMap<String, Object> object to be sent to the server
     * @return true if there was a PSGNServer to delegate the action to
     */
    public static boolean systemAction(String action, HashMap<String, Object> values) {
        if (getInstance().getCurrentServer() == null) {
            Log.d("callFunction", "no serv");
            getInstance().startPSGN();
            return false;
        }
        getInstance().getCurrentServer().systemActionImpl(action, values);
        return true;
    }


    /**
     * Calls a SYSTEM action on the server.
     * @param action the specific action to be called
     * @param values a HashMap<String, Object> object to be sent to the server
     * @param chained_action the action to be run after the MAIN action has been called
     * @return true if there was a PSGNServer to delegate the action to
     */
    public static boolean systemAction(String action, HashMap<String, Object> values, String chained_action) {
        if (getInstance().getCurrentServer() == null) {
            Log.d("callFunction", "no  serv");
            getInstance().startPSGN();
            return false;
        }
        getInstance().getCurrentServer().systemActionImpl(action, values, chained_action);
        return true;
    }


    /**
     * Do a tracking action
     * @param action the specific action to be called
     * @return true if there was a PSGNServer to delegate the action to
     */
    public static boolean trackAction(String action) {
        if (getInstance().getCurrentServer() == null) {
            Log.d("callFunction", "no serv");
            getInstance().startPSGN();
            return false;
        }
        getInstance().getCurrentServer().trackActionImpl(action);
        return true;
    }

    /**
     * Whether the SDK is loaded and usable
     * @return true if it is possible to call methods in the SDK
     */
    public synchronized boolean getPSGNReady() {
        return psgn_ready;
    }


    /**
     * Set whether the SDK can be used or not
     * @param ready true if SDK can be used, false othewise
     */
    public synchronized void setPSGNReady(boolean ready) {
        this.psgn_ready = ready;
    }


    /**
     * returns the properties of this activity as a JSONObject object
     * @return JSONObject representing the current properties
     */
    public static JSONObject getProperties() {
        if (getInstance().getApplicationContext() == null) {
            Log.d("PSGN", "Load PSGN before getting properties or use the context based properties");
            return new JSONObject();
        }
        return getProperties(getInstance().getApplicationContext());
    }


    /**
     * returns the properties of this activity as a JSONObject object
     * @param context a context, usually an activity
     * @return JSONObject representing the current properties
     */
    public static JSONObject getProperties(Context context) {

        try {
            SharedPreferences settings = context.getSharedPreferences(PSGNConst.SETTINGS_FILE, Context.MODE_PRIVATE);
            JSONObject json_properties = new JSONObject(settings.getString(PSGNConst.PROPERTIES, "{}"));
            json_properties.put(PSGNConst.PROPERTY_BASE_VERSION, BASE_VERSION);
            return json_properties;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public static JSONObject getGamePlayerData() {
        if (getInstance().getCurrentServer() == null) {
            getInstance().startPSGN();
            return new JSONObject();
        }
        return getInstance().getCurrentServer().getGamePlayerDataImpl();
    }

    public static void getRemoteGamePlayerData(PSGNHandler handler) {
        if (getInstance().getCurrentServer() == null) {
            getInstance().startPSGN();
            return;
        }
        getInstance().getCurrentServer().getRemoteGamePlayerDataImpl(handler);
    }

    public static void setGamePlayerData(JSONObject game_player_object) {
        if (getInstance().getCurrentServer() == null) {
            getInstance().startPSGN();
            return;
        }
        getInstance().getCurrentServer().setGamePlayerDataImpl(game_player_object);
    }

    public PSGNBillingInterface getBillingInterface() {
        return billingInterface;
    }

    public void setBillingInterface(PSGNBillingInterface billingInterface) {
        this.billingInterface = billingInterface;
    }

    public static void setBilling(PSGNBillingInterface billingInterface) {
        getInstance().billingInterface = billingInterface;
        if (getInstance().getCurrentServer() != null) {
            getInstance().getCurrentServer().setBillingInterface(billingInterface);
        }
    }

    public static String getPlatform() {
        String platform = getProperties().optString(PSGNConst.PLATFORM_ID, null);
        if (platform == null || platform.length() <= 0) {
            return "4";
        }
        return platform;
    }

    public static void setProperty(String property, String value, Context context) {

        try {
            JSONObject properties = getProperties(context);
            SharedPreferences settings = context.getSharedPreferences(PSGNConst.SETTINGS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            properties.put(property, value);


            editor.putString(PSGNConst.PROPERTIES, properties.toString());
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void checkLicense(PSGNHandler handler) {
        if (getInstance().getCurrentServer() == null) {
            getInstance().startPSGN();
            return;
        }
        getInstance().getCurrentServer().checkLicenseImpl(handler);

    }


    protected void appCloseImpl() {
    }

    protected void initImpl(Activity activity) {
    }

    protected void initServiceImpl(Context context) {
    }

    protected boolean doActionImpl(String action) {
        return true;
    }

    protected boolean doActionImpl(String action, HashMap<String, Object> values) {
        return true;
    }

    protected boolean doActionImpl(String action, HashMap<String, Object> values, String chained_action) {
        return true;
    }

    protected void getDataImpl(String type, PSGNHandler handler) {
    }

    protected void getDataImpl(String type, HashMap<String, Object> values, PSGNHandler handler) {
    }

    protected boolean fbConnectedImpl() {
    	return false;
    }
    
    protected boolean systemActionImpl(String action, HashMap<String, Object> values) {
        return true;
    }

    protected boolean systemActionImpl(String action, HashMap<String, Object> values, String chained_action) {
        return true;
    }

    protected boolean trackActionImpl(String action) {
        return true;
    }

    protected void activityPausedImpl(Activity activity) {
    }

    protected void activityStartedImpl(Activity activity, boolean increment) {
    }

    protected JSONObject getGamePlayerDataImpl() {
        return null;
    }

    protected void setGamePlayerDataImpl(JSONObject game_player_object) {
    }

    protected void getRemoteGamePlayerDataImpl(PSGNHandler handler) {
    }

    protected void checkLicenseImpl(PSGNHandler handler) {
    }

    /**
     * Loads the server in a background thread and initializes it
     */
    private void startPSGN() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (getInstance().checkVersion()) {
                    if (getInstance().getCurrentServer() != null) {
                        getInstance().getCurrentServer().setPSGNReady(false);
                        getInstance().getCurrentServer().initImpl(getInstance().getCurrentActivity());
                    } else {
                        Utils.log("Server not loaded");
                        if (getInstance().getReadyHandler() != null) {
                            getInstance().getReadyHandler().onFail(new HashMap<String, Object>());
                        }
                    }
                } else {
                    Utils.log("Could not load version");
                    if (getInstance().getReadyHandler() != null) {
                        getInstance().getReadyHandler().onFail(new HashMap<String, Object>());
                    }
                }
            }
        }).start();
    }


    /**
     * Checks for a newer SDK version when the network is available, then loads the SDK
     * @return true if the API is ready to be called. False if API is not ready
     */
    private synchronized boolean checkVersion() {
        if (getApplicationContext() == null) {
            Log.e("PSGN", "Was not initialized correctly");
            return false;
        }
        if (!Utils.isNetworkAvailable(getApplicationContext())) {
            return loadPSGN();
        }
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConst.SETTINGS_FILE, Context.MODE_PRIVATE);
        try {
            String version_url = PSGNConst.PSGN_DL_HOST + PSGNConst.PSGN_DOWNLOAD_URL;
            int version_number = settings.getInt(PSGNConst.VERSION_KEY, PSGNConst.CURRENT_VERSION);
            version_url += "&v=" + version_number;
            JSONObject version_information = null;
            String json_response = Utils.curl(version_url);
            try {
                version_information = new JSONObject(json_response);
            } catch (JSONException e) {
                version_information = new JSONObject("{}");
            }

            if (!version_information.isNull(PSGNConst.VERSION_URL)) {
                if (version_information.getInt(PSGNConst.VERSION_KEY) > settings.getInt(PSGNConst.VERSION_KEY, 0)) {
                    SharedPreferences.Editor editor = settings.edit();
                    if (updatePSGN(version_information.getString(PSGNConst.VERSION_URL))) {
                        String version_key = version_information.getString(PSGNConst.VERSION_KEY);
                        version_key = version_key.replace(".", "");
                        editor.putInt(PSGNConst.VERSION_KEY, Integer.parseInt(version_key));
                        editor.commit();
                    }
                    return loadPSGN();
                }
            }
            return loadPSGN();
        } catch (Exception e) {
            if (getProperties().has("GXDEBUG")) {
                e.printStackTrace();
            }
            return loadPSGN();
        }
    }


    /**
     * Downloads the SDK from the given url, stores it and loads it
     * @param new_version_url the url to update the PSGN from
     * @return true if the new SDK was stored and loaded
     */
    private boolean updatePSGN(String new_version_url) {
        try {
            Utils.log("Update PSGN");
            JSONObject json_properties = getProperties();
            String key = Utils.sha1("GX_ADMIN_KEY" + getApplicationContext().getPackageName());
            boolean allowOverride = false;
            try {
                if (json_properties.has("GX_ADMIN_KEY") && json_properties.getString("GX_ADMIN_KEY") != null && json_properties.getString("GX_ADMIN_KEY").equals(key)) {
                    allowOverride = true;
                }
            } catch (JSONException e) {

            }
            String test_param = "";
            if (allowOverride && json_properties.has("GXDEX_VERSION")) {
                test_param = "?test_v=" + json_properties.optString("GXDEX_VERSION");
            }
            String base64lib = Utils.curl(new_version_url + test_param);

            if (base64lib.length() == 0) return false;
            String file_name = "PSGN.jar";
            FileOutputStream fos;
            getApplicationContext().deleteFile(file_name);
            fos = getApplicationContext().openFileOutput(file_name, Activity.MODE_PRIVATE);
            try {
                fos.write(Base64Coder.decode(base64lib));
            } finally {
                fos.close();
            }
            if (!loadPSGN()) return false;
            return true;
        } catch (Exception e) {
            if (getProperties().has("GXDEBUG")) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Load the SDK
     * @return true if SDK was loaded, false if the SDK could not be loaded
     */
    @SuppressLint("NewApi")
    private boolean loadPSGN() {
        if (currentServer != null) return true;
        String file_name = "PSGN.jar";
        try {
            DexClassLoader classLoader = new DexClassLoader(getApplicationContext().getFilesDir() + "/" + file_name, getApplicationContext().getFilesDir() + "/", null, getClass().getClassLoader());
            Class<?> c = classLoader.loadClass("com.quabelia.psgn.server.PSGNServer");
            currentServer = (PSGN) c.newInstance();
            Utils.log("Loaded Successfully");
        } catch (Exception e) {
            if (getProperties().has("GXDEBUG")) {
                e.printStackTrace();
            }
            return false;
        }
        currentServer.setCurrentActivity(getCurrentActivity());
        currentServer.setApplicationContext(getApplicationContext());
        currentServer.setBillingInterface(getBillingInterface());
        return true;
    }


    /**
     * @return a reference to the current active activity
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }


    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }


    /**
     * @return the underlying server reference
     */
    public PSGN getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(PSGN currentServer) {
        this.currentServer = currentServer;
    }


    /**
     * Notifies the server that an activity has started
     *
     * @param activity usually should only pass in the current activity
     */
    public static void activityStarted(Activity activity) {
        if (getInstance().getCurrentServer() == null) return;
        getInstance().getCurrentServer().activityStartedImpl(activity, false);
    }


    /**
     * keeps track of the number of activities started
     * @param activity the calling activity
     */
    public static void incrementActivity(Activity activity) {
        getInstance().setCurrentActivity(activity);
        getInstance().activity_count++;
        if (getInstance().getCurrentServer() == null) return;
        getInstance().getCurrentServer().activityStartedImpl(activity, true);
    }


    /**
     * Decrease the number of tracked activities
     * @param activity the calling activity
     */
    public static void decrementActivity(Activity activity) {
        getInstance().activity_count--;

        if (getInstance().getCurrentServer() == null) return;
        getInstance().getCurrentServer().activityPausedImpl(activity);
    }


    /**
     * @return the number of activities tracked by the library
     */
    public static int getActivityCount() {
        return getInstance().activity_count;
    }


    /**
     * @return the application context passed into the library
     */
    public Context getApplicationContext() {
        return applicationContext;
    }


    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }


    /**
     * determines whether the API is ready to be called
     * @return true if all APIs are ready to be called
     */
    public static boolean isPSGNReady() {
        if (getInstance().getCurrentServer() == null) return false;
        return getInstance().getCurrentServer().getPSGNReady();
    }


    /**
     *
     * @return a reference to the handler called when the API is ready
     */
    public PSGNHandler getReadyHandler() {
        return readyHandler;
    }


    /**
     *
     * @param readyHandler a reference to the handler called when the API is ready
     */
    public void setReadyHandler(PSGNHandler readyHandler) {
        this.readyHandler = readyHandler;
    }


    /**
     * @return a reference to the handler called when the API is ready
     */
    public PSGNHandler getServiceReadyHandler() {
        return serviceReadyHandler;
    }


    /**
     *
     * @param serviceReadyHandler a reference to the handler called when the API is ready
     */
    public void setServiceReadyHandler(PSGNHandler serviceReadyHandler) {
        this.serviceReadyHandler = serviceReadyHandler;
    }


    /**
     * @return returns the current application context
     */
    public static Context getAppContext() {
        return getInstance().getApplicationContext();
    }


    /**
     *
     * @return the user change handler
     */
    public static PSGNHandler getUserChangeHandler() {
        return getInstance().userChangeHandler;
    }


    /**
     * set the user change handler
     *
     * @param handler the handler that will be called on a user change event
     */
    public static void setUserChangeHandler(PSGNHandler handler) {
        getInstance().userChangeHandler = handler;
    }


    /**
     *
     * @return the dialog opened handler
     */
    public static PSGNHandler getDialogOpenedHandler() {
        return getInstance().dialogOpenedHandler;
    }


    /**
     * set the dialog opened handler
     * @param dialogOpenedHandler the dialog opened handler
     */
    public static void setDialogOpenedHandler( PSGNHandler dialogOpenedHandler ) {
        getInstance().dialogOpenedHandler = dialogOpenedHandler;
    }


    /**
     *
     * @return the dialog closed handler
     */
    public static PSGNHandler getDialogClosedHandler() {
        return getInstance().dialogClosedHandler;
    }

    /**
     * set the dialog closed handler
     * @param dialogClosedHandler the dialog closed handler
     */
    public static void setDialogClosedHandler( PSGNHandler dialogClosedHandler ) {
        getInstance().dialogClosedHandler = dialogClosedHandler;
    }


    /**
     * open the store page for this game
     */
    public static void openStorePage() {
        doAction(PSGNConst.PSGN_OPEN_STORE_PAGE);
    }


    /**
     * Used to store the current screen to launch, if any.
     */
    protected String launchScreenName = null;

    /**
     * Used to store the current action to launch, if any.
     */
    protected String launchActionName = null;

    /**
     * Keeps track of whether we can do a launch action that would involve in-SDK billing. */
    protected boolean launchActionReadyForPurchase = false;

    /**
     * Keeps track of whether there is a launch action to execute after PSGN is set up. */
    protected boolean launchActionWhenReady = false;

    /**
     *  The arguments passed in the URL scheme (psgn://...). */
    protected HashMap<String, String> launchArguments = new HashMap<String, String>();


    /**
     * Set the launch arguments from a launch intent.
     *
     * @param intent The intent.
     */
    public synchronized static void setLaunchIntent(Intent intent, Activity activity) {
        HashMap<String, String> newArguments = new HashMap<String, String>();
        String action = intent.getAction();
        Uri data = intent.getData();
        if ((action == null || Intent.ACTION_VIEW.equals(action)) && data != null) {

            if (data.getScheme() != null && "psgn".equalsIgnoreCase(data.getScheme())) {
                String link = data.getEncodedSchemeSpecificPart();
                String[] urlParts = link.split("\\?");
                if (urlParts.length > 1) {
                    String query = urlParts[1];
                    for (String param : query.split("&")) {
                        try {
                            String pair[] = param.split("=");
                            String key = URLDecoder.decode(pair[0], "UTF-8");
                            String value = "";
                            if (pair.length > 1) {
                                value = URLDecoder.decode(pair[1], "UTF-8");
                            }
                            newArguments.put(key, value);
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            if (getProperties().has("GXDEBUG")) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        Utils.log("Set launch arguments " + newArguments);
        getInstance().launchArguments = newArguments;
        getInstance().launchActionWhenReady = false;
        getInstance().launchActionReadyForPurchase = false;
        getInstance().launchScreenName = newArguments.get("jump_to");
        getInstance().launchActionName = newArguments.get("do");
    }

    /**
     * Gets the current launch arguments passed by URL parameters.
     *
     * @return The map of arguments and their values, which may be empty.
     */
    public synchronized static HashMap<String, String> getLaunchArguments() {
        return getInstance().launchArguments;
    }

    /**
     * Gets the current launch action to perform, if any.
     *
     * @return The action, or an empty string if there is no action.
     */
    public synchronized static String getLaunchAction() {
        String action = getInstance().launchActionName;
        return action == null ? "" : action;
    }



    /**
     * Gets and clears the current launch action to perform, if any.
     *
     * @return The action, or an empty string if there is no action.
     */
    public synchronized static String getAndClearLaunchAction() {
        String action = getInstance().launchActionName;
        getInstance().launchActionName = null;
        return action == null ? "" : action;
    }

    /**
     * Gets the current screen to jump to, if any.
     *
     * @return The screen name, or an empty string if there is no action.
     */
    public synchronized static String getLaunchScreen() {
        String screen = getInstance().launchScreenName;
        return screen == null ? "" : screen;
    }



    public synchronized static String getAndClearLaunchScreen() {
        String screen = getInstance().launchScreenName;
        getInstance().launchScreenName = null;
        return screen == null ? "" : screen;
    }

    /**
     * Performs the current launch action.
     *
     * <p>This is normally called when the user arrives at a screen of the app and is ready to do an action
     * such as making a purchase.</p>
     *
     * @param readyForPurchase true if user can make an in-SDK billing purchase.
     * @param activity the Activity to do the action. If this is not the currently active activity,
     * the action will be kept queued to ask the current activity again. */
    public static void doLaunchAction(boolean readyForPurchase, final Activity activity) {
        final String action;
        final HashMap<String, String> args;
        synchronized (PSGN.class) {
            getInstance().launchActionReadyForPurchase = readyForPurchase;
            action = getLaunchAction();
            if (TextUtils.isEmpty(action)) {
                getInstance().launchActionWhenReady = false;
                Utils.log("No launch action"); // debug
                return;
            } else if (isBillingAction(action) && !readyForPurchase) {
                // If the launch action is a billing action (e.g. 'purchase'), skip if we aren't ready for purchase.
                getInstance().launchActionWhenReady = false;
                Utils.log("Not ready for purchase launch action"); // debug
                return;
            } else if (!isPSGNReady()) {
                getInstance().launchActionWhenReady = activity == getInstance().getCurrentActivity();
                Utils.log("SDK is not ready to do launch action, queue=" + getInstance().launchActionWhenReady); // debug
                return;
            }
            getInstance().launchActionName = null; // Remove the launch action.
            args = getInstance().launchArguments;
        }
        final HashMap<String, Object> values = new HashMap<String, Object>();
        for (Map.Entry<String, String> arg : args.entrySet()) {
            Utils.log("Add launch action value: " + arg.getKey() + "=" + arg.getValue());
            values.put(arg.getKey(), arg.getValue());
        }
        values.put(PSGNConst.HASH_VALUES_ACTIVITY, activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.log("Execute launch action: " + action); // debug
                PSGN.doAction(action, values);
            }
        });
    }

    /**
     * Removes a launch action queued.
     *
     * @param cancelBillingOnly true if canceling the launch action should only be done if that
     * launch action is a billing action. Only billing actions can be canceled be default
     * to ensure that non-billing actions are executed anyway. */
    public synchronized static void cancelQueuedLaunchAction(boolean cancelBillingOnly) {
        String action = getLaunchAction();
        if (!TextUtils.isEmpty(action) && cancelBillingOnly && !isBillingAction(action)) {
            Utils.log("Not canceling non-billing action"); // debug
            return;
        }
        Utils.log("Cancel launch action"); // debug
        getInstance().launchActionReadyForPurchase = false;
        getInstance().launchActionWhenReady = false;
        getInstance().launchActionName = null;
    }



    /**
     * Returns true if the action is a billing action (a purchase).
     *
     * @param action The action to check.
     * @return Whether it is a billing action.
     */
    public static boolean isBillingAction(String action) {
        return PSGNConst.PSGN_PURCHASE.equals(action);
    }

    /**
     * Clears the map of all current launch arguments passed by URL parameters.
     *
     * @return The previous set of launch arguments.*/
    public synchronized static HashMap<String, String> removeLaunchArguments() {
        HashMap<String, String> args = getInstance().launchArguments;
        getInstance().launchArguments = new HashMap<String, String>();
        getInstance().launchActionWhenReady = false;
        getInstance().launchActionName = null;
        getInstance().launchScreenName = null;
        Utils.log("Removed launch arguments"); // debug
        return args;
    }

    /**
     * Performs the queued launch action, if any, with the current activity. */
    public static void doQueuedLaunchAction() {
        boolean readyForPurchase;
        synchronized (PSGN.class) {
            if (!getInstance().launchActionWhenReady) {
                return;
            }
            getInstance().launchActionWhenReady = false;
            readyForPurchase = getInstance().launchActionReadyForPurchase;
        }
        Utils.log("Execute queued launch action"); // debug
        doLaunchAction(readyForPurchase, getInstance().getCurrentActivity());
    }
    
    
    public static Leaderboards Leaderboards = new Leaderboards() {
		
		/**
		 * Submit a leaderboard score
		 *
		 * @param leaderboardId the identifier of the leaderboard where this score will be added
		 * @param score the user's score
		 */
		@Override
    	public void submitScore ( String leaderboardId, int score ){
    		HashMap<String, Object> values = new HashMap<String, Object>();
    		values.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID, leaderboardId);
    		values.put(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE, score);
    		doAction ( PSGNConst.PSGN_ADD_LEADERBOARD_SCORE, values );
        }

		/*Retrieve a specific leaderboard
		*
		* @param leaderboardId the identifier of the requested leaderboard
		* @param callbackHandler a handler that will be triggered with requested leaderboard data
		*/
        @Override
		public void getLeaderboard ( String leaderboardId, PSGNHandler callbackHandler ){
			HashMap<String, Object> leaderBoardValues = new HashMap<String, Object>();
			leaderBoardValues.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID, leaderboardId);
			getData( PSGNConst.PSGN_GET_LEADERBOARD_DATA, leaderBoardValues, callbackHandler );
		}

		/**
		 * Shows the leaderboard display for a specified leaderboard
		 *
		 * @param leaderboardId the identifier of the leaderboard to show
		 */
		@Override
		public void showLeaderboard (String leaderboardId ){
			HashMap<String, Object> leaderBoardValues = new HashMap<String, Object>();
			leaderBoardValues.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID, leaderboardId);
			doAction ( PSGNConst.PSGN_SHOW_LEADERBOARD, leaderBoardValues );
		}

		/**
		 * Show all leaderboards of this game
		 */
		@Override
		public void showAllLeaderboards (){
			doAction ( PSGNConst.PSGN_SHOW_LEADERBOARDS );
		}

	};


	public static Achievements Achievements = new Achievements() {
		
		/**
		 * Awards a specified achievement to this user
		 *
		 * @param achievementId the identifier of the achievement to be awarded
		 */
		public void unlock ( String achievementId ){
			HashMap<String, Object> values = new HashMap<String, Object>();
    		values.put(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID, achievementId);
			doAction ( PSGNConst.PSGN_ADD_ACHIEVEMENT, values );
        }

		/**
		 * Shows the achievements interface for this user with this game's achievements
		 */
		public void showAchievements (){
			doAction( PSGNConst.PSGN_SHOW_ACHIEVEMENTS );
        }
	};
	

}
