/*
 * Lists discount cards with their name, price and a description built from use count and valid
 * days. The card's status decides whether a buy button or a bought label is shown. Binding reads
 * the Context captured when a row is created. The buy button opens PreferentialCardDetailActivity,
 * carrying the bound card as an extra under PreferentialCardInfo.EXTRA. The card list is shared
 * with the caller and read by position and size.
 */
package com.elrivia.customservice.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.PreferentialCardDetailActivity;
import com.elrivia.customservice.datamodel.jsonmodel.PreferentialCardInfo;

import java.util.List;

/**
 * 作用，优惠卡列表适配器
 */
public class PreferentialCardListAdapter extends RecyclerView.Adapter<PreferentialCardListAdapter.ViewHolder> {
    /**
     * Shared with the caller; edits appear only after the adapter is notified.
     */
    private final List<PreferentialCardInfo> cards;

	public PreferentialCardListAdapter(List<PreferentialCardInfo> cards) {
		this.cards = cards;
	}

    /**
     * Taken from the parent on each row creation. It is used for resources and also to start the
     * detail screen, which is started from it without extra intent flags.
     */
    private Context context;
    public interface OnSelectedChangeListener{
        public void onSelectedNumberChange(int number);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_preferential_card, parent, false);



        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = cards.get(position);
        holder.cardName.setText(holder.mItem.getFeeCardName());
        // The price is stored in hundredths and printed as a raw double, so 1990 shows as 19.9 and
        // 2000 as 20.0, with no currency sign and no fixed two decimals.
        holder.cardCost.setText(String.valueOf(holder.mItem.getCurrentPrice() / 100.0));
        // Two formatted templates joined by two spaces; for example, a fee count of 10 and a limit
        // of 30 fill the count placeholder and the days placeholder.
        String desc = context.getResources().getString(R.string.can_park_n_times, holder.mItem.getFeeCount()) + "  "
                + context.getResources().getString(R.string.valid_time_n_days, holder.mItem.getLimitDay());
        holder.cardDesc.setText(desc);
        // Status is matched exactly against these two literal strings. Any other value, including
        // null, shows the buy button, hides the bought state and shows the price in the plain
        // colour of the description.
        if ("使用中".equals(holder.mItem.getStatus())) {
            // First status: the price uses the button colour, the bought label shows the using
            // text, and the buy button is removed from layout.
            holder.cardCost.setTextColor(context.getResources().getColor(R.color.btn_color));
            holder.boughtState.setVisibility(View.VISIBLE);
            holder.boughtState.setText(R.string.using);
            holder.buyNow.setVisibility(View.GONE);
        } else if("已过期".equals(holder.mItem.getStatus())) {
            // Second status: the price turns red, and the invalid label replaces the buy button.
            holder.cardCost.setTextColor(Color.RED);
            holder.buyNow.setVisibility(View.GONE);
            holder.boughtState.setVisibility(View.VISIBLE);
            holder.boughtState.setText(R.string.invalid);
        } else {
            // Copies the description's colour state list onto the price. Every branch sets the
            // colour and both visibilities, because a recycled row keeps whatever the last bound
            // card set, such as red text.
            holder.cardCost.setTextColor(holder.cardDesc.getTextColors());
            holder.buyNow.setVisibility(View.VISIBLE);
            holder.boughtState.setVisibility(View.GONE);
        }

       // The listener reads holder.mItem at click time, so it opens whichever card the row holds
       // when tapped.
       holder.buyNow.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Intent intent = new Intent();
               intent.setClass(context, PreferentialCardDetailActivity.class);
               // putExtra with an object needs PreferentialCardInfo to be Parcelable or
               // Serializable.
               intent.putExtra(PreferentialCardInfo.EXTRA, holder.mItem);
               context.startActivity(intent);
           }
       });

    }

    /**
     * Cancels a ValueAnimator stored as the row view's tag on detach; a tag of any other type
     * fails the cast.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        if (holder.mView.getTag() != null){
            ((ValueAnimator)holder.mView.getTag()).cancel();
        }
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }


    /**
     * Finds the row's views once per inflated layout; mItem is replaced on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView imgCard;
        public final TextView cardName;
        public final TextView cardCost;
        public final TextView cardDesc;
        public final TextView buyNow;
        public final TextView boughtState;
        public PreferentialCardInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            imgCard = (ImageView) view.findViewById(R.id.img_card);
            cardName = (TextView) view.findViewById(R.id.card_name);
            cardCost = (TextView) view.findViewById(R.id.card_cost);
            cardDesc = (TextView) view.findViewById(R.id.card_description);
            buyNow = (TextView) view.findViewById(R.id.buy_now);
            boughtState = (TextView) view.findViewById(R.id.bought_state);

        }

        /**
         * Appends the description text, in quotes, to the default holder string.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + cardDesc.getText() + "'";
        }
    }
}
