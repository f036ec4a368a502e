package com.zz.sdk.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Maps an SDK resource id to the same-named resource of the host app's package, where the SDK's
 * resources are merged; the id itself when the host has no such resource.
 */
public class ResourceHelper {
    public static int getResId(Context context, int id) {
        Resources res = context.getResources();
        try {
            int hostId = res.getIdentifier(res.getResourceEntryName(id), res.getResourceTypeName(id),
                    context.getPackageName());
            return hostId != 0 ? hostId : id;
        } catch (Resources.NotFoundException e) {
            return id;
        }
    }
}
