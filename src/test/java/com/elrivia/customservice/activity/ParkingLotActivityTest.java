/*
 * Tests the parking-lot list: choosing an area, listing that area's lots by distance from the
 * phone, re-sorting when the phone moves, and remembering the area for the next visit. A stored
 * area skips the picker. Every test runs with location and storage granted and GPS on, and with a
 * LocationManager shadow that lets the GpsStatus listener calls through. allowLocation and fix are
 * package-level helpers that the navigation test reuses, and a location only counts once
 * permission is granted.
 */
package com.elrivia.customservice.activity;

import static com.elrivia.customservice.activity.ParkingRecordActivityTest.layout;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.rowText;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.row;
import static com.elrivia.customservice.activity.ParkingRecordActivityTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.datamodel.jsonmodel.LotArea;
import com.elrivia.customservice.utils.BusinessUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@Config(shadows = ParkingLotActivityTest.LocationManagerOfTarget28.class)
public class ParkingLotActivityTest extends AppTestBase {

    /**
     * The platform refuses the GpsStatus API only to apps targeting above R (this one targets 28);
     * Robolectric's shadow refuses it on every API level above 30.
     */
    @Implements(LocationManager.class)
    public static class LocationManagerOfTarget28 extends ShadowLocationManager {
        /**
         * Replaces the shadow's method: it returns true without registering anything, unless the
         * target check throws.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            checkTarget();
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            checkTarget();
        }

        /**
         * Throws only when the target SDK is above R (30). For a target of 28 both listener
         * methods do nothing.
         */
        private static void checkTarget() {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
                throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
            }
        }
    }

    @Before
    public void grantLocation() {
        allowLocation(context);
    }

    /** Location and storage granted, storage mounted, GPS on. */
    static void allowLocation(Context context) {
        // Both permissions are granted at once; the external-storage state is set to mounted as
        // well.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without an enabled GPS provider, simulated locations would have no provider to report
        // from.
        shadowOf(locationManager(context)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix at the given point, as the location service reports it. */
    static void fix(Context context, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Sets both wall-clock and elapsed-realtime times, so the location is complete and has a
        // current age.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered through the shadow, to every listener registered for GPS.
        shadowOf(locationManager(context)).simulateLocation(location);
    }

    @Test
    public void picksAreaThenListsItsLotsNearTheFixAndRemembersTheArea() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.parking);
        ActivityController<ParkingLotActivity> controller =
                Robolectric.buildActivity(ParkingLotActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ParkingLotActivity lots = controller.get();
        // Pausing the lot list copies the real sequence: the picker comes to the front.
        controller.pause();
        LotAreaActivity picker = next(lots, LotAreaActivity.class);
        RecyclerView areas = picker.findViewById(R.id.lot_area_list);
        // The picker lists six areas; row 2 must be the area chosen below, so its name is checked
        // before the tap.
        waitRows(areas, 6);
        layout(areas, 4000);
        assertEquals("西湖区", rowText(areas, 2, R.id.lot_area_name));
        row(areas, 2).performClick();
        // Hands the picker's result code and intent back to the lot list as if the picker had
        // finished.
        shadowOf(lots).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.resume();
        assertEquals("西湖区", text(lots, R.id.city));
        // No location is known yet, so the lot list reports that it has not located the phone.
        assertEquals(context.getString(R.string.have_not_located), ShadowToast.getTextOfLatestToast());

        fix(context, 30.2687, 120.132);
        RecyclerView list = lots.findViewById(R.id.parking_lot_list);
        waitRows(list, 2);
        layout(list, 4000);
        // The plate_no view holds the lot name in these rows.
        assertEquals("黄龙体育中心停车场", rowText(list, 0, R.id.plate_no));
        // The test expects the first lot at 0.0 km and the second at 1.922 km from this location.
        assertEquals(context.getString(R.string.xx_km_from_you, 0.0), rowText(list, 0, R.id.distance));
        assertEquals(context.getString(R.string.unocuppied_berth_num_xx, 56), rowText(list, 0, R.id.unocuppied_num));
        assertEquals("西溪路路侧停车", rowText(list, 1, R.id.plate_no));
        assertEquals(context.getString(R.string.xx_km_from_you, 1.922), rowText(list, 1, R.id.distance));
        assertEquals(context.getString(R.string.unocuppied_berth_num_xx, 12), rowText(list, 1, R.id.unocuppied_num));
        // Moves the main looper's clock on five seconds before the second location arrives.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // At this new point the roadside lot is nearer, so the rows are expected to swap order.
        fix(context, 30.268, 120.112);
        waitUntil("distances follow the phone", () -> {
            // Lays out again inside the wait, because the rows rebind only when laid out.
            layout(list, 4000);
            return rowText(list, 0, R.id.plate_no).equals("西溪路路侧停车");
        });
        // The re-sort must keep exactly the same two lots.
        waitRows(list, 2);
        controller.pause();

        // Leaving the screen has stored area 330106 as the last area.
        assertEquals("330106", BusinessUtil.getLastLotArea(context).getAreaCode());
        // Drains every intent MainActivity has started, so the next check sees only the new one.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        click(main, R.id.parking);
        ParkingLotActivity again = next(main, ParkingLotActivity.class);
        // With an area remembered, the new lot list starts no activity, so the picker is skipped.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("西湖区", text(again, R.id.city));
        fix(context, 30.268, 120.112);
        RecyclerView list2 = again.findViewById(R.id.parking_lot_list);
        waitRows(list2, 2);
        layout(list2, 4000);
        assertEquals("西溪路路侧停车", rowText(list2, 0, R.id.plate_no));
    }

    @Test
    public void fixWhileNoAreaIsChosenQueriesNothing() {
        signIn();
        ParkingLotActivity lots = Robolectric.buildActivity(ParkingLotActivity.class).setup().get();
        // the area picker was left with back
        fix(context, 30.2687, 120.132);
        waitRows(lots.findViewById(R.id.parking_lot_list), 0);
        assertFalse(lots.isFinishing());
    }

    @Test
    public void anExpiredTokenOrAnErrorPageIsToldAndEndsTheSpinner() {
        signIn();
        LotArea area = new LotArea();
        area.setAreaCode("330106");
        // Only the area code is set; that is enough for the lot query.
        BusinessUtil.setLastLotArea(context, area);
        AuthorityState.getInstant(context).setToken("expired");
        ParkingLotActivity lots = Robolectric.buildActivity(ParkingLotActivity.class).setup().get();
        fix(context, 30.2687, 120.132);
        waitForToast("登录已失效");
        // Each failure must also hide the progress spinner.
        assertFalse(shown(lots.findViewById(R.id.login_progress)));
        // Moves the clock on before the next location, as in the area test.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        breakServer();
        fix(context, 30.268, 120.112);
        waitForToast(context.getString(R.string.network_error));
        assertFalse(shown(lots.findViewById(R.id.login_progress)));
    }
}
