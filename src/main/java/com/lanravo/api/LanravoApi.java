/*
 * Retrofit declarations for settings, update config, ad units and match scores. Every method takes
 * a Callback and returns nothing, so each call is asynchronous. ApiClient creates the
 * implementation from its shared adapter.
 */
package com.lanravo.api;

import com.lanravo.model.AppLovinAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.SettingCell;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface LanravoApi {
    @GET("/v1/settings")
    void getSettings(Callback<SettingCell[]> callback);

    @GET("/v1/ota/config")
    void getOTAVersionConfig(Callback<OTAConfig> callback);

    @GET("/v1/ads/units")
    void getAdUnits(Callback<AppLovinAdUnits[]> callback);

    /**
     * The match id fills the path segment. Submit and abort both take a free-form body map and
     * answer with a map.
     */
    @POST("/v1/matches/{matchId}/scores")
    void submitScore(@Path("matchId") String matchId, @Body Map<String, Object> body,
                     Callback<HashMap<String, Object>> callback);

    @POST("/v1/matches/{matchId}/abort")
    void abortMatch(@Path("matchId") String matchId, @Body Map<String, Object> body,
                    Callback<HashMap<String, Object>> callback);

    /**
     * Same path as submitScore, read with GET.
     */
    @GET("/v1/matches/{matchId}/scores")
    void getMatchScores(@Path("matchId") String matchId, Callback<HashMap<String, Object>> callback);
}
