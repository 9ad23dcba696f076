/*
 * Drives BindCarActivity and its plate keyboard against the test backend and exposes helpers that
 * other screen tests reuse. The keyboard helpers (press, typePlate, labels, showing) feed keys
 * into a KeyboardView and tell its layouts apart. shownPlate reads back the plate slots. The
 * SMS-dialog helpers click the button that opens the dialog, send a code, and enter four
 * characters into verify_code, which is what submits the code. The tests cover slot and keyboard
 * behaviour, a full bind checked against the server's car list, and the failures: empty plate,
 * wrong code, stopped server, expired token, error page, and a double send.
 */
package com.elrivia.customservice.activity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import backend.BackendServer;

public class BindCarActivityTest extends AppTestBase {

    /** Presses a key as KeyboardView does: through its (protected) action listener. */
    public static void press(KeyboardView keyboard, int code) {
        // getOnKeyboardActionListener is protected, so it is called reflectively. The key then
        // goes through the same listener a real tap would reach, with a one-element key-code
        // array.
        KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(keyboard, "getOnKeyboardActionListener");
        listener.onKey(code, new int[]{code});
    }

    public static void typePlate(KeyboardView keyboard, String plate) {
        // Each code point becomes one key code, so "1B3" presses 49, 66 and 51 in that order.
        plate.codePoints().forEach(code -> press(keyboard, code));
    }

    public static List<CharSequence> labels(Keyboard keyboard) {
        return keyboard.getKeys().stream().map(key -> key.label).collect(Collectors.toList());
    }

    public static boolean showing(Context context, KeyboardView view, int xml) {
        // A new Keyboard is built from the XML each time, so instances never match; equal label
        // lists are what identify the shown layout.
        return labels(view.getKeyboard()).equals(labels(new Keyboard(context, xml)));
    }

    static String shownPlate(Activity bind) {
        RecyclerView slots = bind.findViewById(R.id.plate_nums);
        // Without a measure and layout pass the RecyclerView creates no view holders and
        // findViewHolderForAdapterPosition returns null. Empty slots add empty text, so a blank
        // plate reads as "".
        slots.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(200, EXACTLY));
        slots.layout(0, 0, 1080, 200);
        StringBuilder plate = new StringBuilder();
        for (int i = 0; i < slots.getAdapter().getItemCount(); i++) {
            plate.append(((TextView) slots.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.plate_no_letter)).getText());
        }
        return plate.toString();
    }

    /** Clicks the button that opens the SMS-code dialog and sends the code from it. */
    static AlertDialog openCodeDialogAndSend(Activity activity, int button) {
        click(activity, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.send_verify_code).performClick());
        waitForToast(activity.getString(R.string.send_success));
        return dialog;
    }

    /** Asks for a code and tries one; each request must end with the toast and the progress gone. */
    static void codeAndTryEndWith(Activity activity, int button, String toast) {
        click(activity, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The toast log is cleared before each request so that waitForToast can only match the
        // answer to that request.
        ShadowToast.reset();
        assertTrue(dialog.findViewById(R.id.send_verify_code).performClick());
        waitForToast(toast);
        waitForForm(activity);
        ShadowToast.reset();
        ((TextView) dialog.findViewById(R.id.verify_code)).setText("1234");
        waitForToast(toast);
        waitForForm(activity);
        assertFalse(activity.isFinishing());
    }

    /** Taps send twice before either answer: one countdown runs, 60 and a second later 59, down to 1. */
    static void sendTwiceAndCountDown(Activity activity, int button) {
        click(activity, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View send = dialog.findViewById(R.id.send_verify_code);
        ShadowToast.reset();
        send.performClick();
        send.performClick();
        // Both sends answer with a toast, but the assertions below see a single countdown. The
        // text reads 60, then 59 a second later, down to 1.
        waitUntil("two codes sent", () -> ShadowToast.shownToastCount() == 2);
        for (int n = 60; n > 0; n--) {
            assertEquals(activity.getString(R.string.n_second, n), ((TextView) dialog.findViewById(R.id.resend_time_down)).getText().toString());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // After the sixtieth tick the label is blank and send is enabled again.
        assertEquals("", ((TextView) dialog.findViewById(R.id.resend_time_down)).getText().toString());
        assertTrue(send.isEnabled());
    }

    /** Binds the plate through the keyboard and the SMS dialog and waits for the screen to finish. */
    public static void bind(BindCarActivity bind, BackendServer server, String plate) {
        typePlate(bind.findViewById(R.id.plate_keyboard), plate);
        AlertDialog dialog = openCodeDialogAndSend(bind, R.id.confirm_bind);
        ((TextView) dialog.findViewById(R.id.verify_code)).setText(server.lastSmsCode(MOBILE));
        waitUntil("bound " + plate, bind::isFinishing);
    }

    String serverCarColour(String plate) throws IOException {
        // Queries the backend directly with the app's current token. It posts an empty JSON body
        // to /car/list and reads the colour of the first car whose carLicenseNum matches. get()
        // throws if the plate is absent, which fails the test.
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/car/list").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", AuthorityState.getInstant(context).getToken());
        http.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        String answer = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return JSON.parseObject(answer).getJSONArray("body").stream().map(o -> (JSONObject) o)
                .filter(car -> plate.equals(car.getString("carLicenseNum"))).findFirst().get().getString("carLicenseColor");
    }

    @Test
    public void keyboardSwitchesAsPlateGrowsDeletesAndHides() {
        BindCarActivity bind = Robolectric.buildActivity(BindCarActivity.class).setup().get();
        KeyboardView keyboard = bind.findViewById(R.id.plate_keyboard);
        assertFalse(shown(keyboard));
        shownPlate(bind);
        RecyclerView slots = bind.findViewById(R.id.plate_nums);
        // An ACTION_UP touch on the first slot is what opens the keyboard, which starts hidden.
        slots.findViewHolderForAdapterPosition(0).itemView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(shown(keyboard));
        assertTrue(showing(bind, keyboard, R.xml.plate_no_keyboard_zone));
        // The layout follows the plate length: zone keys for an empty plate, city letters after
        // one character, and plate characters from two characters on.
        press(keyboard, '浙');
        assertEquals("浙", shownPlate(bind));
        assertTrue(showing(bind, keyboard, R.xml.plate_no_keyboard_city_letter));
        press(keyboard, 'A');
        assertTrue(showing(bind, keyboard, R.xml.plate_no_keyboard_plate_no));
        typePlate(keyboard, "1B3");
        assertEquals("浙A1B3", shownPlate(bind));
        // Key code -1 deletes one character, and the layout steps back to match the new length.
        press(keyboard, -1);
        assertEquals("浙A1B", shownPlate(bind));
        assertTrue(showing(bind, keyboard, R.xml.plate_no_keyboard_plate_no));
        press(keyboard, -1);
        press(keyboard, -1);
        press(keyboard, -1);
        assertEquals("浙", shownPlate(bind));
        assertTrue(showing(bind, keyboard, R.xml.plate_no_keyboard_city_letter));
        press(keyboard, -1);
        assertEquals("", shownPlate(bind));
        assertTrue(showing(bind, keyboard, R.xml.plate_no_keyboard_zone));
        // Nine characters are typed but only eight fit, so the trailing 7 is dropped.
        typePlate(keyboard, "京A1234567");
        assertEquals("京A123456", shownPlate(bind));
        // Key code -2 hides the keyboard and leaves the plate untouched.
        press(keyboard, -2);
        assertFalse(shown(keyboard));
        assertEquals("京A123456", shownPlate(bind));
        slots.findViewHolderForAdapterPosition(0).itemView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(shown(keyboard));
        // The first back press only hides the keyboard; the second one finishes the screen.
        bind.onBackPressed();
        assertFalse(shown(keyboard));
        assertFalse(bind.isFinishing());
        bind.onBackPressed();
        assertTrue(bind.isFinishing());
    }

    @Test
    public void bindsCarWithColourAndSmsCodeAndListsIt() throws IOException {
        signIn();
        ActivityController<MyCarActivity> controller = Robolectric.buildActivity(MyCarActivity.class).setup();
        MyCarActivity cars = controller.get();
        // The signed-in account starts with two cars, so the new car becomes row 2 of three.
        MyCarActivityTest.waitForCars(cars, 2);
        click(cars, R.id.add_now);
        BindCarActivity bind = next(cars, BindCarActivity.class);
        Spinner colour = bind.findViewById(R.id.spinner_plate_no_color);
        colour.setSelection(1);
        ShadowLooper.idleMainLooper();
        // The second colour entry is the one the server later stores as "2".
        assertEquals("黄色", colour.getSelectedItem());
        typePlate(bind.findViewById(R.id.plate_keyboard), "苏E12345");
        assertEquals("苏E12345", shownPlate(bind));
        AlertDialog dialog = openCodeDialogAndSend(bind, R.id.confirm_bind);
        assertEquals(bind.getString(R.string.bind_car_confirm_phone_number), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(MOBILE, ((TextView) dialog.findViewById(R.id.phone_num)).getText().toString());
        // Right after sending, the send button is disabled and the countdown starts at 60.
        assertFalse(dialog.findViewById(R.id.send_verify_code).isEnabled());
        assertEquals(bind.getString(R.string.n_second, 60), ((TextView) dialog.findViewById(R.id.resend_time_down)).getText().toString());
        ((TextView) dialog.findViewById(R.id.verify_code)).setText(server.lastSmsCode(MOBILE));
        waitUntil("bound", bind::isFinishing);
        assertEquals(bind.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());
        // Pausing and resuming makes the list load again and include the new car.
        controller.pause().resume();
        MyCarActivityTest.waitForCars(cars, 3);
        assertEquals("苏E12345", MyCarActivityTest.rowText(MyCarActivityTest.row(cars, 2), R.id.plate_no));
        assertEquals("2", serverCarColour("苏E12345"));
    }

    @Test
    public void emptyPlateWrongCodeAndNetworkErrorAreShown() {
        signIn();
        BindCarActivity bind = Robolectric.buildActivity(BindCarActivity.class).setup().get();
        click(bind, R.id.confirm_bind);
        assertEquals(bind.getString(R.string.please_input_plate_no), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        typePlate(bind.findViewById(R.id.plate_keyboard), "苏E12345");
        AlertDialog dialog = openCodeDialogAndSend(bind, R.id.confirm_bind);
        String code = server.lastSmsCode(MOBILE);
        ((TextView) dialog.findViewById(R.id.verify_code)).setText(code.equals("0000") ? "1111" : "0000");
        waitForToast("验证码错误");
        assertFalse(bind.isFinishing());
        // With the server stopped, the next send must fail with the network-error toast.
        server.stop();
        click(bind, R.id.confirm_bind);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.send_verify_code).performClick());
        waitForToast(bind.getString(R.string.network_error));
    }

    @Test
    public void anExpiredSessionOrAnErrorPageEndsEachRequest() {
        signIn();
        BindCarActivity bind = Robolectric.buildActivity(BindCarActivity.class).setup().get();
        typePlate(bind.findViewById(R.id.plate_keyboard), "苏E12345");
        // The backend rejects the token "expired", so both the send and the code try must end on
        // the expired-login toast.
        AuthorityState.getInstant(context).setToken("expired");
        codeAndTryEndWith(bind, R.id.confirm_bind, "登录已失效");
        // breakServer makes the requests fail; each one must then end with the network-error toast
        // and the form restored.
        breakServer();
        codeAndTryEndWith(bind, R.id.confirm_bind, context.getString(R.string.network_error));
    }

    @Test
    public void twoSendsRunOneCountdownOfSixtySeconds() {
        signIn();
        BindCarActivity bind = Robolectric.buildActivity(BindCarActivity.class).setup().get();
        typePlate(bind.findViewById(R.id.plate_keyboard), "苏E12345");
        sendTwiceAndCountDown(bind, R.id.confirm_bind);
    }
}
