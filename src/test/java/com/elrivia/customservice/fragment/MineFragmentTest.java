/*
 * Checks the mine tab: the profile, the counts taken from the cached park summary, and that each
 * row opens its screen. It also checks the zeros and unbound labels shown when no summary could be
 * loaded, and that logout returns to the login screen with the session cleared. openMineTab starts
 * MainActivity with the intent from signIn and switches to the mine tab. Its online flag decides
 * whether the summary is awaited or the server is stopped first.
 */
package com.elrivia.customservice.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.ChangeBandedPhoneActivity;
import com.elrivia.customservice.activity.ChangePasswordActivity;
import com.elrivia.customservice.activity.InvoiceActivity;
import com.elrivia.customservice.activity.InvoiceRecordActivity;
import com.elrivia.customservice.activity.LoginActivity;
import com.elrivia.customservice.activity.MainActivity;
import com.elrivia.customservice.activity.MyCarActivity;
import com.elrivia.customservice.activity.MyWalletActivity;
import com.elrivia.customservice.activity.ParkingRecordActivity;
import com.elrivia.customservice.activity.PaymentRecordActivity;
import com.elrivia.customservice.activity.PreferentialCardRecordActivity;
import com.elrivia.customservice.config.AuthorityState;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MineFragmentTest extends AppTestBase {

    /** Signs in, starts MainActivity as the login screen does and opens the mine tab. */
    private MainActivity openMineTab(boolean online) {
        Intent toMain = signIn();
        // Stopping the server before MainActivity starts makes the summary request fail, so the
        // tab shows its no-summary values.
        if (!online) {
            server.stop();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        if (online) {
            // Waiting here, before the tab switch, lets the mine tab read the stored summary when
            // it is built.
            waitUntil("summary", () -> AuthorityState.getInstant(context).getParkSummary() != null);
        }
        ((BottomNavigationView) main.findViewById(R.id.view_car_info)).setSelectedItemId(R.id.navigation_mine);
        // The tab switch runs through the main looper, so idling it builds the fragment before the
        // test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void showsProfileAndCachedSummaryAndEveryRowOpensItsScreen() {
        MainActivity main = openMineTab(true);
        assertEquals("张先生", text(main, R.id.nick_name));
        assertEquals(MOBILE, text(main, R.id.phone_num));
        assertEquals(context.getString(R.string.banded), text(main, R.id.phone_bind_state));
        // seed: 13 orders, 3 unpaid, 8 paid; 2 bound cars; 1 card in use; cards saved 51 + 11 yuan
        assertEquals(context.getString(R.string.parked_n_times, 13), text(main, R.id.parked_time));
        assertEquals(context.getString(R.string.unpay_n_times, 3), text(main, R.id.unpay_count));
        assertEquals(context.getString(R.string.saved_n_money, 62.0), text(main, R.id.save_money));
        assertEquals("2", text(main, R.id.car_bind_state));
        // With cars bound, the parking bind label is empty. Without a summary, both labels read
        // unbanded.
        assertEquals("", text(main, R.id.car_bind_state_parking));
        // wallet_balance holds the count of cards in use, matching the one in-use card.
        assertEquals("1", text(main, R.id.wallet_balance));
        // The payment record count equals the number of paid orders.
        assertEquals("8", text(main, R.id.payment_record_count));

        // rows and screens are parallel arrays, with each row id paired with the activity at the
        // same index, so both must be edited together.
        int[] rows = {R.id.layout_phone, R.id.layout_parking_record, R.id.layout_my_car, R.id.layout_my_wallet,
                R.id.layout_payment_record, R.id.layout_preferential_card_record, R.id.layout_change_password,
                R.id.layout_invoice, R.id.layout_invoice_record};
        Class<?>[] screens = {ChangeBandedPhoneActivity.class, ParkingRecordActivity.class, MyCarActivity.class,
                MyWalletActivity.class, PaymentRecordActivity.class, PreferentialCardRecordActivity.class,
                ChangePasswordActivity.class, InvoiceActivity.class, InvoiceRecordActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent started by its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withoutASummaryShowsZerosAndUnbound() {
        MainActivity main = openMineTab(false);
        assertEquals(context.getString(R.string.parked_n_times, 0), text(main, R.id.parked_time));
        assertEquals(context.getString(R.string.unpay_n_times, 0), text(main, R.id.unpay_count));
        assertEquals(context.getString(R.string.unbanded), text(main, R.id.car_bind_state));
        assertEquals(context.getString(R.string.unbanded), text(main, R.id.car_bind_state_parking));
    }

    @Test
    public void logoutReturnsToLoginSignedOut() {
        MainActivity main = openMineTab(true);
        click(main, R.id.logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A single logout click must clear the signed-in flag, the summary and the member id.
        assertFalse(AuthorityState.getInstant(context).authorized());
        assertNull(AuthorityState.getInstant(context).getParkSummary());
        assertNull(AuthorityState.getInstant(context).getMember().getMemberId());
    }
}
