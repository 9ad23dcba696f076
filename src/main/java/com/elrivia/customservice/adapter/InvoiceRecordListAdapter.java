/*
 * Lists invoice requests with their time, status, type, content and amount, and opens a detail
 * screen for the invoice that is tapped. Each row is filled from the list given to the
 * constructor. The invoice is passed to the detail activity with its class name as the extra key.
 * The context taken when rows are created provides the amount string and starts the activity.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.InvoiceDetailActivity;
import com.elrivia.customservice.datamodel.jsonmodel.Invoice;

import java.util.List;

public class InvoiceRecordListAdapter extends RecyclerView.Adapter<InvoiceRecordListAdapter.ViewHolder> {

    private final List<Invoice> invoices;

    private Context context;
    private Handler handler = new Handler();

    public InvoiceRecordListAdapter(List<Invoice> invoices) {
        this.invoices = invoices;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_invoice_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.mItem = invoices.get(position);
        // android.text.format.DateFormat reads "kk" as "HH", so a request at midnight shows 00:00:00.
        holder.requestTime.setText(DateFormat.format("yyyy/MM/dd kk:mm:ss", holder.mItem.getApplicationTime()));
        // A status of exactly 1 shows as invoiced, and any other value shows as not invoiced; the
        // status must be non-null, since intValue is called on it.
        holder.state.setText(holder.mItem.getInvoiceStatus().intValue() == 1 ? R.string.invoiced : R.string.not_invoiced);
        // Only the string "1" means a personal invoice. Any other value, null included, shows as
        // enterprise, because equals is called on the literal.
        holder.invoiceType.setText("1".equals(holder.mItem.getInvoiceType()) ? R.string.personal_non_enterprise : R.string.enterprise);
        holder.invoiceContent.setText(holder.mItem.getInvoiceContents());
        // The amount is stored in cents
        holder.invoiceValue.setText(context.getResources().getString(R.string.rmb_n, holder.mItem.getInvoiceAmount().intValue() / 100d));
        // The whole row is clickable. The handler reads the holder's current invoice, so a
        // recycled row opens the invoice bound last.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, InvoiceDetailActivity.class);
                intent.putExtra(Invoice.class.getName(), holder.mItem);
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
        return invoices.size();
    }

    /**
     * Holds the five text views of one row and the invoice bound to it; toString adds the amount
     * text for debugging.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final TextView requestTime;
        public final TextView state;
        public final TextView invoiceType;
        public final TextView invoiceContent;
        public final TextView invoiceValue;
        public Invoice mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            requestTime = (TextView) view.findViewById(R.id.request_time);
            invoiceType = (TextView) view.findViewById(R.id.invoice_type);
            invoiceContent = (TextView) view.findViewById(R.id.invoice_content);
            state = (TextView) view.findViewById(R.id.state);
            invoiceValue = (TextView) view.findViewById(R.id.invoice_value);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + invoiceValue.getText() + "'";
        }

    }
}
