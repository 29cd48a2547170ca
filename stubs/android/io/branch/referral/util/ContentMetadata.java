// Stand-in for Branch's ContentMetadata: custom key/value pairs carried by a link.
package io.branch.referral.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentMetadata {
    final Map<String, String> custom = new LinkedHashMap<>();

    public ContentMetadata addCustomMetadata(String key, String value) {
        custom.put(key, value);
        return this;
    }

    public Map<String, String> getCustomMetadata() {
        return custom;
    }
}
