package com.zz.sdk.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.entity.result.RealNameResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Talks to the SDK server: posts a form and reads the JSON reply into a result. Blocking; callers
 * run it on TaskExecutor.
 */
public class ConnectionUtil {
    private static final ConnectionUtil instance = new ConnectionUtil();
    private final OkHttpClient client = new OkHttpClient();

    /**
     * The one connection; the device id is read through the SDK's application context.
     */
    public static ConnectionUtil getInstance(Context context) {
        return instance;
    }

    /**
     * Posts keyValues (key, value, key, value...; null values are left out) with the product,
     * channel and device ids, trying up to attempts times. A reply that can't be had gives a
     * failed result with a network message.
     */
    public <T extends BaseResult> T request(Class<T> cls, String url, int attempts, String... keyValues) {
        FormBody.Builder form = new FormBody.Builder()
                .add("productId", Utils.getSdkConfig().getProductId())
                .add("channelId", Utils.getSdkConfig().getChannelId())
                .add("deviceId", "" + Settings.Secure.getString(Utils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                form.add(keyValues[i], keyValues[i + 1]);
            }
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        T result;
        try {
            result = cls.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls + " needs a public no-argument constructor", e);
        }
        for (int i = 0; i < Math.max(1, attempts); i++) {
            try (Response response = client.newCall(request).execute()) {
                result.parse(new JSONObject(response.body().string()));
                return result;
            } catch (IOException | JSONException e) {
                Log.w("zz_sdk", url + ": " + e);
            }
        }
        result.mErrorCode = -1;
        result.mErrorDesc = "网络连接失败，请检查网络后重试";
        return result;
    }

    public RealNameResult realNameVerify(String account, String realName, String idCard, String phone,
                                         String code, String extra) {
        return request(RealNameResult.class, Constants.Api.REALNAME_VERIFY.getUrl(), 1, "account", account,
                "realName", realName, "idCard", idCard, "phone", phone, "code", code, "extra", extra);
    }

    /**
     * Posts a statistics event in the background.
     */
    public void logEvent(final String category, final String action, final int count) {
        TaskExecutor.getInstance().execute(() -> request(BaseResult.class, Constants.Api.EVENT.getUrl(), 1,
                "category", category, "action", action, "count", String.valueOf(count)));
    }
}
