/*
 * Shows each ParkingFlowOrder as a row with order number, lot name parsed from the order's lot
 * JSON, plate in a color chosen by plate code, arrival time, cost and either the parked duration
 * or an in-the-parking label. When selection is enabled, each row shows a checkbox whose toggles
 * update a running selected count and money total, which are pushed to an optional listener.
 * selectAll sets every order's flag at once and takes its total from totalSum, so calTotalSum must
 * run on the current list first. The adapter reads the caller's list directly and keeps no copy.
 */
package com.elrivia.customservice.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.elrivia.customservice.R;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingFlowOrder;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingLotInfo;
import com.elrivia.customservice.utils.BusinessUtil;
import com.elrivia.customservice.utils.Timespan;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ParkingFlowOrder} and makes a call to the
 * specified {@link OnItemSelectedChangeListener}.
 */
public class ParkingFlowOrderListAdapter
        extends RecyclerView.Adapter<ParkingFlowOrderListAdapter.ViewHolder> {

    private final List<ParkingFlowOrder> orders;
    private Context context;
    private OnItemSelectedChangeListener onItemSelectedChangeListener;
    private Handler handler = new Handler();
    /**
     * Read on every bind, so a change takes effect on rows as they are bound again.
     */
    private boolean enableItemSelect;
    /**
     * Running count and total of selected orders, changed by selectAll and by checkbox toggles;
     * each toggle moves totalMoney by that order's amount divided by 100.
     */
    private int selectedCount;
    private double totalMoney;
    /**
     * Total for the whole list, cached by calTotalSum; selectAll(true) copies it into totalMoney,
     * and it stays 0 until calTotalSum has been called.
     */
    private double totalSum;

    public ParkingFlowOrderListAdapter(List<ParkingFlowOrder> items) {
        orders = items;
    }

    /**
     * Must be called again after the list changes, since totalSum is not updated anywhere else and
     * selectAll(true) would otherwise report a stale total.
     */
    public void calTotalSum(){
        this.totalSum = BusinessUtil.calculateMoneySum(orders);
    }

    public void setEnableItemSelect(boolean can){
        this.enableItemSelect = can;
    }

    public void setOnItemSelectedChangeListener(OnItemSelectedChangeListener onItemSelectedChangeListener){
        this.onItemSelectedChangeListener = onItemSelectedChangeListener;
    }

    /**
     * Sets the flag on every order, then replaces the count and total outright rather than
     * adjusting them, so earlier per-row toggles are discarded. With val false both become 0; with
     * true the count is the list size, e.g. 5 orders give 5. Only the data flags change here;
     * checkboxes show them when their rows are bound again.
     */
    public void selectAll(boolean val){
        for (ParkingFlowOrder order :
                orders) {
            order.setSelected(val);
        }
        this.selectedCount = val ? orders.size() : 0;
        this.totalMoney = val? this.totalSum:0;
        if (this.onItemSelectedChangeListener != null){
            this.onItemSelectedChangeListener.onSelectedCountChange(this.selectedCount, this.totalMoney);
        }
    }

    public int getSelectedCount(){
        return this.selectedCount;
    }

    public double getTotalMoney(){
        return this.totalMoney;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for onBindViewHolder, which formats strings with it; RecyclerView creates a holder
        // before binding it, so this is set before use.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_parking_flow_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = orders.get(position);
        holder.orderNo.setText(holder.mItem.getParkingOrderNo());
        ParkingLotInfo parkingLotInfo = JSON.parseObject(holder.mItem.getParkingLotInfo(), ParkingLotInfo.class);

        holder.parkingLotName.setText(parkingLotInfo.getLotName());
        holder.plateNo.setText(holder.mItem.getCarLicenseNumber());
        holder.parkingTime.setText(DateFormat.format("yyyy/MM/dd kk:mm:ss", holder.mItem.getArriveTime()));
        // The stored amount is divided by 100 before formatting, e.g. 1250 is shown through rmb_n
        // as 12.50.
        holder.orderCost.setText(this.context.getString(R.string.rmb_n,holder.mItem.getFlowAfterDiscountMoney()/100.0));
        // The duration is computed even for an order without a leave time, but it is only shown
        // when the leave time is non-zero.
        String dur = Timespan.format("kk:mm", Timespan.sub(holder.mItem.getLeaveTime(), holder.mItem.getArriveTime())).toString();
        // A leave time of 0 marks a car that is still parked, which shows the in-the-parking label
        // instead of a duration.
        String durText = holder.mItem.getLeaveTime() == 0 ?
                this.context.getResources().getString(R.string.in_the_parking) :
                this.context.getResources().getString(R.string.label_park_duration_xx, dur);
        holder.parkingDuration.setText(durText);

        // Plate code 1 and any code outside 2 to 4 keep the blue default; codes 2, 3 and 4 give
        // yellow, white and dark gray.
        int plateColor = Color.BLUE;
        switch (holder.mItem.getCarLiscenseColor()){
            case 1:
                break;
            case 2:
                plateColor = Color.YELLOW;
                break;
            case 3:
                plateColor = Color.WHITE;
                break;
            case 4:
                plateColor = Color.DKGRAY;
                break;
        }

        if (this.enableItemSelect){
            holder.selected.setVisibility(View.VISIBLE);
            // The listener is removed before the checked state is restored from the order, because
            // a recycled holder still carries the previous row's listener and setChecked would
            // fire it, changing the count and total for a row the user never touched.
            holder.selected.setOnCheckedChangeListener(null);
            holder.selected.setChecked(holder.mItem.isSelected());
            holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The flag is written to the order, not just the view, so the state survives
                    // recycling and is restored by the next bind.
                    holder.mItem.setSelected(b);
                    // Count and total are adjusted per toggle, not recomputed. Checking orders of
                    // 1250 and 800 gives count 2 and total 20.5, and unchecking one subtracts its
                    // share again. The total is kept to whole fen, so unchecking every order
                    // leaves 0 rather than a float residue such as -2.8E-14.
                    selectedCount += b ? 1 : -1;
                    totalMoney += b ? (holder.mItem.getFlowAfterDiscountMoney()/100.0) : -(holder.mItem.getFlowAfterDiscountMoney()/100.0);
                    totalMoney = Math.round(totalMoney * 100) / 100.0;
                    if (onItemSelectedChangeListener != null){
                        onItemSelectedChangeListener.onSelectedCountChange(selectedCount, totalMoney);
                    }
                }
            });

        } else {
            // With selection off, the checkbox is hidden and its listener removed, so the row's
            // flag cannot change.
            holder.selected.setVisibility(View.GONE);
            holder.selected.setOnCheckedChangeListener(null);
        }
        holder.plateNo.setTextColor(plateColor);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // A tag on the row view, if set, must be a ValueAnimator; it is cancelled when the row
        // leaves the window so it does not keep running on a detached view.
        if(holder.mView.getTag() != null)
            ((ValueAnimator) holder.mView.getTag()).cancel();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView orderNo;
        public final TextView parkingLotName;
        public final TextView parkingTime;
        public final TextView parkingDuration;
        public final TextView payType;
        public final TextView payChannel;
        public final TextView payNow;
        public final TextView plateNo;
        public final TextView orderCost;
        public final CheckBox selected;
        public ParkingFlowOrder mItem;
        
        public ViewHolder(View view) {
            super(view);
            mView = view;
            orderNo = view.findViewById(R.id.order_no);
            parkingLotName = view.findViewById(R.id.parking_lot);
            plateNo = view.findViewById(R.id.plate_no);
            parkingDuration = view.findViewById(R.id.parking_duration);
            parkingTime = view.findViewById(R.id.parking_time);
            payNow = view.findViewById(R.id.pay_now);
            payType = view.findViewById(R.id.pay_type);
            payChannel = view.findViewById(R.id.pay_channel);
            orderCost = view.findViewById(R.id.cost);
            selected = view.findViewById(R.id.selected);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + orderNo.getText() + "'";
        }
    }

        public interface OnItemSelectedChangeListener {
        void onSelectedCountChange(int selectedCount, double totalMoney);
    }
}
