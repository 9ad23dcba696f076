/*
 * Lists parking lot areas as a flat list in which the level value decides the look. Low levels
 * appear as grey headings without indent; higher or missing levels appear as black, indented
 * entries that can be tapped. A tap on such an entry passes its position to the listener given in
 * the constructor, and the adapter itself does not track which entry is selected. Every bind
 * resets the colour and indent before the heading style is applied, because recycled holders keep
 * what the previous row set.
 */
package com.elrivia.customservice.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.R;
import com.elrivia.customservice.datamodel.jsonmodel.LotArea;
import com.elrivia.customservice.utils.MeasureUnitUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class LotAreaListAdapter extends RecyclerView.Adapter<LotAreaListAdapter.ViewHolder> {

    private final List<LotArea> lotAreas;
    private Context context;
    private int selectedPosition = -1;
    private boolean selectionEnabled = false;
    private OnSelectedChangeListener selectedChangeListener = null;
    private Handler handler = new Handler();
    private Pattern timePattern = Pattern.compile("[0-9]{1,2}:[0-9]{1,2}");
    private ExecutorService executor = Executors.newCachedThreadPool();

    public LotAreaListAdapter(List<LotArea> lotAreas, OnSelectedChangeListener selectedChangeListener) {
        this.lotAreas = lotAreas;
        this.selectedChangeListener = selectedChangeListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_lot_area, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.mItem = lotAreas.get(position);
        holder.lotAreaName.setText(holder.mItem.getAreaName());
        // Defaults come first: black text and a 10dp left indent, converted to pixels for the
        // current screen, while the other padding sides are kept.
        holder.lotAreaName.setTextColor(Color.BLACK);
        holder.lotAreaName.setPadding((int) MeasureUnitUtil.dip2px(context, 10), holder.lotAreaName.getPaddingTop(),
                holder.lotAreaName.getPaddingRight(), holder.lotAreaName.getPaddingBottom());
        // Areas with a level below 4 are shown grey and without indent, and cannot be selected
        if (!TextUtils.isEmpty(holder.mItem.getLevel()) &&
                Integer.parseInt(holder.mItem.getLevel()) < 4) {
            holder.lotAreaName.setPadding(0, holder.lotAreaName.getPaddingTop(),
                    holder.lotAreaName.getPaddingRight(), holder.lotAreaName.getPaddingBottom());
            holder.lotAreaName.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click repeats the level test, so a heading row ignores taps even though it
                // has a listener. For example, level "2" is ignored, while level "5", an empty
                // level or a null level reports its position. The level must be empty or an
                // integer string, or parseInt fails both here and at bind time.
                if (!TextUtils.isEmpty(holder.mItem.getLevel()) &&
                        Integer.parseInt(holder.mItem.getLevel()) < 4) {
                    return;
                }
                if (selectedChangeListener != null) {
                    // The position is the one captured at bind time, and it is reported only when
                    // a listener was given.
                    selectedChangeListener.onSelectedNumberChange(position);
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
        return lotAreas.size();
    }

    /**
     * Receives the adapter position of a tapped entry whose level is empty or at least 4.
     */
    public interface OnSelectedChangeListener {
        public void onSelectedNumberChange(int selectedPosition);
    }

    /**
     * Holds the single name view of one row and the area bound to it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final TextView lotAreaName;
        public LotArea mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            lotAreaName = (TextView) view.findViewById(R.id.lot_area_name);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + lotAreaName.getText() + "'";
        }

    }
}
