/*
 * Shows the user's card count from the cached park summary, and opens PreferentialCardListActivity
 * when the card pack row is tapped. The count is read once in onCreate, so it is not refreshed
 * when the user returns to this screen.
 */
package com.elrivia.customservice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.datamodel.jsonmodel.ParkSummary;

public class MyWalletActivity extends AppCompatActivity {

    private TextView cardNumberView;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        initViews();
        showCardCount();
    }

    private void initViews() {
        cardNumberView = findViewById(R.id.card_number);
        findViewById(R.id.layout_my_card_pack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyWalletActivity.this, PreferentialCardListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The count comes only from the cached summary, with no request made; a null summary shows 0.
     */
    private void showCardCount() {
        ParkSummary parkSummary = AuthorityState.getInstant(this).getParkSummary();
        if (parkSummary != null) {
            cardNumberView.setText(String.valueOf(parkSummary.getCardCount()));
        } else {
            cardNumberView.setText(String.valueOf(0));
        }
    }
}
