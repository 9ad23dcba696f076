/*
 * Checks the home tab's parked and unpaid counts against numbers computed from the backend seed
 * file. It also checks that tapping the parked count opens the parking record and that reselecting
 * the tab reloads the counts. Three failure cases follow: an unknown token signs the member out, a
 * stopped server leaves the counts at zero with no summary, and an error page shows the network
 * error toast. signIn returns the intent that MainActivity is started with.
 */
package com.elrivia.customservice.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.LoginActivity;
import com.elrivia.customservice.activity.MainActivity;
import com.elrivia.customservice.activity.ParkingRecordActivity;
import com.elrivia.customservice.config.AuthorityState;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class HomePageFragmentTest extends AppTestBase {

    private String parked(long n) {
        return context.getString(R.string.parked_n_times, n);
    }

    private String unpaid(long n) {
        return context.getString(R.string.unpay_n_times, n);
    }

    @Test
    public void showsParkedAndUnpaidCountsOfTheSeedAndReloadsWhenReselected() throws Exception {
        List<JSONObject> orders;
        // Reading the seed keeps the expected counts in step with the data the server is built
        // from.
        try (InputStream in = getClass().getResourceAsStream("/backend/seed.json")) {
            orders = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("orders").toJavaList(JSONObject.class);
        }
        // Every order of M10001 counts as parked. An order counts as unpaid only when it has
        // parkMinutes, has no paidChannel and has an amount above zero, so one with an amount of 0
        // adds to parked but not to unpaid.
        long parked = orders.stream().filter(o -> "M10001".equals(o.getString("member"))).count();
        long unpaidCount = orders.stream().filter(o -> "M10001".equals(o.getString("member"))
                && o.containsKey("parkMinutes") && !o.containsKey("paidChannel") && o.getIntValue("amount") > 0).count();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        waitUntil("counts", () -> text(main, R.id.parked_times).equals(parked(parked)));
        assertEquals(unpaid(unpaidCount), text(main, R.id.unpay_times));
        // The cached summary must hold the same parked count the screen shows.
        assertEquals(parked, AuthorityState.getInstant(context).getParkSummary().getParkCount());

        click(main, R.id.parked_times);
        assertEquals(ParkingRecordActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Marking PO1003 paid lowers the unpaid count by one, but the screen shows it only after
        // the tab is left and reselected. Idling in between lets the switch to the mine tab finish
        // first.
        server.markPaid("PO1003");
        BottomNavigationView nav = main.findViewById(R.id.view_car_info);
        nav.setSelectedItemId(R.id.navigation_mine);
        shadowOf(Looper.getMainLooper()).idle();
        nav.setSelectedItemId(R.id.navigation_home);
        waitUntil("reloaded counts", () -> text(main, R.id.unpay_times).equals(unpaid(unpaidCount - 1)));
    }

    @Test
    public void aTokenTheServerDoesNotKnowSignsOut() {
        Intent toMain = signIn();
        // The server does not know this token, so the screen must send the member to login, clear
        // the signed-in state and keep the zero counts.
        AuthorityState.getInstant(context).setToken("bogus-token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // peek leaves the started intent in place, so getNextStartedActivity below can still read
        // it.
        waitUntil("login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AuthorityState.getInstant(context).authorized());
        assertNull(AuthorityState.getInstant(context).getMember().getMemberId());
        assertEquals(parked(0), text(main, R.id.parked_times));
    }

    @Test
    public void aNetworkErrorShowsItsToastAndKeepsZeroCounts() {
        Intent toMain = signIn();
        // Stopping the server before the screen starts makes its first summary request fail.
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        waitForToast(context.getString(R.string.network_error));
        assertEquals(unpaid(0), text(main, R.id.unpay_times));
        assertNull(AuthorityState.getInstant(context).getParkSummary());
    }

    @Test
    public void anErrorPageShowsTheNetworkErrorToast() {
        Intent toMain = signIn();
        breakServer();
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        waitForToast(context.getString(R.string.network_error));
    }
}
