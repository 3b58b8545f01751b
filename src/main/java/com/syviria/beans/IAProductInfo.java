package com.syviria.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/** a product of the store, as the game's script shows it */
public class IAProductInfo {
    final Map<String, String> fields = new LinkedHashMap<>();

    public IAProductInfo(String productId, String desc, String title, String regularPrice, String price) {
        fields.put("productId", productId);
        fields.put("desc", desc);
        fields.put("title", title);
        fields.put("regularPrice", regularPrice);
        fields.put("price", price);
    }
}
