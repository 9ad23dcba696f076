/*
 * Tests CarDetailActivity, opened from a row of MyCarActivity, against the test backend.
 * openDetail clicks a row's view_car_info button and takes the activity started next. The tests
 * check that the detail screen shows the backend's figures for the first seeded car and that
 * unbinding with the SMS code removes a car from the list. They also cover a wrong code, a stopped
 * server, an expired token and an error page, and the single 60-second countdown. The SMS-dialog
 * steps reuse BindCarActivityTest's helpers with R.id.unbind as the button.
 */
package com.elrivia.customservice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CarDetailActivityTest extends AppTestBase {

    static CarDetailActivity openDetail(MyCarActivity cars, int position) {
        // performClick returns true only when a click listener ran, so the assertion also proves
        // the button is wired.
        assertTrue(MyCarActivityTest.row(cars, position).findViewById(R.id.view_car_info).performClick());
        return next(cars, CarDetailActivity.class);
    }

    @Test
    public void rowOpensDetailWithServerFigures() {
        signIn();
        MyCarActivity cars = Robolectric.buildActivity(MyCarActivity.class).setup().get();
        MyCarActivityTest.waitForCars(cars, 2);
        CarDetailActivity detail = openDetail(cars, 0);
        assertEquals("浙A12345", text(detail, R.id.plate_no));
        assertEquals(context.getString(R.string.banded_time_yyyy_mm_dd, MyCarActivityTest.bindDate(200)), text(detail, R.id.banded_time));
        assertEquals(context.getString(R.string.parked_n_times, 7), text(detail, R.id.parked_times));
        // Plate, bind date and park count come with the row, while the card count is awaited, so
        // it can appear later than the other figures.
        assertEquals("停车\n7", text(detail, R.id.parked_times_2));
        waitUntil("card count", () -> text(detail, R.id.card_count).equals("优惠卡\n1"));
        assertEquals("帮您省\n51.0", text(detail, R.id.save_money));
    }

    @Test
    public void unbindsWithSmsCodeAndCarLeavesList() {
        signIn();
        ActivityController<MyCarActivity> controller = Robolectric.buildActivity(MyCarActivity.class).setup();
        MyCarActivity cars = controller.get();
        MyCarActivityTest.waitForCars(cars, 2);
        // Row 1 is the second seeded car, so after the unbind the list holds one car and only row
        // 0's plate is left.
        CarDetailActivity detail = openDetail(cars, 1);
        assertEquals("浙A88888", text(detail, R.id.plate_no));
        AlertDialog dialog = BindCarActivityTest.openCodeDialogAndSend(detail, R.id.unbind);
        assertEquals(detail.getString(R.string.unbind_car_confirm_phone_number), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(MOBILE, ((TextView) dialog.findViewById(R.id.phone_num)).getText().toString());
        assertFalse(dialog.findViewById(R.id.send_verify_code).isEnabled());
        ((TextView) dialog.findViewById(R.id.verify_code)).setText(server.lastSmsCode(MOBILE));
        waitUntil("unbound", detail::isFinishing);
        assertEquals(detail.getString(R.string.unbind_success), ShadowToast.getTextOfLatestToast());
        // Pausing and resuming reloads the list from the server.
        controller.pause().resume();
        MyCarActivityTest.waitForCars(cars, 1);
        assertEquals("浙A12345", MyCarActivityTest.rowText(MyCarActivityTest.row(cars, 0), R.id.plate_no));
    }

    @Test
    public void wrongCodeKeepsCarAndNetworkErrorIsShown() {
        signIn();
        MyCarActivity cars = Robolectric.buildActivity(MyCarActivity.class).setup().get();
        MyCarActivityTest.waitForCars(cars, 2);
        CarDetailActivity detail = openDetail(cars, 0);
        AlertDialog dialog = BindCarActivityTest.openCodeDialogAndSend(detail, R.id.unbind);
        String code = server.lastSmsCode(MOBILE);
        ((TextView) dialog.findViewById(R.id.verify_code)).setText(code.equals("0000") ? "1111" : "0000");
        waitForToast("验证码错误");
        assertFalse(detail.isFinishing());
        server.stop();
        // Opening the detail with the server stopped makes its data request fail with the
        // network-error toast.
        openDetail(cars, 0);
        waitForToast(context.getString(R.string.network_error));
        // without a CarInfo extra the screen closes
        assertTrue(Robolectric.buildActivity(CarDetailActivity.class).setup().get().isFinishing());
    }

    @Test
    public void anExpiredSessionOrAnErrorPageEndsEachRequest() {
        signIn();
        MyCarActivity cars = Robolectric.buildActivity(MyCarActivity.class).setup().get();
        MyCarActivityTest.waitForCars(cars, 2);
        AuthorityState.getInstant(context).setToken("expired");
        CarDetailActivity detail = openDetail(cars, 0);
        // With the expired token, opening the detail already fails its own request before the SMS
        // dialog is used.
        waitForToast("登录已失效");
        BindCarActivityTest.codeAndTryEndWith(detail, R.id.unbind, "登录已失效");
        breakServer();
        detail = openDetail(cars, 0);
        waitForToast(context.getString(R.string.network_error));
        BindCarActivityTest.codeAndTryEndWith(detail, R.id.unbind, context.getString(R.string.network_error));
    }

    @Test
    public void twoSendsRunOneCountdownOfSixtySeconds() {
        signIn();
        MyCarActivity cars = Robolectric.buildActivity(MyCarActivity.class).setup().get();
        MyCarActivityTest.waitForCars(cars, 2);
        BindCarActivityTest.sendTwiceAndCountDown(openDetail(cars, 0), R.id.unbind);
    }
}
