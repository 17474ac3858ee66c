// Stand-in for Google Play billing: a purchase is handed to the current Store, which by default answers unpaid.
package com.android.vending.billing;

import android.app.Activity;

public class PlayBilling {

    public interface PurchaseListener {
        void onPurchaseResult(boolean paid, String purchaseData, String signature);
    }

    public interface Store {
        void purchase(Activity activity, String productId, String orderId, PurchaseListener listener);
    }

    private static Store store = new Store() {
        @Override
        public void purchase(Activity activity, String productId, String orderId, PurchaseListener listener) {
            listener.onPurchaseResult(false, null, null);
        }
    };

    public static void setStore(Store s) {
        store = s;
    }

    public static void purchase(Activity activity, String productId, String orderId, PurchaseListener listener) {
        store.purchase(activity, productId, orderId, listener);
    }
}
