// Stand-in for the Branch deep-link SDK (its served AAR needs Google's install-referrer library,
// which is not served, and its link service can't be reached): a session hands the listener the
// opening link's query parameters, as Branch hands over a link's data.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) instance = new Branch();
        return instance;
    }

    public static synchronized Branch getInstance() {
        return instance;
    }

    public boolean initSession(BranchReferralInitListener listener, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", data != null);
            if (data != null && data.isHierarchical())
                for (String name : data.getQueryParameterNames()) params.put(name, data.getQueryParameter(name));
        } catch (JSONException e) {
            listener.onInitFinished(new JSONObject(), new BranchError(e.getMessage()));
            return false;
        }
        listener.onInitFinished(params, null);
        return true;
    }
}
