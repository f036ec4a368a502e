package com.zz.sdk.entity.result;

import com.zz.sdk.model.SubAccount;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sub-accounts; also the reply of the logout requests, which list what they changed.
 */
public class SubAccountListResult extends BaseResult {
    private final List<SubAccount> subAccounts = new ArrayList<>();

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        subAccounts.clear();
        JSONArray list = json.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            subAccounts.add(new SubAccount(list.optJSONObject(i)));
        }
    }

    public List<SubAccount> getSubAccounts() {
        return subAccounts;
    }
}
