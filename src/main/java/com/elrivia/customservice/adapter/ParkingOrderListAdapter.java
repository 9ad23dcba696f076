/*
 * Shows each ParkingOrder as a row with order number, lot name parsed from the order's lot JSON,
 * plate in a color chosen by plate code, arrival time and a status. The status reads
 * in-the-parking when no leave time is set and unpaid otherwise. The pay button passes the order
 * id to BusinessUtil.getPaymentURL, and a click anywhere else on the row opens OrderDetailActivity
 * with the order attached as an extra. Both click handlers read the holder's current item when
 * clicked, so a recycled row acts on the order it now shows.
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

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ParkingOrder}.
 */
public class ParkingOrderListAdapter
        extends RecyclerView.Adapter<ParkingOrderListAdapter.ViewHolder> {

    private final List<ParkingOrder> orders;
    private int selectedPosition = -1;
    private boolean selectable = false;
    private Context context;
    private OnSelectedChangeListener onSelectedChangeListener = null;
    private Handler handler = new Handler();
    private Pattern timePattern = Pattern.compile("[0-9]{1,2}:[0-9]{1,2}");
    private ExecutorService executorService = Executors.newCachedThreadPool();

    public ParkingOrderListAdapter(List<ParkingOrder> items) {
        orders = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for binding, payment and starting the detail screen; it is set before any bind
        // because RecyclerView creates a holder before binding it.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = orders.get(position);
        holder.orderNo.setText(holder.mItem.getParkingOrderNo());
        // The lot details are stored on the order as a JSON string and are parsed again on each
        // bind.
        ParkingLotInfo parkingLotInfo = JSON.parseObject(holder.mItem.getParkingLotInfo(), ParkingLotInfo.class);

        holder.parkingLotName.setText(parkingLotInfo.getLotName());
        holder.plateNo.setText(holder.mItem.getCarLicenseNumber());
        holder.parkingTime.setText(DateFormat.format("yyyy/MM/dd kk:mm:ss", holder.mItem.getArriveTime()));
        // A leave time of 0 marks a car that is still parked; any other value is shown as unpaid.
        holder.orderStatus.setText(holder.mItem.getLeaveTime() == 0 ? R.string.in_the_parking : R.string.unpaid);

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

        // Handlers are set again on every bind, replacing those of the row this holder showed
        // before.
        holder.payNow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                pay(holder.mItem.getParkingOrderId());
            }
        });
        holder.mView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context, OrderDetailActivity.class);
                // ParkingOrder must be a type that an Intent extra accepts, since the whole order
                // travels under ParkingOrder.PARKING_ORDER.
                intent.putExtra(ParkingOrder.PARKING_ORDER, holder.mItem);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // A tag on the row view, if set, must be a ValueAnimator; it is cancelled when the row
        // leaves the window.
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
        public final TextView orderStatus;
        public final TextView plateNo;
        public final TextView payNow;
        public ParkingOrder mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            orderNo = view.findViewById(R.id.order_no);
            parkingLotName = view.findViewById(R.id.plate_no);
            plateNo = view.findViewById(R.id.card_cost);
            orderStatus = view.findViewById(R.id.order_status);
            parkingTime = view.findViewById(R.id.parking_time);
            payNow = view.findViewById(R.id.pay_now);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + orderNo.getText() + "'";
        }
    }

    public interface OnSelectedChangeListener {
        public void onSelectedNumberChange(int num);
    }

    /**
     * Payment is handed to BusinessUtil with the adapter's context and the order id. That context
     * comes from onCreateViewHolder, so it is only set once a row has been created.
     */
    private void pay(String orderId){
        BusinessUtil.getPaymentURL(context, orderId);
    }


}
