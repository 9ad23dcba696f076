/*
 * Shows the member's profile, parking summary, car binding and counts, and routes taps on its rows
 * to other screens. It sends no request of its own. Each onResume reads the member and the
 * ParkSummary already stored in AuthorityState, which HomePageFragment fills after a successful
 * summary reply. Row taps go through a single onClick that switches on the view id, and the logout
 * row hands off to BusinessUtil.logOut. onAttach must run first, since refreshUi reads resources
 * through the saved context.
 */
package com.elrivia.customservice.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.ChangeBandedPhoneActivity;
import com.elrivia.customservice.activity.ChangePasswordActivity;
import com.elrivia.customservice.activity.InvoiceActivity;
import com.elrivia.customservice.activity.InvoiceRecordActivity;
import com.elrivia.customservice.activity.MyCarActivity;
import com.elrivia.customservice.activity.MyWalletActivity;
import com.elrivia.customservice.activity.ParkingRecordActivity;
import com.elrivia.customservice.activity.PaymentRecordActivity;
import com.elrivia.customservice.activity.PreferentialCardListActivity;
import com.elrivia.customservice.activity.PreferentialCardRecordActivity;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.datamodel.jsonmodel.CarInfo;
import com.elrivia.customservice.datamodel.jsonmodel.ParkSummary;
import com.elrivia.customservice.utils.BusinessUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * 我的
 */
public class MineFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach. It is used, alongside getContext(), to read resources and AuthorityState.
     */
    private Context context;
    private OnFragmentInteractionListener listener;
    private ImageView userPhoto;
    private TextView nickNameView;
    private TextView phoneNumView;
    private TextView parkedTimeView;
    private TextView saveMoneyView;
    private TextView unpayCountView;
    private TextView phoneBindStateView;
    private TextView carBindStateParkingView;
    private TextView carBindStateView;
    private TextView walletBalanceView;
    private TextView paymentRecordCountView;

    private Handler handler;
    private List<CarInfo> carList = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        // Only finds views and wires clicks here; the data is filled in later by onResume.
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        handler = new Handler();

        userPhoto = view.findViewById(R.id.user_photo);
        nickNameView = view.findViewById(R.id.nick_name);
        phoneNumView = view.findViewById(R.id.phone_num);
        parkedTimeView = view.findViewById(R.id.parked_time);
        saveMoneyView = view.findViewById(R.id.save_money);
        unpayCountView = view.findViewById(R.id.unpay_count);
        phoneBindStateView = view.findViewById(R.id.phone_bind_state);
        carBindStateParkingView = view.findViewById(R.id.car_bind_state_parking);
        carBindStateView = view.findViewById(R.id.car_bind_state);
        walletBalanceView = view.findViewById(R.id.wallet_balance);
        paymentRecordCountView = view.findViewById(R.id.payment_record_count);

        // All ten rows share this fragment as their listener, and onClick tells them apart by view
        // id.
        view.findViewById(R.id.layout_phone).setOnClickListener(this);
        view.findViewById(R.id.layout_parking_record).setOnClickListener(this);
        view.findViewById(R.id.layout_my_car).setOnClickListener(this);
        view.findViewById(R.id.layout_my_wallet).setOnClickListener(this);
        view.findViewById(R.id.layout_payment_record).setOnClickListener(this);
        view.findViewById(R.id.layout_preferential_card_record).setOnClickListener(this);
        view.findViewById(R.id.layout_change_password).setOnClickListener(this);
        view.findViewById(R.id.layout_invoice).setOnClickListener(this);
        view.findViewById(R.id.layout_invoice_record).setOnClickListener(this);
        view.findViewById(R.id.logout).setOnClickListener(this);
    }

    private void refreshUi(){
        // With a non-empty avatar URL, Glide loads it and shows the placeholder while loading.
        // Otherwise the placeholder is set directly.
        if(!TextUtils.isEmpty(AuthorityState.getInstant(getContext()).getMember().getAvactorUrl())) {
            Glide.with(getContext())
                    .load(AuthorityState.getInstant(getContext()).getMember().getAvactorUrl())
                    .placeholder(R.mipmap.my_photo).into(userPhoto);
        } else {
            userPhoto.setImageResource(R.mipmap.my_photo);
        }
        nickNameView.setText(AuthorityState.getInstant(getContext()).getMember().getNickname());
        phoneNumView.setText(AuthorityState.getInstant(getContext()).getMember().getMobile());
        // The bound state is shown every time, with no check of the mobile number.
        phoneBindStateView.setText(R.string.banded);
        // Null until HomePageFragment has stored a summary from a "1000" reply.
        final ParkSummary parkSummary = AuthorityState.getInstant(context).getParkSummary();
        if(parkSummary != null) {
            parkedTimeView.setText(context.getResources().getString(R.string.parked_n_times, parkSummary.getParkCount()));
            // Casting before the division keeps the fraction: a value of 1250 gives 12.5 for
            // saved_n_money, where integer division would give 12.
            saveMoneyView.setText(context.getResources().getString(R.string.saved_n_money, ((double)parkSummary.getSaveMoney() /100)));
            unpayCountView.setText(context.getResources().getString(R.string.unpay_n_times, parkSummary.getUnpayCount()));
            // With a car count of zero, both car views show unbanded. With 2, the parking-side
            // view is blank and the car view shows "2".
            if(parkSummary.getCarCount()==0){
                carBindStateParkingView.setText(R.string.unbanded);
            }  else{
                carBindStateParkingView.setText("" );
            }

            if(parkSummary.getCarCount()==0){
                carBindStateView.setText(R.string.unbanded);
            }  else{
                carBindStateView.setText(String.valueOf(parkSummary.getCarCount()) );
            }
            // walletBalanceView is filled from getCardCount.
            walletBalanceView.setText(String.valueOf(parkSummary.getCardCount()));

            paymentRecordCountView.setText(String.valueOf(parkSummary.getFlowOrderCount()));
        } else {
            parkedTimeView.setText(context.getResources().getString(R.string.parked_n_times, 0));
            saveMoneyView.setText(context.getResources().getString(R.string.saved_n_money, 0f));
            unpayCountView.setText(context.getResources().getString(R.string.unpay_n_times, 0));
            carBindStateParkingView.setText(R.string.unbanded);
            carBindStateView.setText(R.string.unbanded);
        }
    }



    /**
     * Forwards the uri to the host. After onDetach, listener is null and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A host that does not implement the listener makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from any screen opened here redraws from the cached
        // state.
        refreshUi();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onClick(View v) {
        // Each navigation case builds an explicit intent for one activity and starts it from the
        // fragment's context.
        switch (v.getId()) {
            case R.id.layout_phone:
                Intent intent = new Intent();
                intent.setClass(getContext(), ChangeBandedPhoneActivity.class);
                getContext().startActivity(intent);
                break;
            case R.id.layout_parking_record:
                Intent intent1 = new Intent();
                intent1.setClass(getContext(), ParkingRecordActivity.class);
                getContext().startActivity(intent1);
                break;
            case R.id.layout_my_car:
                Intent intent2 = new Intent();
                intent2.setClass(getContext(), MyCarActivity.class);
                getContext().startActivity(intent2);
                break;
            case R.id.layout_my_wallet:
                Intent intent3 = new Intent();
                intent3.setClass(getContext(), MyWalletActivity.class);
                getContext().startActivity(intent3);
                break;
            case R.id.layout_payment_record:
                Intent intent4 = new Intent();
                intent4.setClass(getContext(), PaymentRecordActivity.class);
                getContext().startActivity(intent4);
                break;
            case R.id.layout_preferential_card_record:
                Intent intent5 = new Intent();
                intent5.setClass(getContext(), PreferentialCardRecordActivity.class);
                getContext().startActivity(intent5);
                break;
            case R.id.layout_change_password:
                Intent intent6 = new Intent();
                intent6.setClass(getContext(), ChangePasswordActivity.class);
                getContext().startActivity(intent6);
                break;
            case R.id.layout_invoice:
                Intent intent7 = new Intent();
                intent7.setClass(getContext(), InvoiceActivity.class);
                getContext().startActivity(intent7);
                break;
            case R.id.layout_invoice_record:
                Intent intent8 = new Intent();
                intent8.setClass(getContext(), InvoiceRecordActivity.class);
                getContext().startActivity(intent8);
                break;
            case R.id.logout:
                // Logout builds no intent here; it only passes the context to BusinessUtil.logOut.
                BusinessUtil.logOut(getContext());
                break;
            default:
                // Any other id, such as a view not registered above, does nothing.
                break;
        }
    }


    public void onSelected(){

    }
}
