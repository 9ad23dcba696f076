/*
 * Groups five text fields of a payment call into one bean with plain getters and setters. Nothing
 * here builds, signs or checks them, so every field stays null until it is set and is returned
 * exactly as stored.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

/**
 * 工行支付参数
 */
public class ICBCPayParam {
	private String interfaceName;//接口名称
	private String interfaceVersion;//接口版本
	private String tranData;//交易数据
	private String merSignMsg;//商户签名
	private String merCert;//商户证书

	public String getInterfaceName() {
		return interfaceName;
	}
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}
	public String getInterfaceVersion() {
		return interfaceVersion;
	}
	public void setInterfaceVersion(String interfaceVersion) {
		this.interfaceVersion = interfaceVersion;
	}
	public String getTranData() {
		return tranData;
	}
	public void setTranData(String tranData) {
		this.tranData = tranData;
	}
	public String getMerSignMsg() {
		return merSignMsg;
	}
	public void setMerSignMsg(String merSignMsg) {
		this.merSignMsg = merSignMsg;
	}
	public String getMerCert() {
		return merCert;
	}
	public void setMerCert(String merCert) {
		this.merCert = merCert;
	}
}
