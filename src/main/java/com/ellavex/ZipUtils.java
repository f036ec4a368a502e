/*
 * Compresses a file or folder into a zip, AES-encrypted when a non-empty password is given, and
 * extracts zips from a file or from a stream. Progress, success and failure are reported through a
 * ZipCallback. compress and the File-based uncompress run zip4j in thread mode, then poll its
 * ProgressMonitor on the calling thread until the state is READY, so they still block their
 * caller. Those two keep the ZipFile and parameters in static fields shared by every call. The
 * stream-based uncompress reads the entries itself and checks each path with resolveEntryFile
 * before writing.
 */
package com.ellavex;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.lingala.zip4j.progress.ProgressMonitor;

public class ZipUtils {
    /**
     * Written by compress and by the File overload of uncompress. Each call replaces whatever the
     * previous call left here.
     */
    private static ZipParameters zipParameters;
    private static ZipFile zipFile;
    private static String TAG = "ZipUtils";

    /**
     * 压缩文件
     *
     * @param sourcePath 源文件（路径）
     * @param destPath   压缩后文件文件（压缩后存放路径）
     * @param password   压缩密码
     */
    public static void compress(String sourcePath, String destPath, String password, ZipCallback zipCallback) {
        File file = new File(sourcePath);
        File destFile = new File(destPath);

        // 如果你设置的压缩后存储路径是文件夹，那么自定义存储路径与压缩文件名
        if (destFile.isDirectory()) {
            // Example: compressing /data/a/game.v2.txt into the directory /data/out names the zip
            // /data/out/game.zip, because checkString cuts at the first dot.
            String zipFilePath = destPath + "/" + checkString(file.getName()) + ".zip";
            Log.i(TAG, "保存压缩文件的路径(zipFilePath)：" + zipFilePath);
            destFile = new File(zipFilePath);
        }

        try {
            // 生成的压缩文件（存储路径）
            zipFile = new ZipFile(destFile);
            zipParameters = new ZipParameters();

            // 设置压缩算法
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);

            // 压缩强度
            zipParameters.setCompressionLevel(CompressionLevel.FAST);

            // 设置了压缩密码
            if (password != null && !password.equals("")) {
                // 是否设置对压缩文件加密
                zipParameters.setEncryptFiles(true);
                // 加密方式
                zipParameters.setEncryptionMethod(EncryptionMethod.AES);
                // 设置要压缩的密码
                zipFile.setPassword(password.toCharArray());
            }
            // 在后台线程中执行
            zipFile.setRunInThread(true);

            if (file.isDirectory()) {
                zipFile.addFolder(file, zipParameters);
            } else {
                zipFile.addFile(file, zipParameters);
            }

            //实时获取进度和当前正在执行的文件，或压缩完成或取消压缩
            ProgressMonitor progressMonitor = zipFile.getProgressMonitor();

            // In thread mode, addFile and addFolder return at once while zip4j continues the work.
            // This loop spins until the monitor is READY again, so onProgress gets repeated and
            // often equal percentages.
            while (!progressMonitor.getState().equals(ProgressMonitor.State.READY)) {
                System.out.println("Percentage done: " + progressMonitor.getPercentDone());
                if(zipCallback != null){
                    zipCallback.onProgress(progressMonitor.getPercentDone());
                }
                Thread.sleep(0);
            }

            // Success, error and cancellation each map to one callback. The error case passes the
            // stored exception's message, which can be null.
            if (progressMonitor.getResult().equals(ProgressMonitor.Result.SUCCESS)) {
                if(zipCallback != null){
                    zipCallback.onSuccess();
                }
            } else if (progressMonitor.getResult().equals(ProgressMonitor.Result.ERROR)) {
                if(zipCallback != null){
                    zipCallback.onFail(progressMonitor.getException().getMessage());
                }
            } else if (progressMonitor.getResult().equals(ProgressMonitor.Result.CANCELLED)) {
                if(zipCallback != null){
                    zipCallback.onFail("Task cancelled");
                }
            }
            Log.i(TAG, "compress: 压缩成功");

        } catch (ZipException | InterruptedException e) {
            Log.e(TAG, "compress: 异常：" + e);
            if(zipCallback != null){
                zipCallback.onFail("compress: " + e);
            }
        }
    }

    /**
     * 检查字符串
     * 找到第一个.分割符，截取其前面的部分
     */
    private static String checkString(String sourceFileName) {
        // Testing > 0 rather than >= 0 keeps names that start with a dot whole: ".config" stays
        // ".config", while "a.b.c" becomes "a".
        if (sourceFileName.indexOf(".") > 0) {
            sourceFileName = sourceFileName.substring(0, sourceFileName.indexOf("."));
            Log.i(TAG, "checkString: sourceFileName：" + sourceFileName);
        }
        return sourceFileName;
    }


    /**
     * 解压缩
     *
     * @param zipPath        压缩文件（地址）
     * @param targetPath     解压缩后存放文件
     * @param password       解压密码
     */
    public static void uncompress(String zipPath, String targetPath, String password, ZipCallback zipCallback) {
        File zipFile = new File(zipPath);
        uncompress(zipFile, targetPath, password, zipCallback);
    }

    public static void uncompress(File zipFile, String targetPath, String password, ZipCallback zipCallback) {
        File targetFile = new File(targetPath);
        try {
            // 压缩文件
            ZipUtils.zipFile = new ZipFile(zipFile);

            // 压缩文件是否合法,可能被损坏
            if (!ZipUtils.zipFile.isValidZipFile()) {
                throw new ZipException("压缩文件不合法,可能被损坏.");
            }

            // 创建解压后的存放的路径文件夹
            if (targetFile.isDirectory() && !targetFile.exists()) {
                targetFile.mkdir();
            }

            // 设置密码
            if (ZipUtils.zipFile.isEncrypted()) {
                // For an encrypted archive, a null password sets nothing, and extraction still
                // starts without one.
                if (password != null) {
                    ZipUtils.zipFile.setPassword(password.toCharArray());
                }
            }
            ZipUtils.zipFile.setRunInThread(true);

            // 解压缩
            ZipUtils.zipFile.extractAll(targetPath);

            // extractAll returned at once in thread mode. This monitor is polled the same way as
            // in compress, to wait for the extraction and report its progress.
            ProgressMonitor progressMonitor = ZipUtils.zipFile.getProgressMonitor();
            while (!progressMonitor.getState().equals(ProgressMonitor.State.READY)) {
                if(zipCallback != null){
                    zipCallback.onProgress(progressMonitor.getPercentDone());
                }
                Thread.sleep(0);
            }

            if (progressMonitor.getResult().equals(ProgressMonitor.Result.SUCCESS)) {
                if(zipCallback != null){
                    zipCallback.onSuccess();
                }
            } else if (progressMonitor.getResult().equals(ProgressMonitor.Result.ERROR)) {
                if(zipCallback != null){
                    zipCallback.onFail(progressMonitor.getException().getMessage());
                }
            } else if (progressMonitor.getResult().equals(ProgressMonitor.Result.CANCELLED)) {
                if(zipCallback != null){
                    zipCallback.onFail("Task cancelled");
                }
            }
            Log.i(TAG, "uncompress: 解压成功");
        } catch (ZipException | InterruptedException e) {
            Log.e(TAG, "uncompress: 异常：" + e);
            if(zipCallback != null){
                zipCallback.onFail("uncompress: " + e);
            }
        }
    }
    /**
     * Runs synchronously without a zip4j thread. A null password is passed to ZipInputStream as
     * null. zipCallback must be non-null here, since it is called without checks. Any IOException,
     * including a rejected entry path, ends the extraction with the fixed message "IOException".
     */
    public static void uncompress(InputStream inputStream, String outPutPath, String password, ZipCallback zipCallback) {
        byte[] buffer = new byte[1024*2];
        try {
            // 压缩文件
            ZipInputStream zipInputStream = new ZipInputStream(inputStream, password != null ? password.toCharArray() : null);
            // available() is only an estimate of the bytes readable without blocking, and it is
            // taken once, before reading. Progress divides the decompressed bytes written by it,
            // so with 1000 available and 2500 bytes written it reports 250.
            int length = inputStream.available();
            int total = 0;

            // getNextEntry positions the stream at that entry's data, so the read loop below sees
            // only that entry's bytes until it returns -1.
            for (LocalFileHeader localFileHeader; (localFileHeader = zipInputStream.getNextEntry()) != null; ) {
                String fileOrDirectory = localFileHeader.getFileName();
                // A directory entry becomes a folder; a file's parent folders are made before it is
                // written. Any IOException ends the whole extraction with onFail.
                File fileOut = resolveEntryFile(outPutPath, fileOrDirectory);
                if (localFileHeader.isDirectory()) {
                    fileOut.mkdirs();
                    continue;
                }
                fileOut.getParentFile().mkdirs();

                try (OutputStream outputStream = new FileOutputStream(fileOut)) {
                    int read;
                    while ((read = zipInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        total += read;
                        zipCallback.onProgress((int) (total / (float) length *100));
                    }
                }
            }
            zipCallback.onSuccess();
        } catch (IOException e) {
            zipCallback.onFail("IOException");
        }
    }

    /**
     * Resolves entryName under basePath and throws IOException unless the canonical result is the
     * base itself or lies inside it. Checking against the base plus a separator keeps a sibling
     * such as /out2 from passing for base /out, and an entry like "../x" resolves outside the base
     * and is refused.
     */
    private static File resolveEntryFile(String basePath, String entryName) throws IOException {
        File fileOut = new File(basePath, entryName);
        String baseCanonical = new File(basePath == null ? "" : basePath).getCanonicalPath();
        String outCanonical = fileOut.getCanonicalPath();
        String basePrefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
        if (!outCanonical.equals(baseCanonical) && !outCanonical.startsWith(basePrefix)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return fileOut;
    }

    public interface ZipCallback {
        void onProgress(int progress);

        void onSuccess();

        void onFail(String error);
    }
}
