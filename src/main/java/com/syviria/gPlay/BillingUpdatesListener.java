/*
 * Callbacks through which BillingManager passes on the store's answers, one per request kind, with
 * a failed purchase split into a cancel and an error carrying the response code.
 */
package com.syviria.gPlay;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/** what BillingManager reports of the store's answers */
public interface BillingUpdatesListener {

    /**
     * sku, isCache and serviceOrderId are the values given to purConsumeAsync, not the store's.
     */
    void onConsumeFinished(String sku, String purchaseToken, int code, boolean isCache, String serviceOrderId);

    void onPurchasesSuccess(List<Purchase> purchases);

    void onPurchasesCancel();

    void onPurchasesError(int errCode);

    void onQuerySkuDetailsFinished(BillingResult billingResult, List<SkuDetails> skuDetailsList);

    void onCacheVerifyPurchaseToken(List<Purchase> purchases);
}
