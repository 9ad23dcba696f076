/*
 * Lists the user's preferential cards with name, number, expiry date, remaining uses and plate.
 * The card's status text decides the card image and the state badge. Only cards whose status
 * matches the first literal get a click handler, which opens the card detail screen with the card
 * passed under PreferentialCardInfo.EXTRA. Because holders are recycled, every bind clears the
 * click handler and sets both images again, so no row keeps the look or behaviour of a card bound
 * to it before. The context comes from the parent when rows are created.
 */
package com.elrivia.customservice.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.PreferentialCardDetailActivity;
import com.elrivia.customservice.datamodel.jsonmodel.PreferentialCardInfo;

import java.util.List;

public class OwnedPreferentialCardListAdapter extends RecyclerView.Adapter<OwnedPreferentialCardListAdapter.ViewHolder> {

    private final List<PreferentialCardInfo> cards;
    private Context context;

    public OwnedPreferentialCardListAdapter(List<PreferentialCardInfo> cards) {
        this.cards = cards;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_owned_preferential_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The text fields are refreshed on every bind, so none of them keeps a value from a card
        // bound earlier.
        holder.mItem = cards.get(position);
        holder.cardName.setText(holder.mItem.getFeeCutRuleName());
        holder.cardNum.setText(holder.mItem.getCardNo());
        // The expiry date is formatted as year, month and day separated by slashes and put into
        // the valid-until string; the remaining count fills the can-park-n-times string.
        holder.validTime.setText(context.getResources()
                .getString(R.string.valid_until_x, DateFormat.format("yyyy/MM/dd", holder.mItem.getLimitTime())));
        holder.leftTimes.setText(context.getResources().getString(R.string.can_park_n_times, holder.mItem.getRemainTimes()));
        holder.plateNo.setText(holder.mItem.getCarLicenseNum());

        // The row's click listener is cleared first, since a recycled holder may still carry the
        // listener from an in-use card.
        holder.mView.setOnClickListener(null);

        // The state badge is always visible. Its image depends on the status text, which must
        // match exactly; any other status shows the plain card image and an empty badge.
        holder.invalidState.setVisibility(View.VISIBLE);
        // There are three cases. The first status gets the normal image, the in-use badge and the
        // detail click. The second gets the invalid-card image and badge, with no click. Anything
        // else, null included, gets the normal image, no badge and no click.
        if ("使用中".equals(holder.mItem.getStatus())) {
            holder.cardImg.setImageResource(R.mipmap.volume_index);
            holder.invalidState.setImageResource(R.mipmap.my_card_use);
            // Debug logs mark when the handler is attached and when it fires.
            Logger.d("holder.mView======setOnClickListener==");
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("holder.mView======OnClickListener==");
                    // The handler reads holder.mItem at tap time, so it opens whichever card the
                    // row shows at that moment.
                    Intent intent = new Intent();
                    intent.setClass(context, PreferentialCardDetailActivity.class);
                    intent.putExtra(PreferentialCardInfo.EXTRA, holder.mItem);
                    context.startActivity(intent);
                }
            });
        } else if ("已过期".equals(holder.mItem.getStatus())) {
            holder.cardImg.setImageResource(R.mipmap.my_invalid_card);
            holder.invalidState.setImageResource(R.mipmap.my_card_invalid);
        } else {
            holder.cardImg.setImageResource(R.mipmap.volume_index);
            holder.invalidState.setImageDrawable(null);
        }
    }


    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // A running animation may be kept in the view's tag
        if (holder.mView.getTag() != null) {
            ((ValueAnimator) holder.mView.getTag()).cancel();
        }
        super.onViewDetachedFromWindow(holder);

    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public interface OnSelectedChangeListener {
        public void onSelectedNumberChange(int selectedPosition);
    }

    /**
     * Holds one row's views, found once at creation, and the card last bound to it; toString adds
     * the card name for debugging.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final ImageView cardImg;
        private final TextView cardName;
        private final TextView cardNum;
        private final TextView cardType;
        private final TextView plateNo;
        private final TextView validTime;
        private final TextView leftTimes;
        private final ImageView invalidState;
        public PreferentialCardInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            cardImg = (ImageView) view.findViewById(R.id.preferential_card_img);
            cardName = (TextView) view.findViewById(R.id.preferential_card_name);
            cardNum = (TextView) view.findViewById(R.id.preferential_card_num);
            cardType = (TextView) view.findViewById(R.id.preferential_card_type);
            plateNo = (TextView) view.findViewById(R.id.preferential_card_plate_no);
            validTime = (TextView) view.findViewById(R.id.preferential_card_valid_time);
            leftTimes = (TextView) view.findViewById(R.id.preferential_card_left_times);
            invalidState = (ImageView) view.findViewById(R.id.invalid_state);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + cardName.getText() + "'";
        }

    }
}
