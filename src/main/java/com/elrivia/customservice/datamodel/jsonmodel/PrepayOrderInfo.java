/*
 * Holds the prepay id; the accessors keep the underscore, so the bean property is prepay_id.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

/**
 * 微信统一下单结果
 */
public class PrepayOrderInfo {
	private String prepay_id;//微信预支付交易会话ID

	public String getPrepay_id() {
		return prepay_id;
	}
	public void setPrepay_id(String prepay_id) {
		this.prepay_id = prepay_id;
	}
}
