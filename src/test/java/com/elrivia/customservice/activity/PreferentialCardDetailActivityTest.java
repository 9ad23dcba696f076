/*
 * Tests buying a discount card for a car. The flow opens the quarterly card G003 from the discount
 * tab, shows its bound-car popup, confirms a car and sends the purchase to the WeChat SDK. A new
 * unpaid record must then appear in the card records. Other tests check a stopped server, an
 * expired login and a broken server during the purchase and while loading the detail. The main and
 * detail fields are set by openCarPopupOfQuarterlyCard and read by buyEnds and the tests, so that
 * helper must run first.
 */
package com.elrivia.customservice.activity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.datamodel.jsonmodel.PreferentialCardInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PreferentialCardDetailActivityTest extends AppTestBase {

    private MainActivity main;
    private PreferentialCardDetailActivity detail;

    /**
     * Lays out a list at a fixed 1080 × 4000 px, so every row the tests read has a bound view
     * holder.
     */
    private static void layout(RecyclerView list) {
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the quarterly card (G003, never bought) from the discount tab and its bound-car popup. */
    private RecyclerView openCarPopupOfQuarterlyCard() {
        main = signInToMain();
        tab(main, R.id.view_car_info, R.id.navigation_discount);
        RecyclerView cards = main.findViewById(R.id.card_list);
        // Three cards are on sale; the quarterly card is the third (position 2).
        waitUntil("cards on sale", () -> cards.getAdapter().getItemCount() == 3);
        layout(cards);
        assertTrue(cards.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.buy_now).performClick());
        detail = next(main, PreferentialCardDetailActivity.class);
        // Waits until the detail has loaded the card's name.
        waitUntil("card detail", () -> text(detail, R.id.card_name).equals("季卡"));
        click(detail, R.id.buy_now);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        RecyclerView cars = popup.findViewById(R.id.car_list);
        // seed: 浙A12345 and 浙A88888 bound, 浙B54321 unbound
        waitUntil("bound cars", () -> cars.getAdapter().getItemCount() == 2);
        // Lays out the popup's list so both cars have holders.
        layout(cars);
        return cars;
    }

    @Test
    public void buysTheCardForABoundCarThroughWeChatAndThePurchaseStaysUnpaid() {
        RecyclerView cars = openCarPopupOfQuarterlyCard();
        int flags = ((TextView) detail.findViewById(R.id.original_cost)).getPaintFlags();
        // The original price is shown struck through, and the anti-alias flag stays set next to
        // the strike-through flag.
        assertTrue((flags & Paint.ANTI_ALIAS_FLAG) != 0 && (flags & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        View withCard = cars.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("浙A12345", rowText(withCard, R.id.plate_no));
        // Row 0's car already holds a card, so its bind state shows and tapping it only shows a
        // toast.
        assertTrue(shown(withCard.findViewById(R.id.bind_state)));
        withCard.performClick();
        assertEquals(context.getString(R.string.this_car_have_a_card), ShadowToast.getTextOfLatestToast());

        View free = cars.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("浙A88888", rowText(free, R.id.plate_no));
        assertFalse(shown(free.findViewById(R.id.bind_state)));
        free.performClick();
        // Tapping a car without a card asks for confirmation, naming its plate in the message.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.wether_buy_combo_for_this_car_xx, "浙A88888"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The detail screen closes once the purchase is handed to the WeChat SDK.
        waitUntil("WeChat pay request", detail::isFinishing);
        // No WeChat app is installed in this test, so the SDK logs that its send failed the
        // signature check.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(log -> log.msg.contains("sendReq failed for wechat app signature check failed")));

        tab(main, R.id.view_car_info, R.id.navigation_mine);
        click(main, R.id.layout_preferential_card_record);
        PreferentialCardRecordActivity records = next(main, PreferentialCardRecordActivity.class);
        RecyclerView list = records.findViewById(R.id.card_record_list);
        // The new purchase makes three card records, and it is the newest.
        waitUntil("card records", () -> list.getAdapter().getItemCount() == 3);
        layout(list);
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(context.getString(R.string.unpaid), rowText(newest, R.id.pay_status));
        // The unpaid record shows the quarterly card's price, 268.0.
        assertEquals(context.getString(R.string.rmb_n, 268.0), rowText(newest, R.id.cost));
    }

    @Test
    public void aNetworkErrorWhileBuyingShowsItsToastAndStays() {
        RecyclerView cars = openCarPopupOfQuarterlyCard();
        server.stop();
        // Row 1 is the car with no card, so the confirmation dialog follows.
        cars.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(context.getString(R.string.network_error));
        // On a network error the detail stays open.
        assertFalse(detail.isFinishing());
    }

    /**
     * Reopens the car popup, confirms row 1 and expects the given toast. The spinner must be
     * hidden and the detail left open afterwards.
     */
    private void buyEnds(String told) {
        click(detail, R.id.buy_now);
        RecyclerView cars = ShadowDialog.getLatestDialog().findViewById(R.id.car_list);
        layout(cars);
        cars.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(told);
        assertFalse(shown(detail.findViewById(R.id.login_progress)));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void anExpiredLoginOrAnErrorPageEndsThePurchase() {
        openCarPopupOfQuarterlyCard();
        // Closes the popup the helper left showing, so buyEnds opens a fresh one.
        ShadowDialog.getLatestDialog().dismiss();
        AuthorityState.getInstant(context).setToken("expired");
        // The expired token lets the detail and popup already shown stay, but the purchase request
        // must be refused.
        buyEnds("登录已失效");
        breakServer();
        buyEnds(context.getString(R.string.network_error));
    }

    @Test
    public void anExpiredLoginOrAnErrorPageForTheDetailAndTheCarsIsTold() {
        AuthorityState.getInstant(context).setToken("expired");
        PreferentialCardInfo card = new PreferentialCardInfo();
        card.setCardGoodsId("G003");
        // The intent carries only the goods id, as the detail screen needs nothing more to load.
        Intent intent = new Intent(context, PreferentialCardDetailActivity.class).putExtra(PreferentialCardInfo.EXTRA, card);
        Robolectric.buildActivity(PreferentialCardDetailActivity.class, intent).setup();
        waitForToast("登录已失效");
        breakServer();
        // Rebuilt with the same intent; the screen must stay open after the network error.
        detail = Robolectric.buildActivity(PreferentialCardDetailActivity.class, intent).setup().get();
        waitForToast(context.getString(R.string.network_error));
        assertFalse(detail.isFinishing());
    }
}
