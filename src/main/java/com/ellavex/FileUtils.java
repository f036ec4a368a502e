/*
 * Helpers that move bytes between packaged assets, files and memory. copyAssets walks the asset
 * tree through copy, which recurses into folders and streams each file through writeStream.
 * readFile and writeFile use UTF-8 text, and readFile reuses the same chunked loop.
 */
package com.ellavex;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * Copies an asset file, or an asset folder with everything under it, to targetPath. An asset
     * path that lists children is a folder. The callback (may be null) hears the outcome; a
     * failure is also thrown.
     */
    public static void copyAssets(Context context, String assetPath, String targetPath, CopyCallback callback) throws IOException {
        try {
            // The callback hears false before the exception is rethrown, so a caller that watches
            // the callback and a caller that catches both see the failure.
            copy(context.getAssets(), assetPath, new File(targetPath));
        } catch (IOException e) {
            if (callback != null) {
                callback.onComplete(false);
            }
            throw e;
        }
        // Success is reported only after the whole tree has been copied without an exception.
        if (callback != null) {
            callback.onComplete(true);
        }
    }

    private static void copy(AssetManager assets, String assetPath, File target) throws IOException {
        // A folder lists its entries; anything that lists none, an empty folder included, takes
        // the file branch below and is opened as a file.
        String[] children = assets.list(assetPath);
        if (children != null && children.length > 0) {
            // An existing folder is reused. mkdirs returning false while no folder exists means it
            // could not be created.
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("cannot create " + target);
            }
            for (String child : children) {
                // Asset paths always join with "/": for example, "www" with child "index.html"
                // becomes "www/index.html", copied to target/index.html.
                copy(assets, assetPath + "/" + child, new File(target, child));
            }
            return;
        }
        File parent = target.getParentFile();
        // Creates the missing parent when a single file is copied into a folder that does not
        // exist yet.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        InputStream in = assets.open(assetPath);
        try {
            // writeStream closes the file stream; this finally closes the asset stream even when
            // writing fails.
            writeStream(in, new FileOutputStream(target));
        } finally {
            in.close();
        }
    }

    private static void writeStream(InputStream in, OutputStream out) throws IOException {
        try {
            // Only the count returned by read is written, because the last chunk is usually
            // partial; -1 marks the end of the input.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Only out is closed here; the caller still owns in and must close it.
            out.close();
        }
    }

    /**
     * The whole file as UTF-8 text, line breaks kept.
     */
    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeStream(in, out);
            // The bytes are decoded once at the end, so a multi-byte character split across two
            // 8192-byte chunks still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the file at path with content (UTF-8).
     */
    public static void writeFile(String content, String path) throws IOException {
        // FileOutputStream truncates an existing file and creates no missing parent folders.
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public interface CopyCallback {
        void onComplete(boolean ok);
    }
}
