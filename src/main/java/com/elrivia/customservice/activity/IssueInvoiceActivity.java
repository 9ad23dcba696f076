/*
 * Collects invoice details for the parking flow orders passed in the launching intent and posts
 * them as a signed JSON request. onCreate works out the amount in fen and the list of order ids,
 * then binds the views and sets their defaults. The title radio group decides whether the duty
 * paragraph is shown, checked and sent. Tapping submit validates the form, disables the button,
 * shows the spinner and enqueues an OkHttp call; its callbacks run off the main thread and hand
 * their UI work to a Handler. Code 1000 closes the screen; any other reply or a failure restores
 * the form.
 */
package com.elrivia.customservice.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.Invoice;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingFlowOrder;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.elrivia.customservice.utils.BusinessUtil;
import com.elrivia.customservice.utils.SignUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The activity is its own click listener so onClick can route by view id; in this class only the
 * submit button registers it.
 */
public class IssueInvoiceActivity extends AppCompatActivity implements View.OnClickListener {

    private RadioGroup titleRadioGroup;
    private RadioButton companyRadio;
    private RadioButton personalRadio;
    private EditText titleField;
    private ConstraintLayout dutyParagraphLayout;
    private EditText dutyParagraphField;
    private TextView contentView;
    private TextView valueView;
    private EditText moreInfoField;
    private EditText emailField;
    private Button submitButton;
    private View progressView;

    /**
     * Created in bindViews on the thread running onCreate, so Runnables posted from the OkHttp
     * callbacks run on the main thread, where views may be touched.
     */
    private Handler handler;

    /**
     * Invoice total in fen (hundredths of a yuan), shown as amount / 100.0 and sent unchanged as
     * invoiceAmount; it stays 0 when the intent carries no orders.
     */
    private int amount;

    /**
     * Ids of the intent's orders, kept in their given order and sent as flowOrderIds; the list
     * stays empty when the extra is missing.
     */
    private List<String> flowOrderIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is keyed by the ParkingFlowOrder class name; a null result skips both the
        // amount and the id list.
        ArrayList<ParkingFlowOrder> parkingFlowOrders = (ArrayList<ParkingFlowOrder>) getIntent().getSerializableExtra(ParkingFlowOrder.class.getName());
        if (parkingFlowOrders != null) {
            // Rounded to the nearest fen, so a sum of 256.03 stays 25603 and not 25602.
            amount = (int) Math.round(BusinessUtil.calculateMoneySum(parkingFlowOrders) * 100.0);
            for (ParkingFlowOrder order : parkingFlowOrders) {
                flowOrderIds.add(order.getFlowOrderId());
            }
        }
        // The layout must be set before bindViews, whose findViewById calls need it, and
        // initDefaults runs last because it writes to the bound views.
        setContentView(R.layout.activity_issue_invoice);
        bindViews();
        initDefaults();
    }

    private void bindViews() {
        titleRadioGroup = findViewById(R.id.invoice_title_radio);
        companyRadio = findViewById(R.id.invoice_title_company);
        personalRadio = findViewById(R.id.invoice_title_personal);
        titleField = findViewById(R.id.invoice_title);
        dutyParagraphLayout = findViewById(R.id.layout_duty_paragraph);
        dutyParagraphField = findViewById(R.id.duty_paragraph);
        contentView = findViewById(R.id.invoice_content);
        valueView = findViewById(R.id.invoice_value);
        moreInfoField = findViewById(R.id.more_info);
        emailField = findViewById(R.id.email);
        submitButton = findViewById(R.id.submit);
        progressView = findViewById(R.id.login_progress);

        submitButton.setOnClickListener(this);

        // Switches the form between personal and company titles: only the company case shows the
        // duty paragraph row, and each case swaps the title hint. Any other id leaves the form
        // unchanged.
        titleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.invoice_title_personal:
                        dutyParagraphLayout.setVisibility(View.GONE);
                        titleField.setHint(R.string.please_input_your_name);
                        break;
                    case R.id.invoice_title_company:
                        dutyParagraphLayout.setVisibility(View.VISIBLE);
                        titleField.setHint(R.string.please_input_invoice_title);
                        break;
                }
            }
        });
        handler = new Handler();
    }

    private void initDefaults() {
        // Converts fen back to yuan for display, so 25603 is formatted as 256.03 by the rmb_n
        // string.
        valueView.setText(getString(R.string.rmb_n, amount / 100.0));
        contentView.setText(R.string.parking_fee);
        // Checking the personal button after the listener is attached fires that listener, so the
        // screen opens with the duty paragraph hidden and the name hint in place.
        personalRadio.setChecked(true);
    }
    /**
     * Fades the progress view in or out over the system's short animation time; visibility is set
     * both before and when the animation ends, so a faded-out spinner finishes as GONE.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the submit id is acted on.
        if (v.getId() == R.id.submit) {
            submitInvoice();
        }
    }

    private void submitInvoice() {
        // Validation stops at the first empty required field: the title, then the duty paragraph
        // (company titles only), then the email; the more-info field may be empty. The title toast
        // depends on which radio button is checked.
        if (TextUtils.isEmpty(titleField.getText())) {
            switch (titleRadioGroup.getCheckedRadioButtonId()) {
                case R.id.invoice_title_personal:
                    Toast.makeText(this, R.string.please_input_your_name, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.invoice_title_company:
                    Toast.makeText(this, R.string.please_input_invoice_title, Toast.LENGTH_SHORT).show();
                    break;
            }
            return;
        }
        if (titleRadioGroup.getCheckedRadioButtonId() == R.id.invoice_title_company
                && TextUtils.isEmpty(dutyParagraphField.getText())) {
            Toast.makeText(this, R.string.please_input_duty_paragraph, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(emailField.getText())) {
            Toast.makeText(this, R.string.please_input_your_email, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled before the request so repeated taps cannot send duplicates. Failure and any
        // code other than 1000 re-enable it; code 1000 closes the screen instead.
        submitButton.setEnabled(false);
        showProgress(true);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        RequestParam params = new RequestParam();
        Invoice invoice = new Invoice();
        // The title type is encoded as "0" for company and "1" for personal, the same codes sent
        // below as invoiceType.
        invoice.setHeadUpType(String.valueOf(titleRadioGroup.getCheckedRadioButtonId() == R.id.invoice_title_company ? 0 : 1));
        invoice.setInvoiceHead(titleField.getText().toString());
        // The duty paragraph is copied only for company titles, and the map below reads
        // dutyParagraph from this object rather than from the field.
        if (titleRadioGroup.getCheckedRadioButtonId() == R.id.invoice_title_company) {
            invoice.setDutyParagraph(dutyParagraphField.getText().toString());
        }
        invoice.setInvoiceContents(contentView.getText().toString());
        invoice.setInvoiceAmount(amount);
        invoice.setMoreInformation(moreInfoField.getText().toString());
        invoice.setEmail(emailField.getText().toString());
        // The request body is this map, not the Invoice; the title, content, extra info and email
        // go in as the widgets' current text, read at submit time.
        Map<String, Object> map = new HashMap<>();
        map.put("flowOrderIds", flowOrderIds);
        map.put("invoiceType", titleRadioGroup.getCheckedRadioButtonId() == R.id.invoice_title_company ? "0" : "1");
        map.put("invoiceHead", titleField.getText());
        map.put("dutyParagraph", invoice.getDutyParagraph());
        map.put("invoiceContents", contentView.getText());
        map.put("invoiceAmount", amount);
        map.put("moreInformation", moreInfoField.getText());
        map.put("email", emailField.getText());
        params.setBody(map);
        // Signing comes after setBody, so SignUtil.signParam receives params with the body already
        // in place.
        params.setSign(SignUtil.signParam(params));

        RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(params));
        Logger.d("====submitInvoiceRequest====url======" + ServerUrls.getInstance(this).getIssueInvoice());
        // The Authorization header carries the token stored in AuthorityState, and the URL comes
        // from the ServerUrls instance.
        Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getIssueInvoice())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)
                .build();
        Logger.d("====submitInvoiceRequest====formBody======" + JSON.toJSONString(formBody));

        // enqueue runs the call on OkHttp worker threads, and both callbacks run there too, which
        // is why every UI change is posted through handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====submitInvoiceRequest====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        submitButton.setEnabled(true);
                        showProgress(false);
                        Toast.makeText(IssueInvoiceActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body().string();
                Logger.d("====submitInvoiceRequest====bodyStr======" + bodyStr);
                // The response body is parsed as a RequestParam with a String body. Code "1000"
                // closes the screen; "2000" and any other code are shown as a refusal.
                final RequestParam<String> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<String>>(){});
                if (result == null) {
                    // A body that does not parse is routed to onFailure, giving the same
                    // network-error toast and restored form as a transport failure.
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()) {
                    case "2000":
                    default:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                                submitButton.setEnabled(true);
                                Toast.makeText(IssueInvoiceActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    // On success the button stays disabled: the message toast is queued, the main
                    // thread sleeps 500 ms, then the spinner is hidden and the activity finishes.
                    case "1000":
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(IssueInvoiceActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                                SystemClock.sleep(500);
                                showProgress(false);
                                finish();
                            }
                        });
                        break;
                }
            }
        });
    }
}
