/*
 * Shows each ParkingLot as a row with its name, address, distance in kilometres and count of free
 * berths. The only interaction is a click on the navigation view, which reports the row's position
 * to the listener passed to the constructor. That listener may be null, in which case clicks do
 * nothing.
 */
package com.elrivia.customservice.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.R;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingLot;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ParkingLot} and makes a call to the
 * specified {@link OnSelectedChangeListener}.
 */
public class ParkingLotListAdapter
        extends RecyclerView.Adapter<ParkingLotListAdapter.ViewHolder> {

    private final List<ParkingLot> parkingLots;
    private int selectedPosition = -1;
    private boolean selectable = false;
    private Context context;
    private OnSelectedChangeListener onSelectedChangeListener = null;
    private Handler handler = new Handler();
    private Pattern timePattern = Pattern.compile("[0-9]{1,2}:[0-9]{1,2}");
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public ParkingLotListAdapter(List<ParkingLot> items, OnSelectedChangeListener onSelectedChangeListener) {
        parkingLots = items;
        this.onSelectedChangeListener = onSelectedChangeListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for onBindViewHolder, which reads resources through it.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_parking_lot, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = parkingLots.get(position);
        holder.parkingLotName.setText(holder.mItem.getLotName());
        holder.address.setText(holder.mItem.getAddress());
        // The distance is divided by 1000 for the km string, e.g. 2500 gives 2.5 through
        // xx_km_from_you.
        holder.distance.setText(context.getResources().getString(R.string.xx_km_from_you, holder.mItem.getDistance() / 1000.0));
        holder.unOcuppiedNum.setText(context.getResources().getString(R.string.unocuppied_berth_num_xx, holder.mItem.getFreeBerthCount()));

        // The click reports the position this row had when it was bound. A new listener replaces
        // the old one on each bind, so a recycled row reports its new position.
        holder.navigation.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if (null != onSelectedChangeListener){
                    onSelectedChangeListener.onSelectedNumberChange(position);
                }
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
        return parkingLots.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView parkingLotName;
        public final TextView address;
        public final TextView distance;
        public final TextView unOcuppiedNum;
        public final TextView navigation;
        public ParkingLot mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            parkingLotName = view.findViewById(R.id.plate_no);
            address = view.findViewById(R.id.address);
            distance = view.findViewById(R.id.distance);
            navigation = view.findViewById(R.id.view_car_info);
            unOcuppiedNum = view.findViewById(R.id.unocuppied_num);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + parkingLotName.getText() + "'";
        }
    }

    /**
     * Receives the adapter position of the lot whose navigation view was clicked.
     */
    public interface OnSelectedChangeListener {
        public void onSelectedNumberChange(int num);
    }
}
