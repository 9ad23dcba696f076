/*
 * Lists purchase orders for discount cards, one row per GoodsFlowOrder showing its order number,
 * paid or unpaid state, creation time and due amount. onCreateViewHolder keeps the parent's
 * Context for the lookups done in onBindViewHolder. The list given to the constructor is read
 * live, by position and by size.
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
import com.elrivia.customservice.datamodel.jsonmodel.GoodsFlowOrder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * 作用，购买记录
 */
public class PreferentialBoughtRecordListAdapter extends RecyclerView.Adapter<PreferentialBoughtRecordListAdapter.ViewHolder> {
    /**
     * Caller's list; adapter positions map directly to its indexes.
     */
    private final List<GoodsFlowOrder> goodsOrders;

	public PreferentialBoughtRecordListAdapter(List<GoodsFlowOrder> goodsOrders) {
		this.goodsOrders = goodsOrders;
	}

    private int selectedPosition = -1;
    private boolean selectable = false;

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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_perferential_card_bought_record, parent, false);


        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = goodsOrders.get(position);
        holder.orderNo.setText(holder.mItem.getFlowOrderNumber());
        // Only a pay status of 1 counts as paid; 0 and any other code show the unpaid text. The
        // int overload of setText takes a string resource id.
        holder.payStatus.setText((1 == holder.mItem.getPayStatus()) ? R.string.payed : R.string.unpaid);
        // kk is the 1 to 24 hour field, so an order created at midnight prints as 24:00:00.
        holder.createTime.setText(DateFormat.format("yyyy/MM/dd kk:mm:ss", holder.mItem.getCreateTime()));
        // The due amount is stored in hundredths, so 990 is shown as 9.90 through rmb_n.
        holder.cost.setText(context.getResources().getString(R.string.rmb_n , holder.mItem.getDueAmount()/100.0));

    }

    /**
     * Cancels a ValueAnimator stored as the row's tag when the row leaves the window. A tag of any
     * other type fails the cast.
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
        return goodsOrders.size();
    }


    /**
     * Caches the four text views of the bought-record row; mItem is the order most recently bound
     * to this row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView orderNo;
        public final TextView payStatus;//缴费状态
        public final TextView createTime;
        public final TextView cost;
        public GoodsFlowOrder mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            orderNo = (TextView) view.findViewById(R.id.order_no);
            payStatus = (TextView) view.findViewById(R.id.pay_status);
            createTime = (TextView) view.findViewById(R.id.create_time);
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
