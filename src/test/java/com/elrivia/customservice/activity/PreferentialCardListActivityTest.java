/*
 * Drives the member's card screens end to end against the seeded backend. The test signs in, opens
 * the wallet from the mine tab and then the card pack, whose single list switches between in-use
 * and expired cards through a bottom menu, and finally opens a card's detail page. Rows are read
 * straight from the RecyclerView after a forced layout pass. A second test binds the adapter
 * directly to check that a reused row clears the image left by an expired card. The last test
 * checks that a server error page ends in the network error toast.
 */
package com.elrivia.customservice.activity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.OwnedPreferentialCardListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.datamodel.jsonmodel.PreferentialCardInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PreferentialCardListActivityTest extends AppTestBase {

    /**
     * The explicit measure and layout at a fixed 1080 x 4000 size makes sure row holders exist for
     * the current data before findViewHolderForAdapterPosition(0) is read. It is repeated after
     * each tab switch so the holder reflects the newly loaded list.
     */
    private static View firstRow(RecyclerView list) {
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void walletShowsTheCardCountAndTheCardPackListsCardsInUseAndExpired() {
        MainActivity main = signInToMain();
        // Waits for the park summary to be stored before leaving the main screen, so the wallet
        // opens after it is available.
        waitUntil("summary", () -> AuthorityState.getInstant(context).getParkSummary() != null);
        tab(main, R.id.view_car_info, R.id.navigation_mine);
        click(main, R.id.layout_my_wallet);
        MyWalletActivity wallet = next(main, MyWalletActivity.class);
        assertEquals("1", text(wallet, R.id.card_number));

        click(wallet, R.id.layout_my_card_pack);
        PreferentialCardListActivity cards = next(wallet, PreferentialCardListActivity.class);
        RecyclerView list = cards.findViewById(R.id.valid_card_list);
        // seed: 月卡 on 浙A12345 in use with 26 left, 十次卡 on 浙A88888 expired with 2 left
        waitUntil("cards in use", () -> list.getAdapter().getItemCount() == 1);
        View inUse = firstRow(list);
        assertEquals("月卡", rowText(inUse, R.id.preferential_card_name));
        assertEquals("浙A12345", rowText(inUse, R.id.preferential_card_plate_no));
        assertEquals(context.getString(R.string.can_park_n_times, 26), rowText(inUse, R.id.preferential_card_left_times));
        // Only the prefix is checked, so the rest of the card number is left to the seed.
        assertTrue(rowText(inUse, R.id.preferential_card_num).startsWith("CARD"));

        tab(cards, R.id.card_list_menu, R.id.navigation_invalid);
        View expired = firstRow(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("十次卡", rowText(expired, R.id.preferential_card_name));
        assertEquals("浙A88888", rowText(expired, R.id.preferential_card_plate_no));
        assertEquals(context.getString(R.string.can_park_n_times, 2), rowText(expired, R.id.preferential_card_left_times));
        // performClick returns false when the view has no click listener, so expired rows cannot
        // be opened. The in-use row below returns true and starts the detail screen.
        assertFalse(expired.performClick());

        tab(cards, R.id.card_list_menu, R.id.navigation_valid);
        assertTrue(firstRow(list).performClick());
        PreferentialCardDetailActivity detail = next(cards, PreferentialCardDetailActivity.class);
        waitUntil("card detail", () -> text(detail, R.id.card_name).equals("月卡"));
        assertEquals("浙A12345", text(detail, R.id.preferential_card_plate_no));
        assertEquals(context.getString(R.string.usage_times_n, 4), text(detail, R.id.usage_count));
        // Formatting buy_at_xx with an empty argument gives the resource text without the price,
        // and startsWith checks that the button begins with it, so the price itself is not pinned.
        assertTrue(text(detail, R.id.buy_now).startsWith(context.getString(R.string.buy_at_xx, "")));
        // Keeping the latest dialog and comparing after the click shows that tapping buy does not
        // show a new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        click(detail, R.id.buy_now);
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCardNeitherInUseNorExpiredShowsNoImageOfTheCardBefore() {
        // Binding the same holder first to an expired card and then to one awaiting payment checks
        // that rebinding resets the row. The card image goes back to volume_index and the state
        // badge is left without a drawable.
        var adapter = new OwnedPreferentialCardListAdapter(JSON.parseArray(
                "[{\"status\":\"已过期\"},{\"status\":\"待支付\"}]", PreferentialCardInfo.class));
        var holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        ImageView card = holder.itemView.findViewById(R.id.preferential_card_img);
        assertEquals(R.mipmap.volume_index, shadowOf(card.getDrawable()).getCreatedFromResId());
        assertEquals(null, ((ImageView) holder.itemView.findViewById(R.id.invalid_state)).getDrawable());
    }

    @Test
    public void anErrorPageShowsNetworkError() {
        signIn();
        breakServer();
        Robolectric.buildActivity(PreferentialCardListActivity.class).setup();
        waitForToast(context.getString(R.string.network_error));
    }
}
