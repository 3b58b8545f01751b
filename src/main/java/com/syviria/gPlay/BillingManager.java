/*
 * Wraps one BillingClient. The constructor opens the connection, and each store request is sent
 * asynchronously with this object as its listener, so the answer returns through the matching
 * on... method and is passed on to the BillingUpdatesListener. A product query must come before a
 * purchase, because handlePurchase looks the SKU up in the SkuDetails kept from the last query
 * answer that had a list. Consumes are matched to their answers by purchase token through
 * pendingConsumes, which also carries the order id and cache flag to the listener.
 */
package com.syviria.gPlay;

import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.cocos2dx.javascript.AppActivity;

/** talks to Google Play through the billing library and reports its answers to a BillingUpdatesListener */
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener,
        SkuDetailsResponseListener, PurchasesResponseListener, ConsumeResponseListener {

    final String TAG = "BillingManager";
    private final AppActivity activity;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;
    /**
     * Holds SERVICE_DISCONNECTED until onBillingSetupFinished stores the setup's answer; a later
     * disconnect does not change it.
     */
    private int billingClientResponseCode = BillingResponseCode.SERVICE_DISCONNECTED;
    private List<SkuDetails> querySkuDetails = new ArrayList<>();
    /** consumes waiting for the store's answer, by purchase token */
    private final Map<String, IntConsumer> pendingConsumes = new HashMap<>();

    public BillingManager(AppActivity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The setup's answer arrives later, in onBillingSetupFinished; until then
        // getBillingClientResponseCode reports SERVICE_DISCONNECTED.
        this.billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.i(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
        this.billingClientResponseCode = billingResult.getResponseCode();
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG, "onBillingServiceDisconnected");
    }

    public int getBillingClientResponseCode() {
        return this.billingClientResponseCode;
    }

    public void querySkuDetailsAsync(List<String> skuList) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        this.billingClient.querySkuDetailsAsync(params, this);
    }

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // A null list keeps the previous SKUs, so purchases stay possible after a failed re-query,
        // but the listener still gets the null.
        if (skuDetailsList != null) {
            this.querySkuDetails = skuDetailsList;
        }
        this.listener.onQuerySkuDetailsFinished(billingResult, skuDetailsList);
    }

    public List<SkuDetails> getQuerySkuDetails() {
        return this.querySkuDetails;
    }

    /** launches the billing flow of a queried SKU; the store answers in onPurchasesUpdated */
    public void handlePurchase(String skuId) {
        // The first SKU whose id equals skuId wins. A SKU that was never queried, or one dropped
        // by a later answer, goes to onPurchasesError with ITEM_UNAVAILABLE and the store is not
        // contacted.
        for (SkuDetails skuDetails : this.querySkuDetails) {
            if (skuDetails.getSku().equals(skuId)) {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                this.billingClient.launchBillingFlow(this.activity, params);
                return;
            }
        }
        Log.e(TAG, "handlePurchase: the SKU was not queried: " + skuId);
        this.listener.onPurchasesError(BillingResponseCode.ITEM_UNAVAILABLE);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // An OK answer without a list is not a success and falls through to onPurchasesError with
        // OK's code, 0.
        if (code == BillingResponseCode.OK && purchases != null) {
            this.listener.onPurchasesSuccess(purchases);
        } else if (code == BillingResponseCode.USER_CANCELED) {
            this.listener.onPurchasesCancel();
        } else {
            this.listener.onPurchasesError(code);
        }
    }

    /** the in-app purchases the store still holds */
    public void queryCachePurchases() {
        this.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
        // Only an OK answer reaches the listener; any other code is just logged, so the script
        // gets no answer for it.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            this.listener.onCacheVerifyPurchaseToken(purchases);
        } else {
            Log.e(TAG, "onQueryPurchasesResponse: " + billingResult.getResponseCode());
        }
    }

    public void purConsumeAsync(String sku, String purchaseToken, String serviceOrderId, boolean isCache) {
        // Registered before the consume is sent, so the answer finds it; a second consume of the
        // same token replaces the earlier entry. The lambda keeps the sku, order id and cache
        // flag, which the answer lacks.
        this.pendingConsumes.put(purchaseToken,
                code -> this.listener.onConsumeFinished(sku, purchaseToken, code, isCache, serviceOrderId));
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        this.billingClient.consumeAsync(params, this);
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        int code = billingResult.getResponseCode();
        // a consume that failed stays pending: the token is still the store's to consume
        IntConsumer pending = code == BillingResponseCode.OK
                ? this.pendingConsumes.remove(purchaseToken)
                : this.pendingConsumes.get(purchaseToken);
        // A token with no entry is ignored. After a failure the entry stays, so a retried
        // consume's OK still reaches the listener: in the tests, code 6 and then 0 for t1 both
        // reach the script.
        if (pending != null) {
            pending.accept(code);
        }
    }

    public void destroy() {
        Log.i(TAG, "destroy: ending the billing connection");
        this.billingClient.endConnection();
    }
}
