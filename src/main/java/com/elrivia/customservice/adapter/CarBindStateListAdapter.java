/*
 * Shows a list of cars with plate number and bind date, and marks the cars that already carry a
 * card. A tap on a car without a card opens a purchase prompt. The adapter reads straight from the
 * list it was given, so callers change that list and notify the adapter themselves. The context is
 * taken when rows are created and is reused for strings, toasts and the dialog. A confirmed prompt
 * is passed to the listener set through setOnCardBindRequestListener; if no listener is set,
 * confirming does nothing.
 */
package com.elrivia.customservice.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.R;
import com.elrivia.customservice.datamodel.jsonmodel.CarInfo;

import java.util.List;

public class CarBindStateListAdapter extends RecyclerView.Adapter<CarBindStateListAdapter.ViewHolder> {

    private final List<CarInfo> carInfos;

    /**
     * Taken from the parent in onCreateViewHolder; RecyclerView creates a holder before it binds
     * one, so binding and the dialog find it set.
     */
    private Context context;
    private Handler handler = new Handler();
    OnCardBindRequestListener cardBindRequestListener;

    public CarBindStateListAdapter(List<CarInfo> carInfos) {
        this.carInfos = carInfos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_carinfo_bind_state, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The holder keeps the current item, so the click handler reads whatever was bound last,
        // not the item from an earlier bind.
        holder.mItem = carInfos.get(position);
        holder.plateNo.setText(holder.mItem.getCarLicenseNum());
        // The bind time is formatted as a four-digit year, two-digit month and two-digit day,
        // separated by slashes, and then put into the localized label.
        holder.bandedTime.setText(context.getResources()
                .getString(R.string.banded_time_yyyy_mm_dd, DateFormat.format("yyyy/MM/dd", holder.mItem.getBindTime())));
        // A non-empty card goods id marks the car as already having a card; null and empty strings
        // both count as no card.
        holder.bindState.setVisibility(TextUtils.isEmpty(holder.mItem.getCardGoodsId()) ? View.GONE : View.VISIBLE);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same test as the badge: a car without a card opens the purchase prompt, and a
                // car with a card only shows a short toast.
                if (TextUtils.isEmpty(holder.mItem.getCardGoodsId())) {
                    showComboPurchaseDialog(holder.mItem);
                } else {
                    Toast.makeText(context, R.string.this_car_have_a_card, Toast.LENGTH_SHORT).show();
                }
            }
        });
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
        return carInfos.size();
    }

    public void setOnCardBindRequestListener(OnCardBindRequestListener listener) {
        cardBindRequestListener = listener;
    }

    /**
     * Asks whether to buy a combo for the given car and names its plate. Only the confirm button
     * reports the car to the listener; cancel just closes the dialog.
     */
    private void showComboPurchaseDialog(final CarInfo item) {
        new AlertDialog.Builder(context).setTitle(R.string.charging_rule_desc)
                .setMessage(context.getResources().getString(R.string.wether_buy_combo_for_this_car_xx, item.getCarLicenseNum()))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (cardBindRequestListener != null) {
                            cardBindRequestListener.onCardBindRequest(item);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
    }

    /**
     * Holds one row's views, looked up once, plus the car last bound to it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final ImageView carImg;
        public final TextView plateNo;
        public final TextView bandedTime;
        public final TextView bindState;
        public CarInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            carImg = view.findViewById(R.id.img_car);
            plateNo = (TextView) view.findViewById(R.id.plate_no);
            bandedTime = (TextView) view.findViewById(R.id.banded_time);
            bindState = (TextView) view.findViewById(R.id.bind_state);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + plateNo.getText() + "'";
        }

    }

    /**
     * Receives the car whose purchase prompt the user confirmed.
     */
    public interface OnCardBindRequestListener {
        void onCardBindRequest(CarInfo carInfo);
    }
}
