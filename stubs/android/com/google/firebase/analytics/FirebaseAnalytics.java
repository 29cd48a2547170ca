// Stand-in for Firebase Analytics (only androidx-era builds are served, which clash with support
// 28): the members the adapters call. Events are written to the log, not sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
    }

    public static class Event {
        public static final String ADD_TO_CART = "add_to_cart";
        public static final String SIGN_UP = "sign_up";
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String QUANTITY = "quantity";
        public static final String PRICE = "price";
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";
        public static final String SIGN_UP_METHOD = "sign_up_method";
    }
}
