/*
 * Collects the field maps of IAPTokenInfo objects, not copies, and writes them as
 * {"tokenInfoList":[...]}; with nothing added the array is empty.
 */
package com.syviria.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IAPTokenListInfo {
    private final List<Map<String, String>> tokenInfoList = new ArrayList<>();

    public void add(IAPTokenInfo tokenInfo) {
        tokenInfoList.add(tokenInfo.fields);
    }

    public String object2Jsonstr() {
        return new JSONObject(Collections.singletonMap("tokenInfoList", tokenInfoList)).toString();
    }
}
