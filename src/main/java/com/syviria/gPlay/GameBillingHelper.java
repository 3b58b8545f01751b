/*
 * Bridges a BillingManager to the game's script layer: script calls are forwarded to the manager,
 * which reports back through the BillingUpdatesListener callbacks, each turning its result into a
 * CallJsUtils.onNativeCallScript message. purchaseSku stores the server order id in a field that
 * onPurchasesSuccess reads when it asks the manager to consume each purchase. Cached purchases
 * take a round trip: their tokens go to script with empty order ids, come back filled in through
 * verifyCachePurchaseToken, and are consumed with the cache flag set. A successful consume also
 * reports revenue using the price from the manager's last SKU query.
 */
package com.syviria.gPlay;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syviria.beans.IAPTokenInfo;
import com.syviria.beans.IAPTokenListInfo;
import com.syviria.beans.IAProductInfo;
import com.syviria.beans.IAProductListInfo;
import com.syviria.beans.NativeMethodErrorCode;
import com.syviria.myTools.CallJsUtils;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameBillingHelper implements  BillingUpdatesListener{

    /**
     * Log tag shared by every message this class writes.
     */
    final String TAG = "GameBillingHelper+js";
    private final AppActivity activity;
    private BillingManager billingManager = null;
    /**
     * Server order id for the purchase in progress. purchaseSku sets it and onPurchasesSuccess
     * reads it. Nothing here clears it, so it keeps its value until the next purchaseSku call
     * replaces it.
     */
    private String serviceOrderId = null;


    public GameBillingHelper(AppActivity activity){
        Log.i(this.TAG, "GameBillingHelper: 初始化");
        this.activity = activity;
        // The field is still null here because its initializer has just run, so every construction
        // builds a new manager and registers this helper as its listener.
        if(this.billingManager == null){
            this.billingManager = new BillingManager(activity,this);
        }
    }

    public void resume(){

    }

    /** 销毁 */
    public void destroy() {
        if (this.billingManager != null) {
            this.billingManager.destroy();
        }
    }

    /**
     * 获取缓存订单的taken
     */
    public void checkCachePurchaseToken(){
        // Only delegates to the manager; this method sends nothing to script itself.
        this.billingManager.queryCachePurchases();
    }


    /**
     * 用json描述需要拉取的商品列表 然后调用此方法
     * @param json
     *  {"skuList":["sku1","sku2"]}
     *
     */
    public void querySkuDetails(String json) {
        // When the manager's last response code is BILLING_UNAVAILABLE, script gets the same 2/3
        // code pair that onQuerySkuDetailsFinished sends on failure, and no query is started.
        if(this.billingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE){
            String s = NativeMethodErrorCode.int2String(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
            CallJsUtils.onNativeCallScript(this.activity,
                    2,
                    3,
                    s
            );
            return;
        }
        Log.i(TAG, "querySkuDetailsJSON字符串" + json);
        // The input must be an object holding a skuList array, e.g. {"skuList":["a","b"]} yields
        // the list [a, b]. Any parse error is only logged, so script gets no reply in that case.
        try {
            JSONObject skuJson = new JSONObject(json);
            JSONArray skulist = skuJson.getJSONArray("skuList");
            List<String> newSkulist = new ArrayList<>();
            for (int i = 0; i < skulist.length(); i++) {
                String sku = skulist.getString(i);
                newSkulist.add(sku);
                Log.i(TAG, "querySkuDetails: 请求商品" + sku);
            }
            this.billingManager.querySkuDetailsAsync(newSkulist);
        } catch (JSONException exception) {
            Log.e(TAG, "querySkuDetails: json解析出错了", exception);
        }
    }

    /**
     * 购买指定商品
     *
     * @param serviceOrderId    服务器下单返回的订单号
     */
    public void purchaseSku(String skuId, String serviceOrderId) {
        Log.i(TAG, "请求购买商品skuId: " + skuId +"serviceOrderId:"+serviceOrderId);
        // The id is stored before the purchase flow starts because onPurchasesSuccess needs it
        // afterwards to consume the purchase. A second call made before that callback replaces the
        // first id.
        this.serviceOrderId = serviceOrderId;
        this.billingManager.handlePurchase(skuId);
    }

    /**
     * 消耗型商品购买处理完成回调
     * @param sku
     * @param purchaseToken
     * @param code
     * @param isCache
     * @param serviceOrderId 缓存订单需要给服务器确认一下
     */
    @Override
    public void onConsumeFinished(String sku, String purchaseToken, int code,boolean isCache, String serviceOrderId) {

        // Cached and normal consumes use different first codes (5 and 3) and different failure
        // codes (6 and 5). Both send the same IAPTokenInfo JSON on success, or the bare response
        // code on failure.
        if (isCache) {
            if (code == BillingClient.BillingResponseCode.OK) {
                String packageName = activity.getPackageName();
                IAPTokenInfo iapTokenInfo = new IAPTokenInfo(packageName,sku,purchaseToken,serviceOrderId);
                String iapTokenInfoStr = iapTokenInfo.object2Jsonstr();
                Log.i(TAG, "消耗型商品购买确认事件 缓存订单:确认消耗成功 丢给js:" + iapTokenInfoStr);
                CallJsUtils.onNativeCallScript(
                        this.activity,
                        5,
                        0,
                        iapTokenInfoStr
                );
            } else {
                // Failure sends the raw numeric code as text, e.g. 6 becomes "6". The other error
                // paths map their codes through NativeMethodErrorCode.int2String instead.
                String st = Integer.toString(code);
                Log.i(TAG, "消耗型商品购买确认事件 缓存订单:确认消耗出错 丢给js:" + st);
                CallJsUtils.onNativeCallScript(
                        this.activity,
                        5,
                        6,
                        st);
            }
        } else {
            if (code == BillingClient.BillingResponseCode.OK) {
                String packageName = activity.getPackageName();
                IAPTokenInfo iapTokenInfo = new IAPTokenInfo(packageName,sku,purchaseToken,serviceOrderId);
                String iapTokenInfoStr = iapTokenInfo.object2Jsonstr();
                Log.i(TAG, "消耗型商品购买确认事件 普通订单:确认消耗成功 丢给js:" + iapTokenInfoStr);
                CallJsUtils.onNativeCallScript(
                        this.activity,
                        3,
                        0,
                        iapTokenInfoStr);
            } else {
                String st = Integer.toString(code);
                Log.i(TAG, "消耗型商品购买确认事件 普通订单:确认消耗出错 丢给js:" + st);
                CallJsUtils.onNativeCallScript(
                        this.activity,
                        3,
                        5,
                        st);
            }
        }

        // 收入上报
        if(code == BillingClient.BillingResponseCode.OK){
            //成功,那么上报一次收入
            List<SkuDetails> skuDetailsList = this.billingManager.getQuerySkuDetails();
            // Revenue needs the SKU's price, which is taken from the manager's list from the last
            // query. If that list is non-empty but lacks this SKU, nothing is reported and nothing
            // is logged.
            if(skuDetailsList.size() > 0){
                for(SkuDetails skuDetails: skuDetailsList){
                    if(skuDetails.getSku().equals(sku)) {
                        Log.i(TAG, "查询到消耗成功的商品详细信息:" + skuDetails);

                        // 计算价格和币种
                        // getPriceAmountMicros() 返回以微为单位的价格, getPriceCurrencyCode() 返回币种代码
                        long priceAmountMicros = skuDetails.getPriceAmountMicros();
                        // Dividing the micros by one million gives the amount, e.g. 4990000
                        // becomes 4.99. Because the result is a float, large amounts may be
                        // rounded slightly.
                        float amountNumber = priceAmountMicros / 1000000f;
                        // The order id passed is the one this consume reported, so for cached
                        // purchases it is the id that script supplied through
                        // verifyCachePurchaseToken.
                        this.activity.postRevenue(serviceOrderId,amountNumber, skuDetails.getPriceCurrencyCode()); //订单id 金额 币种代码
                        break;
                    }
                }
            }else{
                Log.e(TAG, "没有查询到商品列表");
            }
        }
    }

    @Override
    public void onPurchasesSuccess(List<Purchase> purchases) {
        // An empty list sends nothing to script and consumes nothing.
        if (purchases.size() <= 0) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Only the first SKU of each purchase is used as its product id.
            String skuID = purchase.getSkus().get(0);
            String token = purchase.getPurchaseToken();
            // Without a stored order id the method returns at the first purchase, so nothing in
            // this batch is consumed or reported to script.
            if(this.serviceOrderId != null){
                this.billingManager.purConsumeAsync(skuID, token,this.serviceOrderId,false);
            }else{
                Log.e(TAG, "购买商品成功事件: 没有订单号 skuID:" + skuID);
                return;
            }
        }
    }

    @Override
    public void onPurchasesCancel() {
        Log.i(TAG, "商品交易用户取消了");
        // Cancellation uses purchase code 3 with code 4, passing USER_CANCELED through int2String.
        String s = NativeMethodErrorCode.int2String(BillingClient.BillingResponseCode.USER_CANCELED);
        CallJsUtils.onNativeCallScript(
                this.activity,
                3,
                4,
                s);
    }

    @Override
    public void onPurchasesError(int errCode) {
        Log.e(TAG, "商品交易出错了");
        // Uses the same 3/5 pair as a failed normal consume in onConsumeFinished, but with the
        // code mapped by int2String rather than sent as raw digits.
        String s = NativeMethodErrorCode.int2String(errCode);
        CallJsUtils.onNativeCallScript(
                this.activity,
                3,
                5,
                s);
    }

    @Override
    public void onQuerySkuDetailsFinished(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

        // 空指针情况
        if (skuDetailsList == null || billingResult == null) {
            // A null list or a null result is sent as the literal "500" rather than a mapped
            // response code.
            Log.e(TAG, "查询商品失败 返回数据为null ");
            CallJsUtils.onNativeCallScript(
                    this.activity,
                    2,
                    3,
                    "500");
            return;
        }

        // Each SkuDetails becomes an IAProductInfo with its id, description, title, original price
        // and current price, and the whole list goes to script as one JSON string. An OK result
        // with an empty list still sends 2/0.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            IAProductListInfo iaProductListInfo = new IAProductListInfo();
            for (SkuDetails skuDetails : skuDetailsList) {
                String productId = skuDetails.getSku();

                String desc = skuDetails.getDescription();

                String title = skuDetails.getTitle();

                String regularPrice = skuDetails.getOriginalPrice();

                String price = skuDetails.getPrice();

                iaProductListInfo.add(new IAProductInfo(productId, desc, title, regularPrice, price));
            }
            String jsonStr = iaProductListInfo.object2Jsonstr();

            Log.i(TAG, " 通知js 查询商品信息成功:" + jsonStr);

            CallJsUtils.onNativeCallScript(
                    this.activity,
                    2,
                    0,
                    jsonStr);
        }else{
            Log.e(TAG, "查询商品失败: "+billingResult.getResponseCode());
            String s = NativeMethodErrorCode.int2String(billingResult.getResponseCode());

            CallJsUtils.onNativeCallScript(
                    this.activity,
                    2,
                    3,
                    s);
        }



    }

    @Override
    public void onCacheVerifyPurchaseToken(List<Purchase> purchases) {

        // An empty list sends nothing to script.
        if (purchases.size() <= 0) {
            return;
        }

        IAPTokenListInfo iapTokenListInfo = new IAPTokenListInfo();

        for(Purchase purchase: purchases){
            String skuID = purchase.getSkus().get(0);
            String token = purchase.getPurchaseToken();
            String packageName = purchase.getPackageName();
            Log.i(TAG, "处理缓存的未确认的订单,productId:"+skuID+",taken:"+token);
            // The order id is left empty here; it is the field that script's reply to
            // verifyCachePurchaseToken must supply.
            iapTokenListInfo.add(new IAPTokenInfo(packageName,skuID ,token ,""));
        }

        String iapTokenListInfoStr = iapTokenListInfo.object2Jsonstr();
        Log.i(TAG, "发送未处理的订单给js端,请求服务器补全订单号 "+iapTokenListInfoStr);
        // 给js补全订单
        CallJsUtils.onNativeCallScript(
                this.activity,
                4,
                0,
                iapTokenListInfoStr
        );
    }

    // js拿到缓存数据,从服务器拉了补了订单号过来,调用这个方法通知Android端
    public void verifyCachePurchaseToken(String jsonStr) {
        Log.i(TAG, "从js拿到的缓存订单jsonStr:" + jsonStr);

        try {
            // Expects an object whose tokenInfoList holds entries with productId, packageName,
            // purchaseToken and serviceOrderId. A missing key throws JSONException, which ends the
            // loop: entries before the bad one have already been passed to purConsumeAsync, and
            // the entries after it are skipped.
            JSONObject tokenInfoListJson = new JSONObject(jsonStr);
            JSONArray tokenInfoListJsonArray = tokenInfoListJson.getJSONArray("tokenInfoList");
            List<IAPTokenInfo> iapTokenInfoList= new ArrayList<>();

            for (int i = 0; i < tokenInfoListJsonArray.length(); i++) {
                JSONObject tokenInfoJsonObj = tokenInfoListJsonArray.getJSONObject(i);
                String productId = tokenInfoJsonObj.getString("productId");
                String packageName = tokenInfoJsonObj.getString("packageName");
                String purchaseToken = tokenInfoJsonObj.getString("purchaseToken");
                String serviceOrderId = tokenInfoJsonObj.getString("serviceOrderId");

                // 判断包名
                if (!packageName.equals(this.activity.getPackageName())) {
                    Log.e(TAG, "从js拿到的缓存订单包名错误:" + packageName);
                    continue;
                }
                Log.i(TAG, "从js拿到的缓存订单:"+productId);
                //消耗缓存订单
                this.billingManager.purConsumeAsync(productId, purchaseToken,serviceOrderId,true);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "querySkuDetails: json解析出错了", exception);
        }
    }
}
