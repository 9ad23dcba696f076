/*
 * Shows a licence plate one character per cell: the StringBuffer's capacity fixes the number of
 * cells and its length the number that are filled. append and delete edit the shared buffer and
 * then rebind every cell. On each bind one cell takes focus, which is the first empty cell, or the
 * last cell once the buffer is full. Releasing a touch on a cell passes that cell's text view and
 * position to the listener given at construction.
 */
package com.elrivia.customservice.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * 车牌号逐字显示适配器
 */
public class PlateSplitListAdapter extends RecyclerView.Adapter<PlateSplitListAdapter.ViewHolder> {
    /**
     * Shared with the caller. Its capacity sets the cell count, so anything that changes the
     * capacity also changes the grid.
     */
    private final StringBuffer plateLetters;

	public PlateSplitListAdapter(StringBuffer plateLetters, OnSelectedChangeListener listener) {
        this.plateLetters = plateLetters;
        this.selectedChangeListener = listener;
	}

    private int selectedPosition = -1;
    private boolean selectable = false;

    private Context context;
    private OnSelectedChangeListener selectedChangeListener = null;

	public interface OnSelectedChangeListener {  //点击某一位车牌字符时回调
		public void onSelectedNumberChange(View view, int position);

	}

    private Handler handler = null;
    //时分正则式
    private Pattern timePattern = Pattern.compile("[0-9]{1,2}:[0-9]{1,2}");
	private ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_plate_no, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

	    // Every cell is first made unfocusable, because a recycled view may still be focusable
	    // from an earlier bind.
	    holder.mView.setFocusable(false);
	    // Example with capacity 8: with 3 letters the cell at position 3 takes focus; with all 8
	    // letters there is no empty cell, so position 7, the last, takes focus.
	    if (plateLetters.length() == plateLetters.capacity()) {
		    if (plateLetters.length()-1 == position) {
			    holder.mView.setFocusable(true);
			    holder.mView.requestFocus();
			    Logger.d("onBindViewHolder===capacity==plateLetters.length()====" + plateLetters.length() + " plateLetters.capacity()= " + plateLetters.capacity() + " position " + position);
			    Logger.d("onBindViewHolder======requestFocus===" + position);
		    }
	    } else {
		    if(plateLetters.length() == position) {
			    Logger.d("onBindViewHolder=====plateLetters.length()====" + plateLetters.length() + " plateLetters.capacity()= " + plateLetters.capacity() + " position " + position);
			    Logger.d("onBindViewHolder======requestFocus===" + position);
			    holder.mView.setFocusable(true);
			    holder.mView.requestFocus();

		    }
	    }

	    // Cells at or past the length get empty text, which also clears old text left on a
	    // recycled view.
	    String letter = "";
	    if (position < plateLetters.length()) {
		    letter = String.valueOf(plateLetters.charAt(position));
	    }

	    holder.mPlateNoLetterView.setText(letter);
	    // Each bind sets a new listener that captures the position at bind time. It therefore
	    // depends on every cell being rebound after an edit, which delete and append both do.
	    holder.mView.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
			    // Only the release is consumed; returning false for down and move events leaves
			    // them to the view's default handling.
			    if (event.getAction() == MotionEvent.ACTION_UP) {
				    Logger.d("onTouch=========");
				    if (null != selectedChangeListener) {
					    selectedChangeListener.onSelectedNumberChange(holder.mPlateNoLetterView, position);
				    }
				    return true;
			    }
			    return false;
		    }
	    });

    }

	@Override
	public void onViewDetachedFromWindow(ViewHolder holder) {
		if (holder.mView.getTag() != null) {
			((ValueAnimator) holder.mView.getTag()).cancel();
		}
		super.onViewDetachedFromWindow(holder);
	}

	@Override
    public int getItemCount() {
	    // Uses capacity rather than length, so empty cells are drawn for the letters still to be
	    // entered.
	    return plateLetters.capacity();
    }

	/**
	 * Removes the last letter if there is one. On an empty buffer nothing is removed, but the list
	 * is still refreshed.
	 */
	public void delete() {
		if (plateLetters.length() > 0) {
			plateLetters.deleteCharAt(plateLetters.length() - 1);
		}
		notifyDataSetChanged();
	}


	public void append(CharSequence source) {
		// The check only requires room for one more character. A longer source is appended whole,
		// and StringBuffer then grows its capacity, which also raises getItemCount.
		if (plateLetters.length() < plateLetters.capacity()) {
			plateLetters.append(source);
		}
		notifyDataSetChanged();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mPlateNoLetterView;

		public ViewHolder(View view) {
			super(view);
			mView = view;
			mPlateNoLetterView = (TextView) view.findViewById(R.id.plate_no_letter);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + mPlateNoLetterView.getText() + "'";
		}
	}
}
