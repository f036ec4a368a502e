package com.ellavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talderia.taptap.R;

import java.util.Locale;

/**
 * The game's settings (res/values/game_config.xml) and the state shared by its screens.
 */
public class PublicDef {
    private static final String PREFS_NAME = "game_version";
    private static final String KEY_GAME_VER = "game_ver";

    public static String PUSH_DATA_URL = "";
    public static String PUSH_DATA_APPID = "";
    public static String WX_APP_ID = "";
    /** URL of the version list GameUpdate reads. */
    public static String UPDATE_URL = "";
    /** Version of the game bundled under assets/www. */
    public static int assetGameVer = 0;
    /** The bundled game is a folder of assets, not one zip. */
    public static boolean isZipFileSrcAsset = false;
    /** File URL of the font copied with the bundled game. */
    public static String fontPath = "";
    /** Notch offsets in dp, set before MainActivity opens. */
    public static float viewOffsetLeft = 0.0f;
    public static float viewOffsetRight = 0.0f;
    public static int screenRotation = 0;

    private static Context appContext;
    private static String preloadGamePath = "";

    /**
     * Reads the settings. Safe to call again: it leaves the notch offsets and rotation alone.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        Resources res = appContext.getResources();
        PUSH_DATA_URL = res.getString(R.string.game_push_data_url);
        PUSH_DATA_APPID = res.getString(R.string.game_push_data_appid);
        WX_APP_ID = res.getString(R.string.game_wx_app_id);
        UPDATE_URL = res.getString(R.string.game_update_url);
        assetGameVer = res.getInteger(R.integer.game_asset_ver);
        preloadGamePath = appContext.getFilesDir().getAbsolutePath() + "/game/";
        fontPath = "file://" + preloadGamePath + "resource/sourcehansanssc_bold.otf";
    }

    public static boolean isZh() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Folder the game runs from; ends with "/".
     */
    public static String getLocalPreloadGamePath() {
        return preloadGamePath;
    }

    /**
     * Installed game version, 0 when none is installed.
     */
    public static int getGameVer() {
        return prefs(appContext).getInt(KEY_GAME_VER, 0);
    }

    /**
     * True when the installed game is older than the bundled one.
     */
    public static boolean getIsNeedLoadAssetGame() {
        return getGameVer() < assetGameVer;
    }

    public static void updateGameVer(int ver, Context context) {
        prefs(context).edit().putInt(KEY_GAME_VER, ver).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
