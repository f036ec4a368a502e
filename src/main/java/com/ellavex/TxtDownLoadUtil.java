/*
 * Downloads a URL as text with OkHttp's asynchronous enqueue and reports progress, the whole text,
 * or failure to an OnTxtDownloadListener. One lazily created shared instance holds a single
 * OkHttpClient, so all downloads reuse it. The listener's methods run on OkHttp's callback thread,
 * not on the caller's thread, so a listener that updates UI must switch threads itself.
 */
package com.ellavex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TxtDownLoadUtil {
    private static TxtDownLoadUtil downloadUtil;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Every call after the first returns the same instance and its one client.
     */
    public static TxtDownLoadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new TxtDownLoadUtil();
        }
        return downloadUtil;
    }

    public void download(String url, final OnTxtDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failures such as no connection or a timeout land here. HTTP error
                // statuses arrive in onResponse instead.
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                try {
                    is = response.body().byteStream();
                    // An error status (404, 500...) is a failed download, not content.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    StringBuilder stringBuilder = new StringBuilder();

                    // Read in blocks, so the text keeps its line breaks.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    char[] buffer = new char[2048];
                    int read;
                    long sum = 0L;
                    // contentLength() is -1 when the length is unknown, which makes progress
                    // negative. Example: 50 of 200 bytes gives 25.0.
                    long total = response.body().contentLength();
                    while ((read = reader.read(buffer)) != -1) {
                        String part = new String(buffer, 0, read);
                        stringBuilder.append(part);
                        // Progress counts bytes by re-encoding each decoded chunk with the
                        // platform charset. The sum can therefore differ from the raw bytes that
                        // contentLength counts when the text is not in that charset.
                        sum += part.getBytes().length;
                        float progress = sum * 1.0f / total * 100.0f;

                        listener.onDownloading(progress);
                    }

                    // Success is reported only after the whole body has been read. Any exception
                    // before that, including the HTTP status one, becomes onDownloadFailed with no
                    // detail.
                    listener.onDownloadSuccess(stringBuilder.toString());
                } catch (Exception e) {
                    listener.onDownloadFailed();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {

                        }
                    }
                }
            }
        });
    }

    public interface OnTxtDownloadListener {
        void onDownloadSuccess(String txtStr);

        void onDownloading(float progress);

        void onDownloadFailed();
    }
}
