/*
 * Retrofit declarations for creating a user, calling the token endpoint and checking in.
 */
package com.lanravo.api;

import com.lanravo.model.User;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public interface UserApi {
    /** An empty JSON body for calls that need none. */
    class DummyRequest {
    }

    @POST("/v1/users")
    void createUser(@Body Map<String, String> body, Callback<User> callback);

    /** The token endpoint answers the user with a fresh access and refresh token. */
    @POST("/v1/oauth/token")
    void logIn(@Body Map<String, String> body, Callback<User> callback);

    /**
     * Blocking form of the token call: it takes no Callback, returns the User and throws
     * RetrofitError on failure. ApiClient.refreshToken uses it with grant_type refresh_token.
     */
    @POST("/v1/oauth/token")
    User refreshToken(@Body Map<String, String> body);

    /**
     * userId fills the path, and the body is always the empty DummyRequest.
     */
    @POST("/v1/users/{userId}/checkin")
    void userCheckin(@Path("userId") String userId, @Body DummyRequest request, Callback<Response> callback);
}
