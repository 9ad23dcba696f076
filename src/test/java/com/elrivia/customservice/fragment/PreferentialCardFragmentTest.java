/*
 * Drives the discount tab of the main screen against the test server and checks the card list it
 * shows. Each scenario signs in, switches tabs through the shared base helpers, then waits for the
 * adapter to fill before reading rows, because the cards arrive from the server asynchronously.
 * One case binds the list adapter by hand to check that a reused row holder puts its price colour
 * back.
 */
package com.elrivia.customservice.fragment;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.MainActivity;
import com.elrivia.customservice.activity.PreferentialCardDetailActivity;
import com.elrivia.customservice.adapter.PreferentialCardListAdapter;
import com.elrivia.customservice.datamodel.jsonmodel.PreferentialCardInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PreferentialCardFragmentTest extends AppTestBase {

    /**
     * Signs in and selects the discount tab. Callers still have to wait for the list, because the
     * cards come back from the server later.
     */
    private MainActivity openDiscountTab() {
        MainActivity main = signInToMain();
        tab(main, R.id.view_car_info, R.id.navigation_discount);
        return main;
    }

    /**
     * Reads the text of one child TextView of a list row. The cast throws if the id names a view
     * that is not a TextView.
     */
    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheCardsOnSaleWithTheirStateAndBuyNowOpensTheDetail() {
        MainActivity main = openDiscountTab();
        RecyclerView list = main.findViewById(R.id.card_list);
        // seed: G001 in use, G002 expired, G003 never bought, G004 off sale
        waitUntil("cards on sale", () -> list.getAdapter().getItemCount() == 3);
        // RecyclerView creates row holders only on layout. The list is therefore measured and laid
        // out at a fixed 1080 by 4000 pixels, tall enough for all three rows, so that
        // findViewHolderForAdapterPosition does not return null.
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Positions 0 to 2 are expected to hold the in-use card, the expired card and the
        // never-bought card, in that order.
        View inUse = list.findViewHolderForAdapterPosition(0).itemView;
        View expired = list.findViewHolderForAdapterPosition(1).itemView;
        View onSale = list.findViewHolderForAdapterPosition(2).itemView;
        // The empty-list placeholder must stay hidden once rows exist.
        assertFalse(shown(main.findViewById(R.id.no_parking_record)));

        assertEquals("月卡", rowText(inUse, R.id.card_name));
        assertEquals("99.0", rowText(inUse, R.id.card_cost));
        assertEquals(context.getString(R.string.using), rowText(inUse, R.id.bought_state));
        // A bought card shows its state label in place of the buy button, and an expired card does
        // the same below.
        assertTrue(shown(inUse.findViewById(R.id.bought_state)));
        assertFalse(shown(inUse.findViewById(R.id.buy_now)));
        assertEquals(context.getString(R.string.invalid), rowText(expired, R.id.bought_state));
        assertFalse(shown(expired.findViewById(R.id.buy_now)));

        assertEquals("季卡", rowText(onSale, R.id.card_name));
        // The description joins the park-count text and the validity text with two spaces, both
        // filled with 90 for this card.
        assertEquals(context.getString(R.string.can_park_n_times, 90) + "  "
                + context.getString(R.string.valid_time_n_days, 90), rowText(onSale, R.id.card_description));
        assertFalse(shown(onSale.findViewById(R.id.bought_state)));
        // performClick returns true only when a click listener is attached, so this also proves
        // the button is wired.
        assertTrue(onSale.findViewById(R.id.buy_now).performClick());
        PreferentialCardDetailActivity detail = next(main, PreferentialCardDetailActivity.class);
        // The detail screen loads its card separately, so the test waits for the name before
        // checking the price, formatted through rmb_n from 268.0.
        waitUntil("card detail", () -> text(detail, R.id.card_name).equals("季卡"));
        assertEquals(context.getString(R.string.rmb_n, 268.0), text(detail, R.id.current_cost));
    }

    @Test
    public void reselectingReloadsAndANetworkErrorShowsItsToastAndKeepsTheList() {
        MainActivity main = openDiscountTab();
        RecyclerView list = main.findViewById(R.id.card_list);
        waitUntil("cards on sale", () -> list.getAdapter().getItemCount() == 3);
        // Stopping the server makes the reload fail at the connection level. Toasts are reset
        // first so that only a toast raised by the reload can satisfy the wait below.
        server.stop();
        ShadowToast.reset();
        // Switching away and back re-selects the discount tab, which starts a fresh load.
        tab(main, R.id.view_car_info, R.id.navigation_mine);
        tab(main, R.id.view_car_info, R.id.navigation_discount);
        waitForToast(context.getString(R.string.network_error));
        // A failed load must still end the pull-to-refresh spinner and must leave the three
        // earlier rows in place rather than clearing them.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.refresh_layout)).isRefreshing());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void aCardOnSaleBoundAfterOneInUseHasThePlainPriceColour() {
        // Row 0 is in use. Row 1 has no fields at all, so it is bound as a card on sale.
        var adapter = new PreferentialCardListAdapter(JSON.parseArray(
                "[{\"status\":\"使用中\"},{}]", PreferentialCardInfo.class));
        var holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // Takes the colour of a holder that has never been bound as the plain colour.
        int plain = holder.cardCost.getCurrentTextColor();
        adapter.onBindViewHolder(holder, 0);
        // Binding row 1 into the same holder mimics recycling, so any colour set for the in-use
        // row must be undone here.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(plain, holder.cardCost.getCurrentTextColor());
    }

    @Test
    public void anErrorPageEndsTheLoad() {
        MainActivity main = openDiscountTab();
        waitUntil("cards on sale", () -> ((RecyclerView) main.findViewById(R.id.card_list)).getAdapter().getItemCount() == 3);
        // Here the server answers with an error page instead of being stopped. The outcome must be
        // the same: the network-error toast and no spinner.
        breakServer();
        tab(main, R.id.view_car_info, R.id.navigation_mine);
        tab(main, R.id.view_car_info, R.id.navigation_discount);
        waitForToast(context.getString(R.string.network_error));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.refresh_layout)).isRefreshing());
    }
}
