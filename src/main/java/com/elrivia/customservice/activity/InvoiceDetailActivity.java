/*
 * Shows one invoice in a read-only form; the invoice comes as an extra keyed by the Invoice class
 * name. onCreate reads that extra before setting any layout, and when there is no invoice it
 * returns without calling initViews or bindInvoice. bindInvoice fills the views that initViews
 * looked up.
 */
package com.elrivia.customservice.activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrivia.customservice.R;
import com.elrivia.customservice.datamodel.jsonmodel.Invoice;

public class InvoiceDetailActivity extends AppCompatActivity {

    private RadioGroup invoiceTitleRadio;
    private TextView invoiceTitle;
    private ConstraintLayout layoutDutyParagraph;
    private TextView dutyParagraph;
    private TextView invoiceContent;
    private TextView invoiceValue;
    private TextView moreInfo;
    private TextView email;
    private RadioButton invoiceTitleCompany;
    private RadioButton invoiceTitlePersonal;
    private TextView requestTime;
    private TextView invoiceLink;
    private Invoice invoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen depends on this extra; without it no layout is set.
        invoice = (Invoice) getIntent().getSerializableExtra(Invoice.class.getName());
        if (invoice == null) {
            return;
        }
        setContentView(R.layout.activity_invoice_detail);

        initViews();

        bindInvoice();
    }

    private void initViews() {
        invoiceTitleRadio = findViewById(R.id.invoice_title_radio);
        invoiceTitleCompany = findViewById(R.id.invoice_title_company);
        invoiceTitlePersonal = findViewById(R.id.invoice_title_personal);
        invoiceTitle = findViewById(R.id.invoice_title);
        layoutDutyParagraph = findViewById(R.id.layout_duty_paragraph);
        dutyParagraph = findViewById(R.id.duty_paragraph);
        invoiceContent = findViewById(R.id.invoice_content);
        invoiceValue = findViewById(R.id.invoice_value);
        moreInfo = findViewById(R.id.more_info);
        email = findViewById(R.id.email);
        requestTime = findViewById(R.id.request_time);
        invoiceLink = findViewById(R.id.invoice_link);
    }

    private void bindInvoice() {
        // The group and both title buttons are disabled, so the saved title type is shown but
        // cannot be changed.
        invoiceTitleRadio.setEnabled(false);
        // Type "0" checks the company title and fills the duty paragraph. Type "1" checks the
        // personal title and hides the duty paragraph row. Any other value checks neither button
        // and leaves the row as laid out.
        switch (invoice.getInvoiceType()) {
            case "0":
                invoiceTitleCompany.setChecked(true);
                dutyParagraph.setText(invoice.getDutyParagraph());
                break;

            case "1":
                invoiceTitlePersonal.setChecked(true);
                layoutDutyParagraph.setVisibility(View.GONE);
                break;
        }
        invoiceTitleCompany.setEnabled(false);
        invoiceTitlePersonal.setEnabled(false);
        invoiceTitle.setText(invoice.getInvoiceHead());
        invoiceContent.setText(invoice.getInvoiceContents());
        // The fraction is dropped before dividing by 100. For example, 1250 shows as 12.50.
        invoiceValue.setText(getString(R.string.rmb_n, invoice.getInvoiceAmount().intValue() / 100d));
        moreInfo.setText(invoice.getMoreInformation());
        email.setText(invoice.getEmail());
        requestTime.setText(DateFormat.format("yyyy-MM-dd kk:mm", invoice.getApplicationTime()));
        invoiceLink.setText(invoice.getInvoiceLink());
    }

}
