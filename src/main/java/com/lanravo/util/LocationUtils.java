/*
 * Supplies the device location as a "lat,lng" string, either at once from the newest last known
 * fix or, on request, from a fresh GPS fix raced against a five-second timer. Both paths first
 * check the fine location permission and give null when it is missing. In the forced path, a
 * one-shot flag shared by the location listener and the timer task makes sure the callback fires
 * exactly once.
 */
package com.lanravo.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationUtils {
    private static final String TAG = "LocationUtils";
    private static final long FORCE_UPDATE_TIMEOUT_MS = 5000;
    /**
     * One daemon timer shared by every instance runs all the timeouts, so a pending timeout never
     * keeps the process alive.
     */
    private static final Timer mTimer = new Timer("LanravoLocationTimeout", true);

    private final Context mContext;
    private final LocationManager mLocationManager;

    public interface LocationCallback {
        void onLocation(String location);
    }

    public LocationUtils(Context context) {
        // The application context is kept so that an instance never holds on to an Activity.
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location as a "lat,lng" header value, or null. */
    public String getLastLocation() {
        if (!hasPermission()) return null;
        Location best = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            // Keeps the fix with the largest time across the enabled providers; for example, gps
            // at time 1000 and network at 2000 gives the network fix.
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best == null ? null : format(best);
    }

    /**
     * Asks for a fresh location; the callback always gets an answer: the new value, or the last one
     * when none comes within the timeout.
     */
    public void getForceUpdatedLocation(LocationCallback callback) {
        // Without permission, or with GPS off, no update is requested, and the callback gets the
        // last location, possibly null, before this method returns.
        if (!hasPermission() || !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            callback.onLocation(getLastLocation());
            return;
        }
        AtomicBoolean answered = new AtomicBoolean();
        // This listener runs on the main looper, while the timer task runs on the timer's own
        // thread, so the callback can be called on either thread.
        LocationListener listener = location -> {
            if (answered.compareAndSet(false, true)) callback.onLocation(format(location));
        };
        mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper());
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The listener is removed even after a fix has arrived, which releases the request
                // in every case.
                mLocationManager.removeUpdates(listener);
                if (answered.compareAndSet(false, true)) {
                    ContraUtils.log(TAG, "w", "No fresh location came, using the last one");
                    callback.onLocation(getLastLocation());
                }
            }
        }, FORCE_UPDATE_TIMEOUT_MS);
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static String format(Location location) {
        // Uses Java's double formatting, so a latitude of 1 and a longitude of 1 give "1.0,1.0".
        return location.getLatitude() + "," + location.getLongitude();
    }
}
