// Stand-in for AppLovin MAX's MaxAd: the ad a listener hears about, with its creative id and its values
// (a clicked forwarding link reports "forwarding_clicked_url").
package com.applovin.mediation;

import java.util.HashMap;
import java.util.Map;

public class MaxAd {
    private final String mCreativeId;
    private final Map<String, String> mValues = new HashMap<>();

    public MaxAd(String creativeId, String forwardedClickUrl) {
        mCreativeId = creativeId;
        mValues.put("forwarding_clicked_url", forwardedClickUrl);
    }

    public String getCreativeId() {
        return mCreativeId;
    }

    public String getAdValue(String key) {
        return mValues.get(key);
    }
}
