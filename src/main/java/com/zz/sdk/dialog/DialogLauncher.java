package com.zz.sdk.dialog;

import android.app.Activity;

import com.zz.sdk.layout.pay.PayLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Opens and closes the SDK's dialogs as a stack: the top one shows, the ones below are hidden
 * until it closes.
 */
public class DialogLauncher {
    private static final LinkedList<BaseViewDialog> stack = new LinkedList<>();

    public static LaunchParams<String, Object> newParams() {
        return new LaunchParams<>();
    }

    public static void show(Activity activity, Class<? extends BaseViewDialog> cls, LaunchParams<String, Object> params) {
        show(activity, cls, params, false);
    }

    /**
     * Creates the dialog by its (Activity) constructor, hands it the data and shows it over the
     * current top, which is hidden, or closed when replace is set.
     */
    public static void show(Activity activity, Class<? extends BaseViewDialog> cls, LaunchParams<String, Object> params,
                            boolean replace) {
        BaseViewDialog dialog;
        try {
            dialog = cls.getConstructor(Activity.class).newInstance(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls + " can't be created", e);
        }
        dialog.initData(params == null ? new HashMap<>() : params.map);
        BaseViewDialog top = stack.peekLast();
        stack.addLast(dialog);
        if (top != null) {
            if (replace) {
                top.dismiss();
            } else {
                top.onPause();
                top.hide();
            }
        }
        dialog.show();
        dialog.onResume();
    }

    public static void closeDialog(Activity activity, Class<? extends BaseViewDialog> cls) {
        for (BaseViewDialog dialog : new ArrayList<>(stack)) {
            if (dialog.getClass() == cls) {
                dialog.dismiss();
            }
        }
    }

    public static void closeAll(Activity activity) {
        List<BaseViewDialog> open = new ArrayList<>(stack);
        stack.clear();
        for (BaseViewDialog dialog : open) {
            dialog.dismiss();
        }
    }

    /**
     * Closes the SDK dialogs and opens the pay centre.
     */
    public static void openPayCenter(Activity activity) {
        closeAll(activity);
        new PayLayout(activity).show();
    }

    /** Forgets a closed dialog; when it was the top, the one below shows again. */
    static void remove(BaseViewDialog dialog) {
        boolean wasTop = stack.peekLast() == dialog;
        stack.remove(dialog);
        BaseViewDialog top = stack.peekLast();
        if (wasTop && top != null) {
            top.show();
            top.onResume();
        }
    }

    /**
     * Launch data: a map filled by chained puts.
     */
    public static class LaunchParams<K, V> {
        final Map<K, V> map = new HashMap<>();

        public LaunchParams<K, V> put(K key, V value) {
            map.put(key, value);
            return this;
        }
    }
}
