/*
 * Turns a billing response code into the text the game's script gets, and each listed constant of
 * BillingResponseCode maps to its own name.
 */
package com.syviria.beans;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/** the texts of the billing library's response codes, as the game's script receives them */
public class NativeMethodErrorCode {

    /**
     * Stateless, and any int is accepted, including negative codes such as SERVICE_DISCONNECTED.
     */
    public static String int2String(int code) {
        switch (code) {
            case BillingResponseCode.SERVICE_TIMEOUT: return "SERVICE_TIMEOUT";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingResponseCode.OK: return "OK";
            case BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            case BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
            case BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case BillingResponseCode.ERROR: return "ERROR";
            case BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
            // A code the switch does not list, say 42, comes back as its decimal digits, "42", so
            // an unexpected code still reaches the script as text.
            default: return Integer.toString(code);
        }
    }
}
