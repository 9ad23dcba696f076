/*
 * Lists the preferential cards the logged-in member has bought, split into a valid tab and an
 * expired tab. onCreate binds the views and fetches all bought cards in one request. On the main
 * thread the reply is sorted by status into validCards and expiredCards, and both adapters are
 * notified. The bottom navigation only switches which adapter the single RecyclerView shows, so
 * both lists stay filled whichever tab is selected.
 */
package com.elrivia.customservice.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.OwnedPreferentialCardListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.PagedResult;
import com.elrivia.customservice.datamodel.jsonmodel.PreferentialCardInfo;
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
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PreferentialCardListActivity extends AppCompatActivity {

    /**
     * Lists shared with the two adapters. They are only cleared and refilled in place, never
     * reassigned, so the adapters keep reading the same instances.
     */
    private List<PreferentialCardInfo> validCards = new ArrayList<>();
    private List<PreferentialCardInfo> expiredCards = new ArrayList<>();

    private RecyclerView cardListView;
    private OwnedPreferentialCardListAdapter validCardAdapter;
    private OwnedPreferentialCardListAdapter expiredCardAdapter;
    private TextView noParkingRecord;
    /**
     * Created along with the activity on the main thread, so runnables posted to it update the
     * lists and adapters there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferentail_card_list);
        initViews();
        loadCards();
    }

    /**
     * One RecyclerView serves both tabs. It starts on the valid adapter, and the expired adapter
     * is attached only when its tab is chosen.
     */
    private void initViews() {
        cardListView = this.findViewById(R.id.valid_card_list);
        noParkingRecord = this.findViewById(R.id.no_parking_record);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        cardListView.setLayoutManager(layoutManager);
        validCardAdapter = new OwnedPreferentialCardListAdapter(validCards);
        cardListView.setAdapter(validCardAdapter);
        layoutManager = new LinearLayoutManager(this);
        expiredCardAdapter = new OwnedPreferentialCardListAdapter(expiredCards);

        BottomNavigationView menuView = findViewById(R.id.card_list_menu);
        menuView.setOnNavigationItemSelectedListener(navigationListener);

    }

    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Returning true marks the item as selected; an unknown item returns false and leaves
            // the current list in place.
            switch (item.getItemId()) {
                case R.id.navigation_valid:
                    cardListView.setAdapter(validCardAdapter);
                    return true;

                case R.id.navigation_invalid:
                    cardListView.setAdapter(expiredCardAdapter);
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Cards load only at creation, so returning to this screen does not refresh the lists.
     */
    private void loadCards() {
        fetchBoughtCards();
    }

    /**
     * Posts the member id, with a timestamp and note and then signed, to the bought-card list
     * endpoint. The reply is a paged result whose rows are the cards.
     */
    private void fetchBoughtCards() {
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        RequestParam<Map<String, String>> requestParam = new RequestParam<>();
        String note = SignUtil.generateNote();
        requestParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, String> map = new HashMap<>();
        // Needs a logged-in member, whose id is read from the stored authority state.
        map.put("memberId", AuthorityState.getInstant(this).getMember().getMemberId());
        requestParam.setBody(map);
        requestParam.setNote(note);
        requestParam.setSign(SignUtil.signParam(requestParam));

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        RequestBody formBody = FormBody.create(mediaType, JSON.toJSONString(requestParam));
        String url = ServerUrls.getInstance(this).getBoughtPreferentialCardList();
        Logger.d("====getBoughtPreferentialCard====url======" + url);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)
                .build();
        Logger.d("====getBoughtPreferentialCard====formBody======" + JSON.toJSONString(formBody));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("====getBoughtPreferentialCard====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PreferentialCardListActivity.this,
                                R.string.network_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body().string();
                Logger.d("====getBoughtPreferentialCard====bodyStr======" + bodyStr);
                RequestParam<PagedResult<PreferentialCardInfo>> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<PagedResult<PreferentialCardInfo>>>() {
                });
                // An unparsable reply is treated as a network failure and shows the network error
                // toast.
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                switch (result.getCode()) {
                    case "1000":
                        PagedResult<PreferentialCardInfo> infoList = result.getBody();
                        // A success reply without a body leaves the lists unchanged.
                        if (infoList == null) {
                            return;
                        }
                        final List<PreferentialCardInfo> cardList = infoList.getRows();
                        // Missing or empty rows also leave the lists as they were, so a member
                        // with no cards sees empty tabs.
                        if (cardList != null && cardList.size() > 0) {
                            // The lists are filled on the main thread, where the adapters read
                            // them. Both adapters are notified because either one may be attached
                            // to the view at this time.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    validCards.clear();
                                    expiredCards.clear();
                                    for (PreferentialCardInfo cardInfo : cardList) {
                                        // Every returned card is marked as bought before it
                                        // reaches an adapter.
                                        cardInfo.setHasBuy("1");
                                        // Cards are sorted by exact status text: the in-use status
                                        // goes to the valid list and the expired status to the
                                        // expired list. Any other status is left out of both.
                                        if ("使用中".equals(cardInfo.getStatus())) {
                                            validCards.add(cardInfo);
                                        } else if ("已过期".equals(cardInfo.getStatus())) {
                                            expiredCards.add(cardInfo);
                                        }
                                    }
                                    validCardAdapter.notifyDataSetChanged();
                                    expiredCardAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        break;
                    // Codes 2000 and others end without any message to the user.
                    case "2000":
                        break;
                    default:
                        break;
                }
            }
        });
    }

}
