/*
 * Checks that PayConfig reads the static wapHost and b2cHost when an instance is built, so a later
 * host change reaches only instances made afterwards.
 */
package com.icbc.paysdk.config;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class PayConfigTest {
    /**
     * JUnit 4 builds a new test instance for each test, so these initialisers capture the hosts
     * before the test changes them.
     */
    private final String wapHost = PayConfig.wapHost;
    private final String b2cHost = PayConfig.b2cHost;

    @After
    public void restoreHosts() {
        // Putting the hosts back keeps the test's host change from leaking into other tests that
        // read PayConfig.
        PayConfig.wapHost = wapHost;
        PayConfig.b2cHost = b2cHost;
    }

    @Test
    public void eachInstanceBuildsItsUrlsFromTheHostsAtConstruction() {
        PayConfig before = new PayConfig();
        assertEquals("https://mywap2.icbc.com.cn/servlet/AppListReqServlet", before.appListUrl);
        assertEquals("https://b2c.icbc.com.cn/ICBCWAPBank/servlet/ICBCWAPEBizServlet", before.ebizUrl);
        assertEquals("https://mywap2.icbc.com.cn/servlet/ThirdPartyPayFlagReqServlet", before.payFlagUrl);

        PayConfig.wapHost = "http://wap.test";
        PayConfig.b2cHost = "http://b2c.test";
        PayConfig after = new PayConfig();
        assertEquals("http://wap.test/servlet/AppListReqServlet", after.appListUrl);
        assertEquals("http://b2c.test/ICBCWAPBank/servlet/ICBCWAPEBizServlet", after.ebizUrl);
        assertEquals("http://wap.test/servlet/ThirdPartyPayFlagReqServlet", after.payFlagUrl);
        // The first instance still holds the original URLs, which shows they were fixed when it
        // was built.
        assertEquals("https://mywap2.icbc.com.cn/servlet/AppListReqServlet", before.appListUrl);
        assertEquals("https://b2c.icbc.com.cn/ICBCWAPBank/servlet/ICBCWAPEBizServlet", before.ebizUrl);
    }
}
