/*
 * Holds the one prepayment session string returned for an order; it stays null until set.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

/**
 * 预支付结果
 */
public class PrePaymentResult {
	private String preOrderStr;//预支付交易会话ID

	public String getPreOrderStr() {
		return preOrderStr;
	}
	public void setPreOrderStr(String preOrderStr) {
		this.preOrderStr = preOrderStr;
	}
}
