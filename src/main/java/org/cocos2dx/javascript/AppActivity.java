/*
 * The game's activity. On create it stores itself in app and builds the billing helper and the
 * FbDataBak save helper, then forwards resume, destroy and permission answers to them. Its static
 * methods are the Google Play entry points the game's script calls, and they reach the helper
 * through app, so onCreate must have run first. postRevenue sends an order's revenue to the script
 * as JSON.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.syviria.gPlay.GameBillingHelper;
import com.syviria.sos.FbDataBak;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    public static String REVENUE_CALLBACK_NAME = "onPostRevenueCallbackResult";
    /** the running activity, for the static methods the game's script calls */
    static AppActivity app = null;
    private GameBillingHelper gameBillingHelper;
    private FbDataBak fbDataBak;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        gameBillingHelper = new GameBillingHelper(this);
        fbDataBak = new FbDataBak(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameBillingHelper.resume();
    }

    @Override
    protected void onDestroy() {
        // The helper is destroyed before super.onDestroy; AppActivityTest checks that this ends
        // the billing connection.
        gameBillingHelper.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission answer goes on to FbDataBak, which then answers the script's pending
        // read or write, as FbDataBakTest shows.
        fbDataBak.onRequestPermissionsResult_FbDataBak(requestCode, permissions, grantResults);
    }

    /** 收入上报: hands the revenue of a consumed order to the game's script */
    public void postRevenue(String orderId, float amount, String currencyCode) {
        // A HashMap does not keep insertion order, so the script sees amount, orderId,
        // currencyCode; amount 1.99 is written as a number, not a string.
        Map<String, Object> map = new HashMap<>();
        map.put("orderId", orderId);
        map.put("amount", amount);
        map.put("currencyCode", currencyCode);
        Utils.onNativeCallScript(REVENUE_CALLBACK_NAME, Utils.map2json(map));
    }

    /** ---------- ---------- Google Play api, called by the game's script ---------- ----------*/
    public static void querySkuDetails(String json) {
        app.gameBillingHelper.querySkuDetails(json);
    }

    public static void purchaseSku(String skuId, String serviceOrderId) {
        app.gameBillingHelper.purchaseSku(skuId, serviceOrderId);
    }

    public static void checkCachePurchaseToken() {
        app.gameBillingHelper.checkCachePurchaseToken();
    }

    public static void verifyCachePurchaseToken(String jsonStr) {
        app.gameBillingHelper.verifyCachePurchaseToken(jsonStr);
    }
}
