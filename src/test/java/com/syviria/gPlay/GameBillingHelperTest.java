/*
 * Drives the billing path end to end. The test calls AppActivity's static methods as the game's
 * script would, then plays the store by calling BillingManager's listener methods directly. Each
 * script the game would evaluate is read back from the log under the bridge's TAG, where
 * evalString writes it. The first number of a script is the request type (2 products, 3 purchase,
 * 4 cached tokens, 5 verified tokens) and the second is its outcome.
 */
package com.syviria.gPlay;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The game's script calls AppActivity; the test answers for the Play Store through BillingManager's listeners. */
@RunWith(RobolectricTestRunner.class)
public class GameBillingHelperTest {
    private static final String PACKAGE = "com.syviria.game";
    private static final String TOKEN_INFO =
            "{\"packageName\":\"com.syviria.game\",\"productId\":\"coins\",\"purchaseToken\":\"t1\",\"serviceOrderId\":\"o1\"}";
    private BillingManager store;

    @Before
    public void setUp() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The names must match the private fields of AppActivity and its helper exactly, because
        // field() looks only at each object's own class.
        store = (BillingManager) field(field(activity, "gameBillingHelper"), "billingManager");
        // Answering setup with OK replaces the BILLING_UNAVAILABLE that this environment gives,
        // which otherwise makes product queries fail, as AppActivityTest shows.
        store.onBillingSetupFinished(result(0));
    }

    @Test
    public void listsProducts() throws Exception {
        queryCoins();
        // The SKU's description becomes desc, and its price appears as both regularPrice and
        // price.
        assertEquals("onGPlayCallbackResult(2,0,'{\"productInfoList\":[{\"productId\":\"coins\",\"desc\":\"A bag\","
                + "\"title\":\"Coins\",\"regularPrice\":\"€1.99\",\"price\":\"€1.99\"}]}')", script(1));
    }

    @Test
    public void failedQueriesAnswerCode3() {
        AppActivity.querySkuDetails("{\"skuList\":[\"coins\"]}");
        // A failed query answers code 3 with the response code's name, 6 being ERROR; with a null
        // list the data is '500' instead.
        store.onSkuDetailsResponse(result(6), Collections.emptyList());
        assertEquals("onGPlayCallbackResult(2,3,'ERROR')", script(1));
        store.onSkuDetailsResponse(result(6), null);
        assertEquals("onGPlayCallbackResult(2,3,'500')", script(1));
    }

    @Test
    public void buyConsumesAndAnswersTheTokenInfo() throws Exception {
        queryCoins();
        buyCoins();
        store.onConsumeResponse(result(0), "t1");
        // A purchase's answer carries the token info with the order id o1 given to purchaseSku,
        // and it is the second-last script.
        assertEquals("onGPlayCallbackResult(3,0,'" + TOKEN_INFO + "')", script(2));
    }

    @Test
    public void revenueOfAConsumedQueriedProductReachesTheScript() throws Exception {
        queryCoins();
        AppActivity.verifyCachePurchaseToken("{\"tokenInfoList\":[" + TOKEN_INFO + "]}");
        store.onConsumeResponse(result(0), "t1");
        // price_amount_micros 1990000 divided by a million gives amount 1.99, and the currency
        // comes from price_currency_code.
        assertEquals("onPostRevenueCallbackResult('{\"amount\":1.99,\"orderId\":\"o1\",\"currencyCode\":\"EUR\"}')",
                script(1));
    }

    @Test
    public void cancelAndErrorsReachTheScript() throws Exception {
        AppActivity.purchaseSku("coins", "o1");
        assertEquals("onGPlayCallbackResult(3,5,'ITEM_UNAVAILABLE')", script(1)); // not queried
        queryCoins();
        // Code 1, USER_CANCELED, is answered with code 4; code 6, ERROR, gets code 5.
        store.onPurchasesUpdated(result(1), null);
        assertEquals("onGPlayCallbackResult(3,4,'USER_CANCELED')", script(1));
        store.onPurchasesUpdated(result(6), null);
        assertEquals("onGPlayCallbackResult(3,5,'ERROR')", script(1));
        buyCoins();
        store.onConsumeResponse(result(8), "t1");
        // A failed consume of a bought token answers code 5 with the bare number '8' rather than a
        // name.
        assertEquals("onGPlayCallbackResult(3,5,'8')", script(1));
    }

    @Test
    public void unfinishedOrdersReachTheScript() throws Exception {
        AppActivity.checkCachePurchaseToken();
        store.onQueryPurchasesResponse(result(0), Collections.singletonList(purchase("coins", "t1")));
        // A token the store still holds comes with an empty serviceOrderId, because the store's
        // purchase carries none.
        assertEquals("onGPlayCallbackResult(4,0,'{\"tokenInfoList\":[{\"packageName\":\"com.syviria.game\","
                + "\"productId\":\"coins\",\"purchaseToken\":\"t1\",\"serviceOrderId\":\"\"}]}')", script(1));
    }

    @Test
    public void settlesOrdersOfThisPackageOnly() {
        AppActivity.verifyCachePurchaseToken("{\"tokenInfoList\":[" + TOKEN_INFO + ","
                + TOKEN_INFO.replace(PACKAGE, "other.game").replace("t1", "t2") + "]}");
        int before = scripts().size();
        store.onConsumeResponse(result(0), "t2");
        // Answering the consume of t2, which belongs to another package, reaches no script.
        assertEquals(before, scripts().size());
        store.onConsumeResponse(result(6), "t1");
        // The failed consume of t1 answers type 5 with code 6; because BillingManager keeps the
        // pending entry after a failure, the OK that follows still reaches the script.
        assertEquals("onGPlayCallbackResult(5,6,'6')", script(1));
        store.onConsumeResponse(result(0), "t1");
        // last: no revenue, as no product was queried
        assertEquals("onGPlayCallbackResult(5,0,'" + TOKEN_INFO + "')", script(1));
    }

    private void queryCoins() throws Exception {
        AppActivity.querySkuDetails("{\"skuList\":[\"coins\"]}");
        store.onSkuDetailsResponse(result(0), Collections.singletonList(new SkuDetails(
                "{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\",\"description\":\"A bag\","
                        + "\"price\":\"€1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}")));
    }

    private void buyCoins() throws Exception {
        AppActivity.purchaseSku("coins", "o1");
        // Answers the purchase with one token, t1, whose consume answer each caller then gives.
        store.onPurchasesUpdated(result(0), Collections.singletonList(purchase("coins", "t1")));
    }

    private static Purchase purchase(String sku, String token) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"packageName\":\"" + PACKAGE + "\"}", "");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static List<ShadowLog.LogItem> scripts() {
        return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG);
    }

    /** the script the game received n-th last */
    private static String script(int n) {
        List<ShadowLog.LogItem> scripts = scripts();
        // n = 1 is the last script and n = 2 the one before; an n larger than the count throws.
        return scripts.get(scripts.size() - n).msg;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
