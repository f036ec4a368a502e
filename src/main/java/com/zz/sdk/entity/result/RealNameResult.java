package com.zz.sdk.entity.result;

import android.util.Pair;

import org.json.JSONObject;

/**
 * Reply to a real-name submission: the adult flag and the stored name and ID card.
 */
public class RealNameResult extends BaseResult {
    private int adultFlag;
    private String realName;
    private String idCard;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        adultFlag = json.optInt("adultFlag", 0);
        realName = json.optString("realName");
        idCard = json.optString("idCard");
    }

    public int getAdultFlag() {
        return adultFlag;
    }

    /**
     * The stored real name (first) and ID card (second).
     */
    public Pair<String, String> getRealNameInfo() {
        return new Pair<>(realName, idCard);
    }
}
