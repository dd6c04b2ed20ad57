package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;

@RunWith(RobolectricTestRunner.class)
public class CameraLocationManagerTest {

    private static Location at(String provider, double lat) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(121.5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void gpsFixIsPreferredForTagging() {
        BtCamApp app = BtCamApp.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final List<String> fixes = new ArrayList<>();
        CameraLocationManager manager = new CameraLocationManager(new CameraLocationManager.LocationCallback() {
            @Override public void onGpsFix(boolean on) { fixes.add("gps " + on); }
            @Override public void onNetworkFix() { fixes.add("network"); }
            @Override public void onLocationUnavailable() { fixes.add("none"); }
        });
        manager.setStarted(true);
        assertNull(manager.getLocation());

        locations.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 25.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25.0, manager.getLocation().getLatitude(), 0);

        locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 24.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationManager.GPS_PROVIDER, manager.getLocation().getProvider());
        assertEquals(24.0, manager.getLocation().getLatitude(), 0);

        manager.setStarted(false);
        assertNull(manager.getLocation());
        assertEquals(Arrays.asList("gps false", "network", "gps true", "none"), fixes);
    }
}
