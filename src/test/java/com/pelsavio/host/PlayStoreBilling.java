package com.pelsavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host part, not app code: the Play store's billing side, which this host lacks. The billing
 * library binds to the store's in-app billing service and calls it through the binder; this
 * answers the calls it makes: billing is supported, each product asked for has details (its id as
 * title, a plain price, and a free-trial offer on a subscription), no purchase is held, and the
 * purchase sheet answers not paid (cancelled). Only a test's own call (purchases) holds a
 * purchase. Nothing is ever paid here.
 */
public final class PlayStoreBilling extends Binder {
    private static final String STORE = "com.android.vending";
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    // Transaction codes of the in-app billing interface that the library calls.
    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_BUY_INTENT = 8;
    private static final int GET_PURCHASES = 11;
    private static final int GET_PRODUCT_DETAILS = 901;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;

    /** Purchase JSONs the store holds for this account; a test may put one here. */
    public static final List<String> purchases = new CopyOnWriteArrayList<>();

    /** Makes the store's billing service found by the package manager and bound to this binder. */
    public static void install(Application app) {
        ComponentName name = new ComponentName(STORE, "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage(STORE).setComponent(name), name, new PlayStoreBilling());
        purchases.clear();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != IS_BILLING_SUPPORTED && code != GET_BUY_INTENT && code != GET_PURCHASES && code != GET_PRODUCT_DETAILS) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // API version
        data.readString(); // package name
        String type = data.readString(); // the product type; the product id for a buy intent
        reply.writeNoException();
        if (code == IS_BILLING_SUPPORTED) {
            reply.writeInt(OK);
            return true;
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        try {
            if (code == GET_PRODUCT_DETAILS) {
                ArrayList<String> details = new ArrayList<>();
                for (String id : readBundle(data).getStringArrayList("ITEM_ID_LIST")) {
                    details.add(details(id, type));
                }
                answer.putStringArrayList("DETAILS_LIST", details);
            } else if (code == GET_PURCHASES) {
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                for (String purchase : purchases) {
                    items.add(new JSONObject(purchase).getString("productId"));
                    signatures.add("");
                }
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            } else {
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(AppHost.app(), 0,
                        new Intent().setClassName(STORE, PurchaseSheet.class.getName()), PendingIntent.FLAG_IMMUTABLE));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle readBundle(Parcel data) {
        data.readInt(); // the library always sends the bundle
        return Bundle.CREATOR.createFromParcel(data);
    }

    private static String details(String id, String type) throws JSONException {
        JSONObject price = new JSONObject().put("priceAmountMicros", 1200000000L)
                .put("priceCurrencyCode", "JPY").put("formattedPrice", "JPY 1,200");
        JSONObject product = new JSONObject().put("productId", id).put("type", type).put("title", id)
                .put("name", id).put("description", id).put("packageName", AppHost.app().getPackageName());
        if (!"subs".equals(type)) {
            return product.put("oneTimePurchaseOfferDetails", price).toString();
        }
        JSONObject trial = new JSONObject().put("billingPeriod", "P1W").put("priceAmountMicros", 0)
                .put("priceCurrencyCode", "JPY").put("formattedPrice", "Free").put("recurrenceMode", 2)
                .put("billingCycleCount", 1);
        JSONArray phases = new JSONArray().put(trial)
                .put(price.put("billingPeriod", "P1Y").put("recurrenceMode", 1));
        return product.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject()
                .put("basePlanId", "base").put("offerId", "free-trial").put("offerIdToken", "offer-" + id)
                .put("pricingPhases", phases).put("offerTags", new JSONArray()))).toString();
    }

    /** The store's purchase sheet: the user leaves it without paying. */
    public static class PurchaseSheet extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
            finish();
        }
    }
}
