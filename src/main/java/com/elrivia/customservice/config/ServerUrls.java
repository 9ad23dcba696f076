/*
 * Builds backend URLs from a host list and a current index, and fails over between hosts.
 * exchangeNextHost marks the current host as failed and moves round-robin to the next.
 * removeDisabledHost prunes every host marked since the last success and finds the current host's
 * index again. Every getter goes through url(), so the same getter returns a different URL after a
 * failover. The methods that read or change the list and index are synchronized on the instance.
 */
package com.elrivia.customservice.config;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elrivia.customservice.R;
import com.elrivia.customservice.datamodel.jsonmodel.PublicHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend's endpoints. The hosts come from the setting "server_hosts": a JSON array of
 * PublicHost in the SharedPreferences file "server_config", else the server_hosts array of
 * res/values. Each URL is the current host followed by the endpoint's path.
 */
public class ServerUrls {
    public static final String PREFERENCES = "server_config";
    public static final String KEY_HOSTS = "server_hosts";

    private static ServerUrls instance;

    private final Context context;
    /**
     * The list order is the failover order; current starts at 0, the first host.
     */
    private final List<PublicHost> hosts = new ArrayList<>();
    /**
     * Hosts that failed since the last success. They stay in hosts and are still cycled through
     * until removeDisabledHost drops them.
     */
    private final List<PublicHost> disabledHosts = new ArrayList<>();
    private int current;

    private ServerUrls(Context context) {
        this.context = context;
        String setting = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_HOSTS, null);
        if (!TextUtils.isEmpty(setting)) {
            // A stored setting replaces the resource list entirely; the two are never merged.
            hosts.addAll(JSON.parseArray(setting, PublicHost.class));
        } else {
            for (String backHost : context.getResources().getStringArray(R.array.server_hosts)) {
                // Hosts from resources carry only their back host; any other PublicHost field
                // stays unset.
                PublicHost host = new PublicHost();
                host.setBackHost(backHost);
                hosts.add(host);
            }
        }
    }

    public static synchronized ServerUrls getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new ServerUrls(application);
        }
        return instance;
    }

    /**
     * The current host failed: it is marked disabled and the next one is used.
     */
    public synchronized void exchangeNextHost() {
        PublicHost host = hosts.get(current);
        if (!disabledHosts.contains(host)) {
            disabledHosts.add(host);
        }
        // Moves on with wraparound. With hosts A, B, C and current 2, a failure on C adds C to the
        // disabled list and sets current to 0, host A.
        current = (current + 1) % hosts.size();
    }

    /**
     * The current host answered: the hosts that failed before are dropped.
     */
    public synchronized void removeDisabledHost() {
        PublicHost host = hosts.get(current);
        // The host that just answered is taken out of the disabled list first, so it survives even
        // if it had failed on an earlier round. For example, if A, B and C all fail and A then
        // answers, B and C are dropped, hosts becomes [A] and current is 0.
        disabledHosts.remove(host);
        hosts.removeAll(disabledHosts);
        disabledHosts.clear();
        current = hosts.indexOf(host);
    }

    private synchronized String url(String path) {
        // A host ending in a slash loses that single slash, so joining it with a path that starts
        // with a slash gives exactly one slash; only one is stripped.
        String backHost = hosts.get(current).getBackHost();
        if (backHost.endsWith("/")) {
            backHost = backHost.substring(0, backHost.length() - 1);
        }
        return backHost + path;
    }

    /**
     * Each getter reads the current host when called, so a URL fetched just before a request
     * follows any failover made since.
     */
    public String getLoginVerifyCode() {
        return url("/member/loginVerifyCode");
    }

    public String getLogin() {
        return url("/member/login");
    }

    public String getLoginPw() {
        return url("/member/loginPw");
    }

    /**
     * RegisterActivity calls this one with GET and a mobile query parameter, while getRegister
     * below takes a signed JSON POST.
     */
    public String getRegisterVerifyCode() {
        return url("/member/registerVerifyCode");
    }

    public String getRegister() {
        return url("/member/register");
    }

    public String getForgetPasswordVerifyCode() {
        return url("/member/forgetPasswordVerifyCode");
    }

    public String getForgetPassword() {
        return url("/member/forgetPassword");
    }

    public String getChangePassword() {
        return url("/member/changePassword");
    }

    public String getMemberVerifyCode() {
        return url("/member/verifyCode");
    }

    public String getChangeMobile() {
        return url("/member/changeMobile");
    }

    public String getSummaryInfo() {
        return url("/member/summary");
    }

    public String getBandedCarList() {
        return url("/car/list");
    }

    public String getBindCar() {
        return url("/car/bind");
    }

    public String getCarDetail() {
        return url("/car/detail");
    }

    public String getUnbindCar() {
        return url("/car/unbind");
    }

    public String getLotArea() {
        return url("/lot/area");
    }

    public String getParkingLotQuery() {
        return url("/lot/query");
    }

    /**
     * UnpayOrderActivity posts a page request here and keeps only the records whose needPay() is
     * true, on the client side.
     */
    public String getParkingRecordList() {
        return url("/order/parkingRecord");
    }

    public String getOrderDetail() {
        return url("/order/detail");
    }

    public String getFlowOrders() {
        return url("/order/flowOrders");
    }

    public String getNoneInvoiceFlowOrder() {
        return url("/invoice/noneInvoiceFlowOrder");
    }

    public String getIssueInvoice() {
        return url("/invoice/issue");
    }

    public String getInvoiceRecord() {
        return url("/invoice/record");
    }

    public String getWechatAppPay() {
        return url("/pay/wechatApp");
    }

    public String getICBCPay() {
        return url("/pay/icbc");
    }

    public String getPreferentialCardList() {
        return url("/card/list");
    }

    public String getPreferentialCardDetail() {
        return url("/card/detail");
    }

    public String getBuyPreferentialCard() {
        return url("/card/buy");
    }

    /**
     * Each getter below follows the same pattern: the current host joined with a fixed path.
     */
    public String getBoughtPreferentialCardList() {
        return url("/card/bought");
    }
}
