/*
 * Shows payment orders in a RecyclerView, one row per FlowOrder with its order number, a line
 * joining the payment channel label to the payment time, and the discounted amount.
 * onCreateViewHolder inflates the row and keeps the parent's Context, which onBindViewHolder then
 * uses for string lookups, so a row must be created before any bind. The list given to the
 * constructor is held by reference, and getItemCount reads its size on each call.
 */
package com.elrivia.customservice.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.R;
import com.elrivia.customservice.datamodel.jsonmodel.FlowOrder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class PaymentRecordListAdapter extends RecyclerView.Adapter<PaymentRecordListAdapter.ViewHolder> {
    /**
     * Shared with the caller; edits to it appear only after the caller notifies the adapter.
     */
    private final List<FlowOrder> orders;

	public PaymentRecordListAdapter(List<FlowOrder> orders) {
		this.orders = orders;
	}

    private int selectedPosition = -1;
    private boolean selectable = false;

    /**
     * Replaced by each onCreateViewHolder call with the parent's Context, then read by binding for
     * resources.
     */
    private Context context;
    private OnSelectedChangeListener selectedChangeListener = null;
    public interface OnSelectedChangeListener{
        public void onSelectedNumberChange(int number);

    }

    private Handler handler = new Handler();
    //时分正则式
    private Pattern timePattern = Pattern.compile("[0-9]{1,2}:[0-9]{1,2}");
	private ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_payment_record, parent, false);


        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = orders.get(position);
        holder.orderNo.setText(holder.mItem.getFlowOrderNumber());
        String channel = null;
        // Channel codes are compared as strings: "1" and "3" both give the WeChat label, "2" gives
        // the Alipay label, and any other code gives the cash label. A null code throws from the
        // switch.
        switch (holder.mItem.getPaymentChannel()){
            case "1":
                channel = context.getResources().getString(R.string.wechat);
                break;
            case "2":
                channel = context.getResources().getString(R.string.ali_pay);
                break;
            case "3":
                channel = context.getResources().getString(R.string.wechat);
                break;
            default:
                channel = context.getResources().getString(R.string.cash);
                break;
        }
        // The label and the time are joined with no separator between them. The kk pattern is the
        // 1 to 24 hour field, so a payment at midnight prints as 24:00:00.
        holder.payTypeParkingTime.setText(channel + DateFormat.format("yyyy/MM/dd kk:mm:ss", holder.mItem.getPaymentTime()));
        // The stored amount is in hundredths, so 1250 is shown as 12.50 through rmb_n.
        holder.cost.setText(context.getString(R.string.rmb_n , holder.mItem.getAfterDiscountMoney()/100.0));

    }

    /**
     * Cancels a ValueAnimator held as the row view's tag, so it does not keep running on a row
     * that has left the screen. Any other tag type fails the cast.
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
        return orders.size();
    }


    /**
     * Looks up the three text views once per inflated row, so binding only sets text; mItem is
     * replaced on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView orderNo;
        public final TextView payTypeParkingTime;//缴费方式加停车时间
        public final TextView cost;
        public FlowOrder mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            orderNo = (TextView) view.findViewById(R.id.order_no);
            payTypeParkingTime = (TextView) view.findViewById(R.id.pay_type_parking_time);
            cost = (TextView) view.findViewById(R.id.cost);
        }

        /**
         * Appends the shown order number, in quotes, to the default holder string.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + orderNo.getText() + "'";
        }
    }
}
