/*
 * Shows each ParkingOrder as a parking record with order number, lot name parsed from the order's
 * lot JSON, plate in a color chosen by plate code, arrival time and either the parked duration or
 * an in-the-parking label. Cost and pay status are filled in only for records with a leave time.
 * The pay button starts payment through BusinessUtil.getPaymentURL only when the order reports
 * that it needs payment. A click on the rest of the row opens OrderDetailActivity with the order
 * as an extra.
 */
package com.elrivia.customservice.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.OrderDetailActivity;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingLotInfo;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingOrder;
import com.elrivia.customservice.utils.BusinessUtil;
import com.elrivia.customservice.utils.Timespan;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ParkingOrder} as a parking record.
 */
public class ParkingRecordListAdapter
        extends RecyclerView.Adapter<ParkingRecordListAdapter.ViewHolder> {

    private final List<ParkingOrder> records;
    private Context context;
    private Handler handler = new Handler();

    public ParkingRecordListAdapter(List<ParkingOrder> items) {
        records = items;
    }

    @Override
    public ParkingRecordListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for binding and the click handlers; it is set before any bind because RecyclerView
        // creates a holder before binding it.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_parking_record, parent, false);
        return new ParkingRecordListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ParkingRecordListAdapter.ViewHolder holder, int position) {
        holder.mItem = records.get(position);
        holder.orderNo.setText(holder.mItem.getParkingOrderNo());
        // The lot details are stored on the order as a JSON string and are parsed again on each
        // bind.
        ParkingLotInfo parkingLotInfo = JSON.parseObject(holder.mItem.getParkingLotInfo(), ParkingLotInfo.class);

        holder.parkingLotName.setText(parkingLotInfo.getLotName());
        holder.plateNo.setText(holder.mItem.getCarLicenseNumber());
        holder.parkingTime.setText(DateFormat.format("yyyy/MM/dd kk:mm:ss", holder.mItem.getArriveTime()));
        // A leave time of 0 means the car is still parked and shows the label instead. Otherwise
        // the span from arrival to leave is formatted as kk:mm by Timespan.
        String dur = holder.mItem.getLeaveTime() == 0 ?
                this.context.getResources().getString(R.string.in_the_parking) :
                Timespan.format("kk:mm", Timespan.sub(holder.mItem.getLeaveTime(), holder.mItem.getArriveTime())).toString();
        holder.parkingDuration.setText(dur);

        // Cost and payment state are shown only for finished records; a car still parked shows
        // neither.
        if (holder.mItem.getLeaveTime() > 0){
            // The stored amount is divided by 100 before formatting, e.g. 3600 is shown through
            // rmb_n as 36.00.
            holder.orderCost.setText(this.context.getString(R.string.rmb_n,holder.mItem.getFlowsAfterDiscountMoney()/100.0));
            // Pay status 1 shows the payed string; every other value, including 0, shows unpaid.
            if (holder.mItem.getFlowsPayStatus() == 1){
                holder.payType.setText(R.string.payed);
            } else {
                holder.payType.setText(R.string.unpaid);
            }
        } else {
            // Both fields are cleared for a car that is still parked, since a recycled holder
            // would otherwise keep the cost and status of the row it showed before.
            holder.orderCost.setText("");
            holder.payType.setText("");
        }

        // Plate code 1 and any code outside 2 to 4 keep blue; codes 2, 3 and 4 give yellow, white
        // and dark gray.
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
        holder.plateNo.setTextColor(plateColor);

        // Click handlers read holder.mItem at click time and are replaced on each bind, so a
        // recycled row acts on the order it currently shows.
        holder.payNow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Only an order that still needs payment is paid, as on the detail screen.
                if (holder.mItem.needPay()) {
                    BusinessUtil.getPaymentURL(context, holder.mItem.getParkingOrderId());
                }
            }
        });
        holder.mView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context, OrderDetailActivity.class);
                // The whole order travels in the intent under ParkingOrder.PARKING_ORDER, so
                // ParkingOrder must be a type that an Intent extra accepts.
                intent.putExtra(ParkingOrder.PARKING_ORDER, holder.mItem);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(ParkingRecordListAdapter.ViewHolder holder) {
        // A tag on the row view, if set, must be a ValueAnimator; it is cancelled when the row
        // leaves the window.
        if(holder.mView.getTag() != null)
            ((ValueAnimator) holder.mView.getTag()).cancel();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemCount() {
        return records.size();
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
        public ParkingOrder mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            orderNo = view.findViewById(R.id.order_no);
            parkingLotName = view.findViewById(R.id.plate_no);
            plateNo = view.findViewById(R.id.card_cost);
            parkingDuration = view.findViewById(R.id.parking_duration);
            parkingTime = view.findViewById(R.id.parking_time);
            payNow = view.findViewById(R.id.pay_now);
            payType = view.findViewById(R.id.pay_type);
            payChannel = view.findViewById(R.id.pay_channel);
            orderCost = view.findViewById(R.id.cost);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + orderNo.getText() + "'";
        }
    }

    public interface OnSelectedChangeListener {
        public void onSelectedNumberChange(int num);
    }
}
