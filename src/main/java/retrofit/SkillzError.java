/*
 * Wraps any RetrofitError as a SkillzError so that API failures reach their callbacks under a
 * single type.
 */
package retrofit;

import com.google.gson.Gson;

import retrofit.converter.GsonConverter;

/**
 * The API's error: a RetrofitError kept whole (kind, url, response, success type, cause). It lives
 * in this package to reach RetrofitError's package-private constructor. RetrofitError does not
 * expose its converter, so the Gson converter that the API's RestAdapter uses is set again.
 */
public class SkillzError extends RetrofitError {

    /**
     * Every field is copied from the given error except the converter, which is a new Gson-backed
     * one.
     */
    SkillzError(RetrofitError error) {
        super(error.getMessage(), error.getUrl(), error.getResponse(), new GsonConverter(new Gson()),
                error.getSuccessType(), error.getKind(), error.getCause());
    }

    public static SkillzError from(RetrofitError error) {
        // An error that is already a SkillzError is returned as it is, so wrapping it twice yields
        // the same object.
        return error instanceof SkillzError ? (SkillzError) error : new SkillzError(error);
    }
}
