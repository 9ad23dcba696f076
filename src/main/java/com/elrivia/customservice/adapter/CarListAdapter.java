/*
 * Shows bound cars with plate number, bind date and park count, and opens a detail screen when a
 * car's view-info label is tapped. The adapter reads straight from the list passed in, so changes
 * to that list appear only after the caller notifies it. The context taken in onCreateViewHolder
 * is used both to format strings and to start the activity.
 */
package com.elrivia.customservice.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.CarDetailActivity;
import com.elrivia.customservice.datamodel.jsonmodel.CarInfo;

import java.util.List;

public class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.ViewHolder> {

    private final List<CarInfo> carInfos;
    private Context context;
    private Handler handler = new Handler();

    public CarListAdapter(List<CarInfo> carInfos) {
        this.carInfos = carInfos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_carinfo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The current car is kept on the holder, so the click handler opens the car bound most
        // recently, even after the row is recycled.
        holder.mItem = carInfos.get(position);
        holder.plateNo.setText(holder.mItem.getCarLicenseNum());
        holder.bandedTime.setText(context.getResources()
                .getString(R.string.banded_time_yyyy_mm_dd, DateFormat.format("yyyy/MM/dd", holder.mItem.getBindTime())));
        // The park count is put into the localized parked-n-times string.
        holder.parkedTimes.setText(context.getResources()
                .getString(R.string.parked_n_times, holder.mItem.getParkCount()));
        // Only the view-info label is clickable; taps elsewhere on the row do nothing.
        holder.viewCarInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, CarDetailActivity.class);
                // The extra key is the model's fully qualified class name, written as a literal;
                // the detail screen must read the car under this same key.
                intent.putExtra("com.elrivia.customservice.datamodel.jsonmodel.CarInfo", holder.mItem);
                context.startActivity(intent);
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

    /**
     * Holds one row's views, found once at creation, and the car last bound to it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final ImageView carImg;
        public final TextView plateNo;
        public final TextView bandedTime;
        public final TextView parkedTimes;
        public final TextView viewCarInfo;
        public CarInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            carImg = view.findViewById(R.id.img_car);
            plateNo = (TextView) view.findViewById(R.id.plate_no);
            bandedTime = (TextView) view.findViewById(R.id.banded_time);
            parkedTimes = (TextView) view.findViewById(R.id.parked_times);
            viewCarInfo = (TextView) view.findViewById(R.id.view_car_info);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + plateNo.getText() + "'";
        }

    }
}
