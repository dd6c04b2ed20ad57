/*
 * Tracks the device location from the GPS and network providers and reports changes in fix state
 * through a LocationCallback. Two ProviderListener instances share the hasFix array and are found
 * by gpsIndex and networkIndex; a listener only hands out its stored location while its own flag
 * is set. setStarted(true) registers both listeners with the system LocationManager, and
 * setStarted(false) removes them and reports onLocationUnavailable. GPS takes priority, so a
 * network fix is announced only while GPS has none. The saved location-enabled preference is kept
 * apart from started: it is read at construction and written by setLocationEnabled.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;

public class CameraLocationManager {
    private final static String TAG = "CameraLocationManager";
    private LocationManager locationManager;
    private LocationCallback callback;
    /**
     * True between setStarted(true) and setStarted(false); while false, getLocation returns null
     * and listeners neither set fix flags nor call back.
     */
    private boolean started = false;
    /**
     * Only isLocationEnabled reads this, and starting or stopping updates does not depend on it.
     */
    private boolean locationEnabled = false;
    /**
     * These index both listeners and hasFix, so they must match the order of the listeners array
     * below: GPS at 0, network at 1.
     */
    private static int gpsIndex = 0;
    private static int networkIndex = 1;

    private ProviderListener[] listeners = {new ProviderListener(LocationManager.GPS_PROVIDER),
            new ProviderListener(LocationManager.NETWORK_PROVIDER)};
    /**
     * One flag per listener, set when its provider delivers a usable fix and cleared when that
     * provider is disabled or drops out of service.
     */
    private boolean[] hasFix = new boolean[listeners.length];

    public interface LocationCallback {
        void onGpsFix(boolean on);

        void onNetworkFix();

        void onLocationUnavailable();
    }

    /**
     * No updates are requested here; the listeners stay unregistered until setStarted(true).
     */
    public CameraLocationManager(LocationCallback callback) {
        this.callback = callback;
        locationManager = (LocationManager) BtCamApp.getInstance().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        readLocationPreference();
    }

    /**
     * The GPS listener is asked first, so its location wins over the network one whenever GPS has
     * a fix.
     */
    public Location getLocation() {
        Location location = null;
        if (!started)
            return location;

        for (ProviderListener l : listeners) {
            if ((location = l.getLocation()) != null)
                return location;
        }
        return location;
    }

    /**
     * 120000 ms; a fix newer than the stored one by more than this always replaces it.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Compares by time first, then accuracy. A fix 3 minutes newer wins and one 3 minutes older
     * loses, whatever their accuracy. Inside the window, a smaller accuracy wins, a newer fix that
     * is no less accurate wins, and a newer fix worse by at most 200 wins only if it comes from
     * the same provider.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null)
            return true;

        // The stored location starts as an empty Location with time 0, so the first real fix is
        // far more than two minutes newer and always replaces it.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer)
            return true;
        else if (isSignificantlyOlder)
            return false;

        // Accuracy is a radius in metres, so larger is worse. The cast truncates the difference:
        // 10.7 minus 10.2 gives 0, which counts as equally accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate =  accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(),  currentBestLocation
                .getProvider());

        if (isMoreAccurate)
            return true;
        else if (isNewer && !isLessAccurate)
            return true;
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Two null providers count as the same.
     */
    private boolean isSameProvider(String p1, String p2) {
        return p1 == null ? p2 == null : p1.equals(p2);
    }

    private void readLocationPreference() {
        locationEnabled = BtCamApp.getPreferences().getBoolean("camera_location_enable", false);
    }

    /**
     * Receives updates for one provider and keeps the best fix so far in lastLocation, which is
     * overwritten in place with set rather than replaced.
     */
    private class ProviderListener implements LocationListener {
        private String provider;
        private Location lastLocation;

        ProviderListener(String provider) {
            this.provider = provider;
            lastLocation = new Location(this.provider);
        }

        Location getLocation() {
            Location location = null;
            // The stored location is exposed only while hasFix marks this provider, so an old fix
            // is hidden after the provider is disabled or goes out of service.
            if (provider != null) {
                if (LocationManager.GPS_PROVIDER.equals(provider)) {
                    location = hasFix[gpsIndex] ? lastLocation : null;
                } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    location = hasFix[networkIndex] ? lastLocation : null;
                }
            }

            return location;
        }

        @Override
        public void onLocationChanged(Location location) {
            // A fix at exactly latitude 0 and longitude 0 is dropped entirely: it sets no flag and
            // does not update the stored location.
            if (location.getLatitude() == 0 && location.getLongitude() == 0)
                return;

            // Flags and callbacks change only while started and a callback is set, but the stored
            // location below is refreshed either way. A network fix is flagged and announced only
            // while GPS has no fix.
            if (callback != null && started) {
                if (LocationManager.GPS_PROVIDER.equals(provider)) {
                    hasFix[gpsIndex] = true;
                    callback.onGpsFix(true);
                } else if (!hasFix[gpsIndex] && LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    hasFix[networkIndex] = true;
                    callback.onNetworkFix();
                }
            }

            if (isBetterLocation(location, lastLocation))
                lastLocation.set(location);

        }

        /**
         * The provider parameter hides the field, so the flag cleared is the one for the provider
         * the system names. The callback is not told.
         */
        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                hasFix[gpsIndex] = false;
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                hasFix[networkIndex] = false;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // When a provider drops out, the callback hears what is left. Losing GPS reports the
            // network fix if there is one, otherwise no GPS. Losing network reports GPS as on or
            // off by its own flag. The lost provider's flag is cleared afterwards.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    if (callback != null && started) {
                        if (LocationManager.GPS_PROVIDER.equals(provider)) {
                            if(hasFix[networkIndex])
                                callback.onNetworkFix();
                            else
                                callback.onGpsFix(false);
                            hasFix[gpsIndex] = false;
                        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                            if(hasFix[gpsIndex])
                                callback.onGpsFix(true);
                            else
                                callback.onGpsFix(false);
                            hasFix[networkIndex] = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Asks for updates every 1000 ms with no minimum distance, network first and then GPS. Each
     * request has its own try, so a denied permission or absent provider for one does not stop the
     * other.
     */
    private void startUpdates() {
        if(locationManager == null)
            return;

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,
                    listeners[networkIndex]);
        } catch (SecurityException e) {
            Log.e(TAG, "startReceivingLocationUpdates(): "
                    + "Failed to request location update, ignore: ", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "startReceivingLocationUpdates(): "
                    + "Provider does not exist: ", e);
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                    listeners[gpsIndex]);
            // Reports the current state at once: GPS if it has a fix, else network, else no fix.
            // This is skipped if the GPS request throws.
            if (callback != null) {
                if (hasFix[gpsIndex]) {
                    callback.onGpsFix(true);
                } else if(hasFix[networkIndex]) {
                    callback.onNetworkFix();
                } else {
                    callback.onGpsFix(false);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "startReceivingLocationUpdates(): "
                    + "Failed to request location update, ignore: ", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "startReceivingLocationUpdates(): "
                    + "Provider does not exist: ", e);
        }
    }

    /**
     * A listener is removed only when coarse location permission is granted, and any failure is
     * logged and skipped. The callback is then told location is unavailable, even if nothing was
     * removed.
     */
    private void stopUpdates() {
        if (locationManager != null) {
            for (ProviderListener l : listeners) {
                try {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(BtCamApp.getInstance().getApplicationContext(),
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED) {
                        locationManager.removeUpdates(l);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "stopReceivingLocationUpdates(): "
                            + "Failed to remove location listeners, ignore: ", e);
                }
            }
        }
        if (callback != null)
            callback.onLocationUnavailable();
    }

    /**
     * Acts only on a real change, so repeated calls with the same value neither register listeners
     * again nor repeat onLocationUnavailable.
     */
    public void setStarted(boolean enable) {
        if (started != enable) {
            // Set before startUpdates, so listener callbacks that arrive during registration
            // already pass the started check.
            started = enable;
            if (started) {
                startUpdates();
            } else {
                stopUpdates();
            }
        }
    }

    /**
     * Saves the value with apply, which writes in the background; it does not start or stop
     * updates.
     */
    public void setLocationEnabled(boolean enable) {
        locationEnabled = enable;
        BtCamApp.getPreferences().edit().putBoolean("camera_location_enable", enable)
                .apply();
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public boolean isGpsEnabled() {
        // True when GPS is switched on in system settings, whether or not a fix exists.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Afterwards, listeners still store locations, but new fixes no longer set hasFix, because
     * that step also sits inside the callback check.
     */
    public void removeCallback() {
        callback = null;
    }
}
