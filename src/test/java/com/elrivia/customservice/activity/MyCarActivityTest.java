/*
 * Tests the member's car list. Bound cars show plate, bind date and park count; an account with no
 * bound cars sees the empty state, whose bind button opens BindCarActivity. The add button hides
 * once four cars are bound. The row and date helpers are public static so that other test classes
 * can reuse them. Load failures are checked too: a stopped server, an expired session and an error
 * page each end with a toast.
 */
package com.elrivia.customservice.activity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

public class MyCarActivityTest extends AppTestBase {

    /**
     * Counts the adapter's items, not views, so it does not depend on layout having run.
     */
    public static void waitForCars(MyCarActivity cars, int n) {
        RecyclerView list = cars.findViewById(R.id.car_list);
        waitUntil(n + " cars", () -> list.getAdapter().getItemCount() == n);
    }

    /**
     * Same layout as InvoiceActivityTest.row, but the list is looked up by the car_list id on the
     * given activity; a position that does not fit in 4000 px has no holder and throws.
     */
    public static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.car_list);
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The server dates the seeded cars by real time. */
    public static String bindDate(int daysAgo) {
        // The L suffix makes the product a long: 200 days × 86,400,000 ms is 17,280,000,000, which
        // would overflow an int. SimpleDateFormat formats in the default time zone, which the
        // app's display is expected to match.
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(Instant.now().toEpochMilli() - daysAgo * 86400000L));
    }

    @Test
    public void mineTabOpensBoundCarsWithDateAndParkCount() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.view_car_info)).setSelectedItemId(R.id.navigation_mine);
        // Runs the work posted by the tab switch, so the mine tab's car row exists before it is
        // clicked.
        ShadowLooper.idleMainLooper();
        click(main, R.id.layout_my_car);
        MyCarActivity cars = next(main, MyCarActivity.class);
        waitForCars(cars, 2);
        View first = row(cars, 0);
        assertEquals("浙A12345", rowText(first, R.id.plate_no));
        // The first car was bound 200 days ago and parked 7 times; the second was bound 120 days
        // ago and parked 4 times, as seeded.
        assertEquals(context.getString(R.string.banded_time_yyyy_mm_dd, bindDate(200)), rowText(first, R.id.banded_time));
        assertEquals(context.getString(R.string.parked_n_times, 7), rowText(first, R.id.parked_times));
        View second = row(cars, 1);
        assertEquals("浙A88888", rowText(second, R.id.plate_no));
        assertEquals(context.getString(R.string.banded_time_yyyy_mm_dd, bindDate(120)), rowText(second, R.id.banded_time));
        assertEquals(context.getString(R.string.parked_n_times, 4), rowText(second, R.id.parked_times));
        assertFalse(shown(cars.findViewById(R.id.group_no_banded_car)));
        assertFalse(shown(cars.findViewById(R.id.bind_now)));
        assertTrue(shown(cars.findViewById(R.id.add_now)));
    }

    /**
     * The second account's cars are all unbound, so the list is empty and the bind button replaces
     * the add button; clicking it must start BindCarActivity.
     */
    @Test
    public void memberWhoseCarsAreUnboundSeesEmptyStateWhoseBindNowOpensBindCar() {
        signIn("13900000000", "qwe12345");
        MyCarActivity cars = Robolectric.buildActivity(MyCarActivity.class).setup().get();
        waitUntil("empty state", () -> shown(cars.findViewById(R.id.group_no_banded_car)));
        assertTrue(shown(cars.findViewById(R.id.bind_now)));
        assertFalse(shown(cars.findViewById(R.id.add_now)));
        assertEquals(0, ((RecyclerView) cars.findViewById(R.id.car_list)).getAdapter().getItemCount());
        click(cars, R.id.bind_now);
        next(cars, BindCarActivity.class);
    }

    /**
     * Starts with two cars and binds two more. Each resume reloads the list, and the new car is
     * appended at position 2 + i. The add button stays shown with three cars (i = 0) and hides
     * with four (i = 1).
     */
    @Test
    public void addButtonHidesWhenTheFourthCarIsBound() {
        signIn();
        ActivityController<MyCarActivity> controller = Robolectric.buildActivity(MyCarActivity.class).setup();
        MyCarActivity cars = controller.get();
        waitForCars(cars, 2);
        String[] plates = {"沪B12345", "粤C67890"};
        for (int i = 0; i < plates.length; i++) {
            click(cars, R.id.add_now);
            BindCarActivityTest.bind(next(cars, BindCarActivity.class), server, plates[i]);
            // Resuming is what makes the screen reload after binding; without it the count would
            // stay the same.
            controller.pause().resume();
            waitForCars(cars, 3 + i);
            assertEquals(plates[i], rowText(row(cars, 2 + i), R.id.plate_no));
            assertEquals(i == 0, shown(cars.findViewById(R.id.add_now)));
        }
    }

    @Test
    public void networkErrorShowsToast() {
        signIn();
        server.stop();
        Robolectric.buildActivity(MyCarActivity.class).setup();
        waitForToast(context.getString(R.string.network_error));
    }

    /**
     * An expired token ends with the expired-login message. An error page on the reload after
     * resume shows data_error, not the network_error used by the other screens.
     */
    @Test
    public void anExpiredSessionOrAnErrorPageIsTold() {
        signIn();
        AuthorityState.getInstant(context).setToken("expired");
        ActivityController<MyCarActivity> controller = Robolectric.buildActivity(MyCarActivity.class).setup();
        waitForToast("登录已失效");
        breakServer();
        controller.pause().resume();
        waitForToast(context.getString(R.string.data_error));
    }
}
