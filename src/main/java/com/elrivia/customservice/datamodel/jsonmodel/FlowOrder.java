/*
 * Carries one payment record as four fields with plain getters and setters and no validation.
 * Being Serializable, it can be passed whole between components.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

import java.io.Serializable;

/**
 * 缴费流水
 */
public class FlowOrder implements Serializable {
	private String flowOrderNumber;//流水订单编号
	private String paymentChannel;//收款渠道：1微信，2支付宝，3微信公众号，其他现金
	private long paymentTime;//付款时间
	/**
	 * An int of cents tops out at 2,147,483,647, about 21.47 million yuan, before it overflows.
	 */
	private int afterDiscountMoney;//实缴金额，单位：分

	public String getFlowOrderNumber() {
		return flowOrderNumber;
	}
	public void setFlowOrderNumber(String flowOrderNumber) {
		this.flowOrderNumber = flowOrderNumber;
	}
	public String getPaymentChannel() {
		return paymentChannel;
	}
	public void setPaymentChannel(String paymentChannel) {
		this.paymentChannel = paymentChannel;
	}
	public long getPaymentTime() {
		return paymentTime;
	}
	public void setPaymentTime(long paymentTime) {
		this.paymentTime = paymentTime;
	}
	public int getAfterDiscountMoney() {
		return afterDiscountMoney;
	}
	public void setAfterDiscountMoney(int afterDiscountMoney) {
		this.afterDiscountMoney = afterDiscountMoney;
	}
}
