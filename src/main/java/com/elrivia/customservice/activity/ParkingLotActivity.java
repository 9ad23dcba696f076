/*
 * Lists the parking lots of a chosen operating area for the device's current position, and plans
 * in-app navigation to a tapped lot. onCreate restores the last saved area or opens the area
 * picker, whose result arrives in onActivityResult. Each area change, and each new location fix
 * while an area is set, runs queryParkingLots. That method posts a signed JSON request and hands
 * the reply back to the main thread through handler, which refills pvParkingLots, the list the
 * adapter shows. Fixes come from listeners registered in onResume and removed in onPause, and the
 * network provider is added when GPS gives no fix. The navigation SDK is initialised only with
 * mounted external storage and both storage and fine-location permissions, and a selected row
 * plans a route only once the SDK reports itself initialised.
 */
package com.elrivia.customservice.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNTTSManager;
import com.baidu.navisdk.adapter.IBaiduNaviManager;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;
import com.elrivia.customservice.adapter.ParkingLotListAdapter;
import com.elrivia.customservice.config.AuthorityState;
import com.elrivia.customservice.config.Constants;
import com.elrivia.customservice.config.ServerUrls;
import com.elrivia.customservice.datamodel.jsonmodel.LotArea;
import com.elrivia.customservice.datamodel.jsonmodel.PagedResult;
import com.elrivia.customservice.datamodel.jsonmodel.ParkingLot;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;
import com.elrivia.customservice.utils.BusinessUtil;
import com.elrivia.customservice.utils.SignUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

/**
 * Holds the area, location and lot-list state, and is its own click listener for the city controls
 * and the adapter's selection listener.
 */
public class ParkingLotActivity extends AppCompatActivity implements View.OnClickListener, ParkingLotListAdapter.OnSelectedChangeListener
{
    private RecyclerView mParkingLotList;
    private ParkingLotListAdapter mParkingLotAdapter;

    private TextView tvCity;
    private ProgressBar progressBar;

    private List<LotArea> lotAreas = new ArrayList<>();
    /**
     * Handed to the adapter as the same instance, so each change here is followed by
     * notifyDataSetChanged on the main thread; it holds the rows of the latest non-empty
     * successful query.
     */
    private List<ParkingLot> pvParkingLots = new ArrayList<>();
    /**
     * Null until an area is restored or picked, and while it is null a new fix triggers no query.
     */
    private LotArea mLotArea;

    /**
     * Created with the activity on the main thread, so runnables posted from OkHttp's background
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Request code of the area picker; onActivityResult ignores any other code, and the permission
     * request uses 1 instead.
     */
    private final int requestCode = 1823;

    /**
     * Both must be granted before the navigation SDK is initialised, and both are requested
     * together with code 1.
     */
    private static final String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Root of mounted external storage, filled by ensureStorageDirectory and passed to the SDK
     * init; it stays null when storage is not mounted.
     */
    private String storagePath = null;
    /**
     * Turns true only in the SDK's initSuccess callback.
     */
    private boolean naviInitialized = false;

    private LocationManager mLocationManager = null;

    /**
     * Latest fix from either provider; queryParkingLots refuses to query while it is null, and
     * startRouteNavigation uses it as the start point.
     */
    private Location currentLocation = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_lot);

        mParkingLotList = (RecyclerView) findViewById(R.id.parking_lot_list);
        tvCity = (TextView) findViewById(R.id.city);
        progressBar = (ProgressBar) findViewById(R.id.login_progress);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mParkingLotList.setLayoutManager(layoutManager);
        mParkingLotAdapter = new ParkingLotListAdapter(pvParkingLots, this);
        mParkingLotList.setAdapter(mParkingLotAdapter);
        tvCity.setOnClickListener(this);
        findViewById(R.id.img_city).setOnClickListener(this);
        // A saved area is shown and queried at once, but that first query stops at the
        // missing-location toast because no fix exists yet; the first fix then queries again
        // through onLocationChanged. With no saved area, the picker opens instead.
        mLotArea = BusinessUtil.getLastLotArea(this);
        if (mLotArea != null)
        {
            tvCity.setText(mLotArea.getAreaName());
            queryParkingLots(mLotArea);
        } else
        {
            Intent intent = new Intent();
            intent.setClass(ParkingLotActivity.this, LotAreaActivity.class);
            startActivityForResult(intent, requestCode);
        }
        // Fetched before the storage check, so onResume and onPause, which use it unconditionally,
        // still find it when onCreate returns early.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //Baidu Navi
        if (!ensureStorageDirectory()) {
            return;
        }
        initBaiduNavi();
    }

    /**
     * Watches GPS engine events: when the engine starts it asks for GPS fixes every second, and
     * when a satellite update shows no satellite used in a fix it also registers network-provider
     * updates with the same listener.
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener()
    {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event)
            {
                case GpsStatus.GPS_EVENT_FIRST_FIX:// 第一次定位
                    System.out.println("=======location===========第一次GPS定位");
                    break;
                case GpsStatus.GPS_EVENT_STARTED: // 定位启动
                    System.out.println("=======location===========定位GPS启动");
                    if (ContextCompat.checkSelfPermission(ParkingLotActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        // minTime is 1000 ms and minDistance 1 m, and the fixes go to
                        // locationListener like every other registration here.
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
                    }
                    break;
                case GpsStatus.GPS_EVENT_STOPPED: // 定位结束
                    System.out.println("=======location===========定位GPS结束");
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS: // 卫星状态改变
                    GpsStatus gpsStatus = mLocationManager.getGpsStatus(null); //获取 当前状态
                    int maxSatellites = gpsStatus.getMaxSatellites();
                    Iterator<GpsSatellite> iters = gpsStatus.getSatellites()
                            .iterator();
                    int count = 0;
                    // Stops at the iterator's end or after maxSatellites + 1 entries, whichever
                    // comes first, and counts only satellites used in the current fix.
                    for (int checked = 0; iters.hasNext() && checked <= maxSatellites; checked++)
                    {
                        GpsSatellite s = iters.next();
                        if (s.usedInFix())// 判断是否用于定位
                        {
                            count++;
                        }
                    }
                    // Example: three satellites in view with none used in a fix leave count at 0,
                    // so network updates are requested as well; once one satellite is used,
                    // nothing is added.
                    if(count == 0)
                    {
                        if (ActivityCompat.checkSelfPermission(ParkingLotActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1,locationListener);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Receives fixes from whichever providers were registered with it; each path here that
     * registers updates first checks the matching location permission.
     */
    private LocationListener locationListener = new LocationListener()
    {
        /**
         * Called when the location has changed.
         * <p/>
         * <p> There are no restrictions on the use of the supplied Location object.
         *
         * @param location The new location, as a Location object.
         */
        @Override
        public void onLocationChanged(Location location) {
            // Any fix hides the spinner, whether onResume or a query showed it.
            showLoading(false);
            // A new fix is kept and queried; with no area chosen yet, nothing is queried.
            if(currentLocation == null || !currentLocation.equals(location))
            {
                currentLocation = location;
                if (mLotArea != null) queryParkingLots(mLotArea);
            }
        }

        /**
         * Called when the provider status changes. This method is called when
         * a provider is unable to fetch a location or if the provider has recently
         * become available after a period of unavailability.
         *
         * @param provider The name of the location provider associated with this
         *                 update.
         * @param status   {@link LocationProvider#OUT_OF_SERVICE} if the
         *                 provider is out of service, and this is not expected to change in the
         *                 near future; {@link LocationProvider#TEMPORARILY_UNAVAILABLE} if
         *                 the provider is temporarily unavailable but is expected to be available
         *                 shortly; and {@link LocationProvider#AVAILABLE} if the
         *                 provider is currently available.
         * @param extras   an optional Bundle which will contain provider specific
         *                 status variables.
         * <p>
         * <p> A number of common key/value pairs for the extras Bundle are listed
         * below. Providers that use any of the keys on this list must
         * provide the corresponding value as described below.
         * <p>
         * <ul>
         * <li> satellites - the number of satellites used to derive the fix
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            System.out.println("=========locationListener    onStatusChanged  ===status=="+status);
            // Only GPS status changes reroute updates: out of service or temporarily unavailable
            // turns to the network provider, and available returns to GPS every 5 s. Network
            // statuses are only logged.
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                switch (status) {

                    case LocationProvider.OUT_OF_SERVICE:
                        if (ActivityCompat.checkSelfPermission(ParkingLotActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
                        }
                        System.out.println("当前GPS状态为服务区外状态");
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        if (ActivityCompat.checkSelfPermission(ParkingLotActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
                        }
                        System.out.println("当前GPS状态为暂停服务状态");
                        break;
                    case LocationProvider.AVAILABLE:
                        if (ContextCompat.checkSelfPermission(ParkingLotActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, locationListener);
                        }
                        System.out.println("当前GPS状态为可见状态");
                        break;
                }
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider))
            {
                switch (status) {

                    case LocationProvider.OUT_OF_SERVICE:
                        System.out.println("当前newWork状态为服务区外状态");
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        System.out.println("当前newWork状态为暂停服务状态");
                        break;
                    case LocationProvider.AVAILABLE:
                        System.out.println("当前newWork状态为可见状态");
                        break;
                }
            }
        }

        /**
         * Called when the provider is enabled by the user.
         *
         * @param provider the name of the location provider associated with this
         *                 update.
         */
        @Override
        public void onProviderEnabled(String provider) {
            // Whichever provider is enabled, GPS updates are requested every 5 s. The enabled
            // provider's last known fix, when present, becomes currentLocation without starting a
            // query.
            if (ContextCompat.checkSelfPermission(ParkingLotActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, locationListener);
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null) {
                    currentLocation = mLocationManager.getLastKnownLocation(provider);
                }
            }
            System.out.println("GPS开启时");
        }

        /**
         * Called when the provider is disabled by the user. If requestLocationUpdates
         * is called on an already disabled provider, this method is called
         * immediately.
         *
         * @param provider the name of the location provider associated with this
         *                 update.
         */
        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens only with fine-location permission; without it no fix arrives, and
        // every query stops at the missing-location toast.
        if (ContextCompat.checkSelfPermission(ParkingLotActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.addGpsStatusListener(gpsStatusListener);
            System.out.println("addGpsStatusListener====");
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, locationListener);
            // The spinner stays until a fix or a query outcome hides it.
            showLoading(true);
        }
    }

    @Override
    protected void onPause()
    {
        // removeUpdates drops every provider registered for this listener, so the network updates
        // added by the listeners are stopped too, not only the GPS request from onResume.
        showLoading(false);
        mLocationManager.removeUpdates(locationListener);
        mLocationManager.removeGpsStatusListener(gpsStatusListener);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The requestCode parameter hides the field, so the picker's code is read through this; a
        // cancelled picker leaves the area unchanged.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            mLotArea = (LotArea) intent.getSerializableExtra("extra_lot_area");

            if (mLotArea != null)
            {
                // The old area's rows are cleared before the query, so they are not shown under
                // the new area name while it runs or if it fails.
                pvParkingLots.clear();
                mParkingLotAdapter.notifyDataSetChanged();

                // Saved so the next onCreate restores this area without opening the picker.
                BusinessUtil.setLastLotArea(this, mLotArea);
                tvCity.setText(mLotArea.getAreaName());
                queryParkingLots(mLotArea);
            }
            return;
        }
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        switch (id) {
            // Both the city text and its icon open the same picker with the same request code.
            case R.id.img_city:
            case R.id.city:
                Intent intent = new Intent();
                intent.setClass(ParkingLotActivity.this, LotAreaActivity.class);
                startActivityForResult(intent, requestCode);
                break;
            default:
                break;
        }
    }

    //getParkingList
    private void queryParkingLots(LotArea area)
    {
        // Sends a signed query for the area's lots around currentLocation and hands the outcome to
        // the main thread through handler; only the first page, of at most 50 lots, is asked for.
        showLoading(true);

        // A new client is built for each query; a connect or read timeout ends in onFailure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(5, TimeUnit.SECONDS)//设置读取超时时间
                .build();

        RequestParam param = new RequestParam();
        String note = SignUtil.generateNote();
        param.setTimestamp(String.valueOf(System.currentTimeMillis()));
        Map<String, Object> map = new HashMap<>();

        // Without a fix the query is dropped with a toast; the next new fix from locationListener
        // runs it again.
        if(currentLocation != null  )
        {
            map.put("locLat",currentLocation.getLatitude());
            map.put("locLng",currentLocation.getLongitude() );
            Logger.d("locLat===" + currentLocation.getLatitude() + " locLng " + currentLocation.getLongitude());
        }else
        {
            Toast.makeText(this, R.string.have_not_located, Toast.LENGTH_SHORT).show();
            return;
        }
        // The area code goes as operateRange, lotName is sent empty, and page and pageSize go as
        // the strings 1 and 50.
        map.put("operateRange", area.getAreaCode());
        map.put("lotName", "");//停车场名
        map.put("page", "1");
        map.put("pageSize", "50");

        param.setBody(map);
        param.setNote(note);
        // The sign is computed only after the timestamp, body and note are set, and is then stored
        // in the same param, so signParam sees the finished fields.
        String sign = SignUtil.signParam(param);
        param.setSign(sign);

        // The whole RequestParam, sign included, is sent as a JSON body under a JSON media type,
        // even though it is built through FormBody.
        RequestBody formBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(param));
        Logger.d("====getParkingList====url======" + ServerUrls.getInstance(this).getParkingLotQuery());
        // The token from AuthorityState goes in the Authorization header of every query.
        final Request request = new Request.Builder()
                .url(ServerUrls.getInstance(this).getParkingLotQuery())
                .addHeader("User-Agent", "android")
                .addHeader("Authorization", AuthorityState.getInstant(this).getToken())
                .post(formBody)//post请求   get请求使用.get()
                .build();
        Logger.d("====getParkingList====formBody======" + JSON.toJSONString(formBody));
        Call call = client.newCall(request);
        // Both callbacks run on an OkHttp worker thread, so every view and list change is posted
        // to handler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //回调方法 失败操作
                Logger.d("====getParkingList====onFailure======" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        Toast.makeText(ParkingLotActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once as a string, logged, and then parsed with fastjson into a
                // typed paged reply.
                String bodyStr = response.body().string();
                Logger.d("====getParkingList====bodyStr======" + bodyStr);

                final RequestParam<PagedResult<ParkingLot>> result = BusinessUtil.parseReply(bodyStr, new TypeReference<RequestParam<PagedResult<ParkingLot>>>() {
                });
                // A reply that does not parse is handled as a network failure, with the same
                // spinner reset and network-error toast.
                if (result == null) {
                    onFailure(call, new IOException("not a reply: " + bodyStr));
                    return;
                }
                // Code "1000" means the page came back; any other code shows the server's own
                // message.
                switch (result.getCode()) {
                    case "1000": {
                        final PagedResult<ParkingLot> page = result.getBody();
                        // A null page, null rows or zero rows all end in the no-lots toast, and
                        // the rows already held stay as they were.
                        if (page != null && page.getRows() != null && page.getRows().size() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(false);
                                    // The page replaces the rows held, so a query after a new fix
                                    // shows the area's lots with their new distances once, not
                                    // after the old ones.
                                    pvParkingLots.clear();
                                    pvParkingLots.addAll(page.getRows());
                                    mParkingLotAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(false);
                                    Toast.makeText(ParkingLotActivity.this, R.string.this_area_does_not_have_parking_lot, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;
                    }

                    case "2000":
                    default: {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                                Toast.makeText(ParkingLotActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                }
            }
        });
    }

    //Baidu Navi

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1, from initBaiduNavi, is handled. One denied permission stops with a toast,
        // and all granted retries the init, which now passes its check. An empty grantResults
        // finds no denial, so init runs and asks again.
        if (requestCode == 1) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "缺少导航基本的权限!", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            initBaiduNavi();
        }
    }

    /**
     * Returns false only when storage is not mounted or mkdir throws; on first run it creates the
     * ParkingCustom folder under the storage root.
     */
    private boolean ensureStorageDirectory() {
        storagePath = getExternalStoragePath();
        if (storagePath == null) {
            return false;
        }
        File file = new File(storagePath, "ParkingCustom");
        if (!file.exists()) {
            try {
                file.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Null unless external storage reports mounted; the state comparison ignores case.
     */
    private String getExternalStoragePath() {
        String state = Environment.getExternalStorageState();
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }

        return null;
    }

    /**
     * Checks each permission through PackageManager for this package and returns false at the
     * first one not granted.
     */
    private boolean hasRequiredPermissions() {
        PackageManager packageManager = getPackageManager();
        for (String perm : requiredPermissions) {
            if (packageManager.checkPermission(perm, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Below API 23 permissions are granted at install, so the runtime check runs only from M on. A
     * missing permission starts a request with code 1, and init resumes in
     * onRequestPermissionsResult.
     */
    private void initBaiduNavi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasRequiredPermissions()) {
                requestPermissions(requiredPermissions, 1);
                return;
            }
        }

        // Initialises the navigation SDK with the storage root and the ParkingCustom folder name;
        // the outcome arrives through the listener below.
        BaiduNaviManagerFactory.getBaiduNaviManager().
                init(this, storagePath, "ParkingCustom", new IBaiduNaviManager.INaviInitListener()
                {
                    @Override
                    public void initStart() {
                        Logger.d("=====INaviInitListener===========initStart==");
                        Toast.makeText(ParkingLotActivity.this, "百度导航引擎初始化开始", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void initSuccess() {
                        Logger.d("=====INaviInitListener===========initSuccess==");
                        Toast.makeText(ParkingLotActivity.this, "百度导航引擎初始化成功", Toast.LENGTH_SHORT).show();
                        // The only place naviInitialized turns true, and TTS setup follows
                        // directly.
                        naviInitialized = true;
                        // 初始化tts
                        initTTS2();
                    }
                    @Override
                    public void initFailed() {
                        Logger.d("=====INaviInitListener===========initFailed==");
                        Toast.makeText(ParkingLotActivity.this, "百度导航引擎初始化失败", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onAuthResult(int status, String msg) {
                        Logger.d("=====INaviInitListener===========onAuthResult==");
                        // A non-zero status shows a long toast with the SDK's message, while zero
                        // only logs the init state.
                        if (0 != status) {
                            String result = "key校验失败, " + msg;
                            Toast.makeText(ParkingLotActivity.this, result, Toast.LENGTH_LONG).show();
                        }
                        Logger.d("BaiduNaviManagerFactory.getBaiduNaviManager().isInited()======" + BaiduNaviManagerFactory.getBaiduNaviManager().isInited());
                    }
                });
    }


    /**
     * Sets up the SDK's built-in speech with the same storage root and folder name as the navi
     * init and the app id from Constants; the listener and handler registered here only log.
     */
    private void initTTS2() {
        // 使用内置TTS
        BaiduNaviManagerFactory.getTTSManager().initTTS(getApplicationContext(),
                getExternalStoragePath(), "ParkingCustom", Constants.TTS_APP_ID);

        // 注册本地TTS输出事件
        BaiduNaviManagerFactory.getTTSManager().setOnTTSStateChangedListener(new IBNTTSManager.IOnTTSPlayStateChangedListener() {

            @Override
            public void onPlayStart() {

                Log.e("BNSDKDemo", "ttsCallback.onPlayStart");

            }

            @Override
            public void onPlayEnd(String speechId) {

                Log.e("BNSDKDemo", "ttsCallback.onPlayEnd");

            }

            @Override
            public void onPlayError(int code, String message) {

                Log.e("BNSDKDemo", "ttsCallback.onPlayError==message=" + message + "  code " + code);
            }

        });


        // 注册本地TTS事件监听
        BaiduNaviManagerFactory.getTTSManager().setOnTTSStateChangedHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.e("BNSDKDemo", "ttsHandler.msg.what=" + msg.what);
            }
        });

    }

    /**
     * Builds a two-node route from currentLocation to the lot's centre and asks the SDK to plan
     * it; the handler reports progress and opens NavigationActivity once planning is done.
     */
    private void startRouteNavigation(ParkingLot lotNode, int coType)
    {
        if(!naviInitialized)
        {
            Toast.makeText(ParkingLotActivity.this, "还未初始化!", Toast.LENGTH_SHORT).show();
        }

        // Nodes take longitude before latitude, and the lot's centre arrives as strings, so a
        // non-numeric value throws NumberFormatException here.
        BNRoutePlanNode sNode = new BNRoutePlanNode(currentLocation.getLongitude(),currentLocation.getLatitude(), "", "", coType);
        BNRoutePlanNode eNode = new BNRoutePlanNode(Double.parseDouble(lotNode.getCenterLng()),Double.parseDouble(lotNode.getCenterLat()), lotNode.getLotName(), lotNode.getLotDesc(), coType);

        // fixed demo routes for coordinate types 1 to 3
        switch (coType) {
            case 1: {
                sNode = new BNRoutePlanNode(12947471, 4846474, "百度大厦", "百度大厦", coType);
                eNode = new BNRoutePlanNode(12958160, 4825947, "北京天安门", "北京天安门", coType);
                break;
            }
            case 2: {
                sNode = new BNRoutePlanNode(116.300821, 40.050969, "百度大厦", "百度大厦", coType);
                eNode = new BNRoutePlanNode(116.397491, 39.908749, "北京天安门", "北京天安门", coType);
                break;
            }
            case 3: {
                sNode = new BNRoutePlanNode(116.30784537597782, 40.057009624099436, "百度大厦", "百度大厦", coType);
                eNode = new BNRoutePlanNode(116.40386525193937, 39.915160800132085, "北京天安门", "北京天安门", coType);
                break;
            }
            default:
                break;
        }

        // The start node is captured as final for the handler, which passes it to
        // NavigationActivity under the key routePlanNode.
        final  BNRoutePlanNode node = sNode;
        List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
        list.add(sNode);
        list.add(eNode);

        BaiduNaviManagerFactory.getRoutePlanManager().routeplanToNavi(
                list,
                1,
                null,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Codes 1000, 1002 and 1003 only show a toast, 8000 also opens
                        // NavigationActivity, and any other code is ignored.
                        switch (msg.what) {
                            case 1000:
                                Toast.makeText(ParkingLotActivity.this, "算路开始", Toast.LENGTH_SHORT).show();
                                break;
                            case 1002:
                                Toast.makeText(ParkingLotActivity.this, "算路成功", Toast.LENGTH_SHORT).show();
                                break;
                            case 1003:
                                Toast.makeText(ParkingLotActivity.this, "算路失败", Toast.LENGTH_SHORT).show();
                                break;
                            case 8000:
                                Toast.makeText(ParkingLotActivity.this, "算路成功准备进入导航", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(ParkingLotActivity.this, NavigationActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("routePlanNode", node);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                break;

                            default:
                                break;
                        }
                    }
                });

    }

    @Override
    public void onSelectedNumberChange(final int number)
    {
        // A selected row does nothing until the SDK reports init done; number is used as an index
        // into pvParkingLots, the list the adapter shows.
        if(BaiduNaviManagerFactory.getBaiduNaviManager().isInited())
        {
            ParkingLot lot = pvParkingLots.get(number);
            // Coordinate type 0 hits the default branch, so the route keeps the current fix as
            // start and the lot's own centre as end.
            startRouteNavigation(lot, 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showLoading(final boolean show) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            progressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
