/*
 * Holds the SDK and app version strings, the host constants and the servlet endpoints built from
 * those hosts.
 */
package com.icbc.paysdk.config;

public class PayConfig {
	public static String sdkVersion = "1.2_20170817";

	//正式环境域名
	public static String wapHost = "https://mywap2.icbc.com.cn";
	public static String b2cHost = "https://b2c.icbc.com.cn";
	public static String wapHostAlt = "https://mywap2.icbc.com.cn";

	public static String appVersion = "1.5";
	
	/**
	 * Each URL joins a static host and a path when a PayConfig is constructed, so changing a host
	 * afterward affects only objects created later.
	 */
	public String appListUrl = wapHost + "/servlet/AppListReqServlet";
	public String ebizUrl = b2cHost + "/ICBCWAPBank/servlet/ICBCWAPEBizServlet";
	public String ebizServletUrl = wapHost + "/servlet/ICBCWAPEBizServlet";
	public String payFlagUrl = wapHost + "/servlet/ThirdPartyPayFlagReqServlet";
}
