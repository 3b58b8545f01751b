/*
 * Gathers the field maps of IAProductInfo objects by reference and writes them under the one key
 * productInfoList, as a JSON array in the order add was called.
 */
package com.syviria.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IAProductListInfo {
    private final List<Map<String, String>> productInfoList = new ArrayList<>();

    public void add(IAProductInfo productInfo) {
        productInfoList.add(productInfo.fields);
    }

    public String object2Jsonstr() {
        return new JSONObject(Collections.singletonMap("productInfoList", productInfoList)).toString();
    }
}
