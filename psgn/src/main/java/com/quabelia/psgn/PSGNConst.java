/*
 * Holds the string keys and settings shared by the SDK, its server, its tests and its callers.
 * Most constants are names whose values equal their own identifiers, so a key that is stored, sent
 * or placed in a map reads the same as its Java name. The groups run in this order: storage and
 * settings keys, property keys, actions sent to the server, data types for lookups, and the keys
 * of the maps that PSGNHandler callbacks receive.
 */
package com.quabelia.psgn;

/**
 * Names and settings shared by the SDK, its server and its callers. Names of actions, data types,
 * keys and properties take their own names as values.
 */
public class PSGNConst {

    /** The download host: the SDK's version information, its newer builds and the expansions */
    public static final String PSGN_DL_HOST = "http://localhost:8787";
    /** The version information's path on the download host; checkVersion appends "&v=" */
    public static final String PSGN_DOWNLOAD_URL = "/version.json?sdk=psgn";
    /** The SDK version assumed when none is stored */
    public static final int CURRENT_VERSION = 1;

    /**
     * The SharedPreferences file name. The tests read the stored SDK version from this file under
     * VERSION_KEY and expect 2 after an update.
     */
    public static final String SETTINGS_FILE = "SETTINGS_FILE";
    public static final String PROPERTIES = "PROPERTIES";
    public static final String VERSION_KEY = "VERSION_KEY";
    public static final String VERSION_URL = "VERSION_URL";

    /**
     * Property key for the platform id. PSGNPropertiesTest expects getPlatform to read "4" until
     * this property is set, and "7" after it is set to "7".
     */
    public static final String PLATFORM_ID = "PLATFORM_ID";
    /**
     * getProperties reports PSGN.BASE_VERSION under this key next to the caller's own entries.
     */
    public static final String PROPERTY_BASE_VERSION = "PROPERTY_BASE_VERSION";
    /**
     * Without this property, the tests expect init to call onFail and start no server.
     */
    public static final String PROPERTY_SECRET_KEY = "PROPERTY_SECRET_KEY";
    public static final String PROPERTY_PLAY_MARKET_PUB_KEY = "PROPERTY_PLAY_MARKET_PUB_KEY";
    public static final String PROPERTY_ICON = "PROPERTY_ICON";
    public static final String PROPERTY_ICON_GRAVITY = "PROPERTY_ICON_GRAVITY";
    public static final String PROPERTY_VALUE_ICON_SHOW = "PROPERTY_VALUE_ICON_SHOW";

    /**
     * Action names passed to doAction and on to the server. In the tests, the show actions and
     * PSGN_OPEN_STORE_PAGE also come back as the "action" value handed to the dialog handlers.
     */
    public static final String PSGN_ADD_LEADERBOARD_SCORE = "PSGN_ADD_LEADERBOARD_SCORE";
    public static final String PSGN_SHOW_LEADERBOARD = "PSGN_SHOW_LEADERBOARD";
    public static final String PSGN_SHOW_LEADERBOARDS = "PSGN_SHOW_LEADERBOARDS";
    public static final String PSGN_ADD_ACHIEVEMENT = "PSGN_ADD_ACHIEVEMENT";
    public static final String PSGN_SHOW_ACHIEVEMENTS = "PSGN_SHOW_ACHIEVEMENTS";
    public static final String PSGN_OPEN_STORE_PAGE = "PSGN_OPEN_STORE_PAGE";
    public static final String PSGN_SHOW_ICON = "PSGN_SHOW_ICON";
    public static final String PSGN_HIDE_ICON = "PSGN_HIDE_ICON";
    public static final String PSGN_PURCHASE = "PSGN_PURCHASE";

    /**
     * Data types for getData. Each answer reaches the handler under a HASH_VALUES_ key: for
     * example, PSGN_PLAYER under HASH_VALUES_PLAYER_DATA, PSGN_FRIENDS under
     * HASH_VALUES_FRIEND_DATA and PSGN_GET_IAP_DETAILS under HASH_VALUES_IAP_DETAILS.
     */
    public static final String PSGN_GET_LEADERBOARD_DATA = "PSGN_GET_LEADERBOARD_DATA";
    public static final String PSGN_GET_IAP_DETAILS = "PSGN_GET_IAP_DETAILS";
    public static final String PSGN_PLAYER = "PSGN_PLAYER";
    public static final String PSGN_FRIENDS = "PSGN_FRIENDS";
    public static final String PSGN_GET_AVAILABLE_EXPANSIONS = "PSGN_GET_AVAILABLE_EXPANSIONS";
    public static final String PSGN_GET_EXPANSION = "PSGN_GET_EXPANSION";

    public static final String HASH_VALUES_ACTIVITY = "HASH_VALUES_ACTIVITY";
    public static final String HASH_VALUES_LEADERBOARD_ID = "HASH_VALUES_LEADERBOARD_ID";
    public static final String HASH_VALUES_LEADERBOARD_SCORE = "HASH_VALUES_LEADERBOARD_SCORE";
    public static final String HASH_VALUES_LEADERBOARDS = "HASH_VALUES_LEADERBOARDS";
    public static final String HASH_VALUES_ACHIEVEMENT_ID = "HASH_VALUES_ACHIEVEMENT_ID";
    public static final String HASH_VALUES_IAP_DETAILS = "HASH_VALUES_IAP_DETAILS";
    public static final String HASH_VALUES_PLAYER_DATA = "HASH_VALUES_PLAYER_DATA";
    public static final String HASH_VALUES_FRIEND_DATA = "HASH_VALUES_FRIEND_DATA";
    /**
     * Key in getData's values that names the player to fetch. In the tests, "p2" returns Bob,
     * while leaving the key out returns a different player.
     */
    public static final String DATA_PLAYER_ID = "DATA_PLAYER_ID";
}
