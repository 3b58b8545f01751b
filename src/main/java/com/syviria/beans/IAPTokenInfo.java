/*
 * Holds one purchase token's four fields in a LinkedHashMap, so the JSON text from object2Jsonstr
 * lists them in the constructor's order, as the tests' exact strings expect; IAPTokenListInfo
 * reads the map directly.
 */
package com.syviria.beans;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** a purchase's token, as the game's script and its server know it */
public class IAPTokenInfo {
    final Map<String, String> fields = new LinkedHashMap<>();

    public IAPTokenInfo(String packageName, String productId, String purchaseToken, String serviceOrderId) {
        fields.put("packageName", packageName);
        fields.put("productId", productId);
        fields.put("purchaseToken", purchaseToken);
        fields.put("serviceOrderId", serviceOrderId);
    }

    public String object2Jsonstr() {
        return new JSONObject(fields).toString();
    }
}
