/*
 * Adapts Retrofit's two-argument callbacks to one-argument success and failure methods that
 * subclasses implement, optionally logging successes and showing errors as toasts along the way.
 */
package com.lanravo.api;

import android.content.Context;
import android.widget.Toast;

import com.lanravo.util.ContraUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * A Retrofit callback that hands on the result alone, and failures as the API's error type.
 */
public abstract class LanravoCallback<T> implements Callback<T> {
    private static final String TAG = "LANRAVO_CALLBACK";

    private final Context mContext;
    private final boolean mLogSuccess;
    private final boolean mShowErrors;

    /**
     * @param logSuccess log each successful answer's URL and status
     * @param showErrors toast the error message on failure (needs a context)
     */
    public LanravoCallback(Context context, boolean logSuccess, boolean showErrors) {
        mContext = context;
        mLogSuccess = logSuccess;
        mShowErrors = showErrors;
    }

    public abstract void success(T result);

    public abstract void failure(SkillzError error);

    @Override
    public void success(T result, Response response) {
        if (mLogSuccess) {
            ContraUtils.log(TAG, "d", response.getUrl() + " -> " + response.getStatus());
        }
        success(result);
    }

    @Override
    public void failure(RetrofitError error) {
        // Converted first, so the toast and the subclass see the same error and message.
        // ApiClient's own callbacks pass false and false, so they neither log nor show toasts.
        SkillzError lanravoError = SkillzError.from(error);
        // A null context skips the toast even when showErrors is true.
        if (mShowErrors && mContext != null) {
            Toast.makeText(mContext, lanravoError.getMessage(), Toast.LENGTH_SHORT).show();
        }
        failure(lanravoError);
    }
}
