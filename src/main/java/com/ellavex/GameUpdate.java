/*
 * Checks for game update packages and installs them. checkGameUpdate fetches the version list, and
 * parseVersionList keeps the entries newer than the installed version in ascending order and
 * stores them in updateList. updateGame takes that list once and passes it to startInstall. Its
 * worker thread runs install on each package in turn: download to the cache, unzip into the
 * preload path, then record the version. The first package that fails ends the run, so no later
 * package is applied on top of a missing one.
 */
package com.ellavex;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Game updates. The version list at PublicDef.UPDATE_URL reads
 * {"versions":[{"ver":2,"url":"update_2.zip"}, ...]}; a url may be absolute or relative to the
 * list's URL. Each package newer than the installed version is downloaded, unzipped over the
 * preload path and recorded, oldest first.
 */
public class GameUpdate {
    private static final String TAG = "GameUpdate";

    private final Context context;
    /**
     * One client is reused for every package download; the list itself comes through
     * TxtDownLoadUtil.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /** Packages found by the last successful check, used by the next updateGame. */
    private volatile ArrayList<GamePackage> updateList;

    public GameUpdate(Context context) {
        // Keeps the application context, so this object can outlive an activity; it supplies the
        // cache folder and the preferences.
        this.context = context.getApplicationContext();
    }

    /**
     * Calls back on a background thread with the packages newer than the installed version,
     * sorted by version, or with an empty list and false when the list cannot be had.
     */
    public void checkGameUpdate(final OnUpdateUrlListListener listener) {
        final String listUrl = PublicDef.UPDATE_URL;
        TxtDownLoadUtil.get().download(listUrl, new TxtDownLoadUtil.OnTxtDownloadListener() {
            @Override
            public void onDownloadSuccess(String txtStr) {
                ArrayList<GamePackage> list;
                try {
                    // Any error here (bad JSON, a missing key, an unparseable list URL) becomes a
                    // failure callback and leaves updateList unchanged.
                    list = parseVersionList(listUrl, txtStr, PublicDef.getGameVer());
                } catch (Exception e) {
                    Log.e(TAG, "版本列表无效: " + e);
                    listener.callback(new ArrayList<GamePackage>(), false);
                    return;
                }
                // Stored before the callback runs, so the listener may call updateGame from inside
                // it.
                updateList = list;
                listener.callback(list, true);
            }

            @Override
            public void onDownloading(float progress) {
            }

            @Override
            public void onDownloadFailed() {
                Log.e(TAG, "版本列表下载失败: " + listUrl);
                // Failure callbacks get an empty list, not null.
                listener.callback(new ArrayList<GamePackage>(), false);
            }
        });
    }

    private static ArrayList<GamePackage> parseVersionList(String listUrl, String text, int installedVer) throws Exception {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, and the catch in
        // checkGameUpdate handles it.
        HttpUrl base = HttpUrl.get(listUrl);
        JSONArray versions = new JSONObject(text).getJSONArray("versions");
        ArrayList<GamePackage> list = new ArrayList<GamePackage>();
        for (int i = 0; i < versions.length(); i++) {
            JSONObject item = versions.getJSONObject(i);
            int ver = item.getInt("ver");
            // For example, with installed version 3 and entries 2, 4 and 5, only 4 and 5 are kept.
            if (ver <= installedVer) {
                continue;
            }
            // An absolute url is kept as it is. A bare name such as "update_4.zip" replaces the
            // last path segment of the list URL. resolve returns null when the text cannot form a
            // URL.
            HttpUrl url = base.resolve(item.getString("url"));
            if (url == null) {
                throw new IllegalArgumentException("bad url for version " + ver);
            }
            list.add(new GamePackage(ver, url.toString()));
        }
        // Ascending order means each package is applied over the one before it. Collections.sort
        // is stable, so entries with the same ver keep their list order.
        Collections.sort(list, new Comparator<GamePackage>() {
            @Override
            public int compare(GamePackage a, GamePackage b) {
                return Integer.compare(a.ver, b.ver);
            }
        });
        return list;
    }

    /**
     * Installs the packages of the last check on a background thread, reporting through the
     * listener there.
     */
    public void updateGame(final OnGameUpdateListener listener) {
        // Read and cleared together, so one call consumes the result of a check; the next install
        // needs a new check.
        final ArrayList<GamePackage> list = updateList;
        updateList = null;
        startInstall(list, listener);
    }

    private void startInstall(final ArrayList<GamePackage> list, final OnGameUpdateListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty list skips the loop and reports onUpdateSuccess(false), meaning there
                // was nothing to install.
                int total = list.size();
                for (int i = 0; i < total; i++) {
                    String error = install(list.get(i), i + 1, total, listener);
                    if (error != null) {
                        Log.e(TAG, "更新失败: " + error);
                        // Every install failure here is reported with type 1.
                        listener.onUpdateFailed(error, 1);
                        return;
                    }
                }
                // True when at least one package was installed.
                listener.onUpdateSuccess(total > 0);
            }
        }).start();
    }

    /**
     * Downloads, unzips and records one package. Returns null on success, else the reason.
     */
    private String install(GamePackage pkg, final int curCount, final int totalCount, final OnGameUpdateListener listener) {
        // The cache file name includes the version, so each package gets its own file. The finally
        // deletes it whether the install succeeds or fails.
        File zip = new File(context.getCacheDir(), "game_update_" + pkg.ver + ".zip");
        try {
            listener.onDownloadStart(curCount, totalCount);
            String error = download(pkg.url, zip, curCount, totalCount, listener);
            if (error != null) {
                return error;
            }
            listener.onUnZipStart(curCount, totalCount);
            // A one-element array lets the anonymous callback store an error. It is read right
            // after uncompress, so only failures reported before that call returns are seen.
            final String[] unzipError = {null};
            ZipUtils.uncompress(zip.getAbsolutePath(), PublicDef.getLocalPreloadGamePath(), null, new ZipUtils.ZipCallback() {
                @Override
                public void onProgress(int progress) {
                    listener.onUnZipProgress(progress, curCount, totalCount);
                }

                @Override
                public void onSuccess() {
                    listener.onUnZipProgress(100, curCount, totalCount);
                }

                @Override
                public void onFail(String error) {
                    unzipError[0] = "unzip " + pkg.url + ": " + error;
                }
            });
            if (unzipError[0] != null) {
                return unzipError[0];
            }
            // The version is recorded only after a clean unzip, so a failed package is still newer
            // than getGameVer and is offered again at the next check.
            PublicDef.updateGameVer(pkg.ver, context);
            return null;
        } finally {
            zip.delete();
        }
    }

    private String download(String url, File target, int curCount, int totalCount, OnGameUpdateListener listener) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            // Only 200 counts as success; any other code, other 2xx included, is returned as an
            // error message.
            if (response.code() != 200) {
                return "download " + url + ": HTTP " + response.code();
            }
            ResponseBody body = response.body();
            // contentLength is -1 when the size is unknown; then no per-chunk progress is sent,
            // only the 100 after the loop.
            long length = body.contentLength();
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long sum = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    sum += read;
                    if (length > 0) {
                        // For example, 4096 bytes of 16384 gives 25.0.
                        listener.onDownloadProgress(sum * 100.0f / length, curCount, totalCount);
                    }
                }
            } finally {
                // This closes the file stream; try-with-resources closes the response and its
                // body.
                out.close();
            }
            listener.onDownloadProgress(100.0f, curCount, totalCount);
            return null;
        } catch (Exception e) {
            // Any exception becomes a message. A partly written file is left for install's finally
            // to delete.
            return "download " + url + ": " + e;
        }
    }

    /** One entry of the version list. */
    public static class GamePackage {
        public final int ver;
        public final String url;

        GamePackage(int ver, String url) {
            this.ver = ver;
            this.url = url;
        }
    }

    public interface OnUpdateUrlListListener {
        /**
         * A raw ArrayList; checkGameUpdate fills it with GamePackage items.
         */
        void callback(ArrayList list, boolean isVersionOk);
    }

    public interface OnGameUpdateListener {
        void onDownloadStart(int curCount, int totalCount);

        void onDownloadProgress(float progress, int curCount, int totalCount);

        void onUnZipStart(int curCount, int totalCount);

        void onUnZipProgress(float progress, int curCount, int totalCount);

        void onUpdateSuccess(boolean isHasUpdate);

        void onUpdateFailed(String msg, int type);
    }
}
