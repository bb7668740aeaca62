package com.pelsavio.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Google Play in-app purchases. One billing client serves the process. A purchase is turned into a
 * license by the license server (LicenseManager.createLicense with the purchase's original JSON and
 * order id); until that succeeds its product is kept as incomplete ("iap_completed_<id>" = false
 * in SharedFileControl) and the check at start-up tries again. Results and errors go to the
 * Handler registered with ResponseHandler as the MSG_* codes.
 */
public class BillingAgent {
    private static final String LOG_TAG = "BillingAgent";

    /** The client is connected; the screen may fetch its products. */
    public static final int MSG_BILLING_READY = 10000;
    /** Billing is not available on this device or account. */
    public static final int MSG_BILLING_UNSUPPORTED = 10111;
    /** The Play billing service is not connected. */
    public static final int MSG_NO_BILLING_SERVICE = 10222;
    /** The Play billing service could not be reached or refused the request. */
    public static final int MSG_SERVICE_UNREACHABLE = 10333;

    private static BillingClient sBillingClient;
    private static boolean sCheckIncompleteOnly;
    private static boolean sSupportCheckOnly;
    /** A purchase asked for before the client was connected; it starts once it is. */
    private static Runnable sPendingPurchase;
    private static int sGlobalBillingErrorCode = BillingClient.BillingResponseCode.OK;
    private static String sGlobalBillingErrorMsg = "";

    private static final PurchasesUpdatedListener PURCHASES_UPDATED = (billingResult, purchases) -> {
        int responseCode = billingResult.getResponseCode();
        Log.d(LOG_TAG, "onPurchasesUpdated " + responseCode);
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, false);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(LOG_TAG, "purchase cancelled by the user");
        } else {
            reportError(responseCode, billingResult.getDebugMessage());
        }
    };

    private static Context getContext() {
        return Global.get(AppKeys.KeyAppContext);
    }

    /**
     * Connects the billing client, then, by mode: checkIncompleteOnly looks for paid purchases
     * whose license was not created yet and creates it; supportCheckOnly reports MSG_BILLING_READY;
     * neither starts the purchase that performPurchase asked for.
     */
    public static synchronized void initIAP(boolean checkIncompleteOnly, boolean supportCheckOnly) {
        Log.d(LOG_TAG, "initIAP checkIncompleteOnly: " + checkIncompleteOnly + ", supportCheckOnly: " + supportCheckOnly);
        sCheckIncompleteOnly = checkIncompleteOnly;
        sSupportCheckOnly = supportCheckOnly;
        sPendingPurchase = null;
        if (sBillingClient == null) {
            sBillingClient = BillingClient.newBuilder(getContext())
                    .setListener(PURCHASES_UPDATED)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        if (sBillingClient.isReady()) {
            onBillingReady();
            return;
        }
        // A connection under way reports to the listener below with the modes set above.
        if (sBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) {
            return;
        }
        sBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(LOG_TAG, "onBillingSetupFinished " + billingResult.getResponseCode());
                synchronized (BillingAgent.class) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        onBillingReady();
                    } else {
                        sPendingPurchase = null;
                        reportError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                synchronized (BillingAgent.class) {
                    sPendingPurchase = null;
                    reportError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "billing service disconnected");
                }
            }
        });
    }

    private static void onBillingReady() {
        if (sCheckIncompleteOnly) {
            queryIncompletePurchases();
        } else if (sSupportCheckOnly) {
            ResponseHandler.sendMessage(MSG_BILLING_READY);
        } else if (sPendingPurchase != null) {
            Runnable purchase = sPendingPurchase;
            sPendingPurchase = null;
            purchase.run();
        }
    }

    /**
     * Asks the store for the given products: one-time products on JP builds, subscriptions
     * otherwise. Without a connected client the listener gets SERVICE_DISCONNECTED and no details.
     */
    public static synchronized void queryProductDetails(List<String> skuIds, boolean isJP, ProductDetailsResponseListener listener) {
        if (sBillingClient == null || !sBillingClient.isReady()) {
            listener.onProductDetailsResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("billing client not connected").build(), new ArrayList<>());
            return;
        }
        String productType = isJP ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String skuId : skuIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(skuId)
                    .setProductType(productType)
                    .build());
        }
        sBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    /**
     * Opens the store's purchase sheet for the product, with the first subscription offer for a
     * subscription. It starts as soon as the client is connected (initIAP(false, false) is called
     * first). isOOT and showCount only go to the log.
     */
    public static synchronized void performPurchase(Activity activity, ProductDetails productDetails, boolean isOOT, int showCount) {
        Log.d(LOG_TAG, "performPurchase " + productDetails.getProductId() + ", isOOT: " + isOOT + ", showCount: " + showCount);
        Runnable purchase = () -> {
            BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                params.setOfferToken(offers.get(0).getOfferToken());
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(params.build()))
                    .build();
            BillingResult result = sBillingClient.launchBillingFlow(activity, flowParams);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                reportError(result.getResponseCode(), result.getDebugMessage());
            }
        };
        if (sBillingClient != null && sBillingClient.isReady()) {
            purchase.run();
        } else {
            sPendingPurchase = purchase;
        }
    }

    /**
     * A paid purchase becomes a license; a pending one (paid later, e.g. in cash) waits for the
     * store to report it again as purchased.
     */
    private static void handlePurchase(Purchase purchase, boolean fromQuery) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(LOG_TAG, "purchase not paid yet: " + purchase.getProducts() + ", state " + purchase.getPurchaseState());
            return;
        }
        for (String sku : purchase.getProducts()) {
            SharedFileControl.setIapCompleted(sku, false);
        }
        if (fromQuery) {
            SharedFileControl.setIsIapQueryResult(true);
        }
        String jobId = LicenseManager.createLicense(getContext(), purchase.getOriginalJson(), purchase.getOrderId());
        Log.d(LOG_TAG, "createLicense for " + purchase.getProducts() + ", job " + jobId);
    }

    private static void queryIncompletePurchases() {
        final Set<String> incompleteSkus = getIncompleteSkus();
        String productType = GlobalConstraints.isJPBuild() ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
        sBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(LOG_TAG, "queryPurchases failed " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                return;
            }
            for (Purchase purchase : purchases) {
                if (!Collections.disjoint(purchase.getProducts(), incompleteSkus)) {
                    handlePurchase(purchase, true);
                }
            }
        });
    }

    /**
     * Product ids whose purchase has no license yet.
     */
    private static Set<String> getIncompleteSkus() {
        Set<String> skus = new HashSet<>();
        Map<String, ?> all = getContext().getSharedPreferences(SharedFileControl.SHARE_PREFERENCE, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (entry.getKey().startsWith(SharedFileControl.IAP_COMPLETED_PREFIX) && Boolean.FALSE.equals(entry.getValue())) {
                skus.add(entry.getKey().substring(SharedFileControl.IAP_COMPLETED_PREFIX.length()));
            }
        }
        return skus;
    }

    public static boolean isAllIapCompleted() {
        return getIncompleteSkus().isEmpty();
    }

    /**
     * The license server has the purchases: none is incomplete any more.
     */
    static void setAllIapCompleted() {
        for (String sku : getIncompleteSkus()) {
            SharedFileControl.setIapCompleted(sku, true);
        }
    }

    /**
     * Errors are kept for getGlobalBillingError*; the screen is told only outside the start-up
     * check, which runs unseen.
     */
    private static void reportError(int responseCode, String message) {
        Log.e(LOG_TAG, "billing error " + responseCode + ": " + message);
        sGlobalBillingErrorCode = responseCode;
        sGlobalBillingErrorMsg = message;
        if (sCheckIncompleteOnly) {
            return;
        }
        if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                || responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            ResponseHandler.sendMessage(MSG_BILLING_UNSUPPORTED);
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            ResponseHandler.sendMessage(MSG_NO_BILLING_SERVICE);
        } else {
            ResponseHandler.sendMessage(MSG_SERVICE_UNREACHABLE);
        }
    }

    public static int getGlobalBillingErrorCode() {
        return sGlobalBillingErrorCode;
    }

    public static String getGlobalBillingErrorMsg() {
        return sGlobalBillingErrorMsg;
    }
}
