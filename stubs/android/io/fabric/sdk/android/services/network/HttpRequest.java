// Stand-in for Fabric's HttpRequest (not served): only the Base64 encoder that RetrofitConfig
// calls, handing on to Android's encoder.
package io.fabric.sdk.android.services.network;

import java.nio.charset.StandardCharsets;

public class HttpRequest {
    public static class Base64 {
        public static String encode(String value) {
            return android.util.Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8),
                    android.util.Base64.NO_WRAP);
        }
    }
}
