/*
 * Loads a JSON list of image URLs into Picasso's cache and reports through its Callback:
 * onInitialize with the URL count, onImageDownloaded for each success, and onCompletion once every
 * fetch has answered.
 */
package com.lanravo.util;

import android.content.Context;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class ImagePrefetcher {
    private static final String TAG = "ImagePrefetcher";

    public interface Callback {
        void onInitialize(int totalImages);
        void onImageDownloaded();
        void onCompletion();
        void onError(Exception e);
    }

    @Inject
    public ImagePrefetcher() {
    }

    /**
     * Fetches each image URL of the JSON array into Picasso's cache. A failed image still counts as
     * finished; onError is only for a list that is not a JSON array.
     */
    public void prefetchImages(String json, Context context, Callback callback) {
        List<String> urls = new ArrayList<>();
        try {
            // String.valueOf turns null into "null", which is not an array, so a null list ends in
            // onError.
            JSONArray array = new JSONArray(String.valueOf(json));
            for (int i = 0; i < array.length(); i++) {
                // Picasso ignores an empty path without answering, so it would never finish
                if (!array.optString(i).isEmpty()) urls.add(array.optString(i));
            }
        } catch (JSONException e) {
            callback.onError(e);
            return;
        }
        callback.onInitialize(urls.size());
        // With no URLs no fetch would ever call back, so completion is reported here.
        if (urls.isEmpty()) {
            callback.onCompletion();
            return;
        }
        // Counts the fetches still unanswered; the one that brings it to zero calls onCompletion.
        // With three URLs and one failure, onImageDownloaded runs twice and onCompletion once.
        AtomicInteger remaining = new AtomicInteger(urls.size());
        for (String url : urls) {
            Picasso.get().load(url).fetch(new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    callback.onImageDownloaded();
                    finished();
                }

                @Override
                public void onError(Exception e) {
                    // A failure is logged and is not passed to onError.
                    ContraUtils.log(TAG, "w", "Image prefetch failed: " + url);
                    finished();
                }

                private void finished() {
                    if (remaining.decrementAndGet() == 0) callback.onCompletion();
                }
            });
        }
    }
}
