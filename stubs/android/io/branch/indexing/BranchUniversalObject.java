// Stand-in for Branch's BranchUniversalObject: the link to shared content is built locally from
// its identifier and metadata (Branch's link service can't be reached).
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.util.Map;

public class BranchUniversalObject {
    private String canonicalIdentifier;
    private String title;
    private String imageUrl;
    private final ContentMetadata metadata = new ContentMetadata();

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    /** Each call adds its pairs to the ones already set. */
    public BranchUniversalObject setContentMetadata(ContentMetadata metadata) {
        this.metadata.getCustomMetadata().putAll(metadata.getCustomMetadata());
        return this;
    }

    public String getShortUrl(Context context, LinkProperties properties) {
        Uri.Builder link = new Uri.Builder().scheme("https").authority("qfer.app.link").appendPath(canonicalIdentifier);
        for (Map.Entry<String, String> e : metadata.getCustomMetadata().entrySet()) link.appendQueryParameter(e.getKey(), e.getValue());
        if (title != null) link.appendQueryParameter("$og_title", title);
        if (imageUrl != null) link.appendQueryParameter("$og_image_url", imageUrl);
        return link.build().toString();
    }
}
