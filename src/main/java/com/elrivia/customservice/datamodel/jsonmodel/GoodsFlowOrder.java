/*
 * Holds one goods flow order as plain mutable fields, each read and written through its own getter
 * and setter pair. No method checks or converts a value, so whatever a caller sets is returned
 * unchanged, and the fields themselves are the only state. Amounts and times use mixed types:
 * dueAmount and createTime are primitives, while paidUp and paymentTime are Strings.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

public class GoodsFlowOrder {
	/**
	 * These are the codes for payStatus. Because payStatus is an int that starts at 0, a newly
	 * built order reads as PAY_STATUS_UNPAY until setPayStatus is called.
	 */
	public static final int PAY_STATUS_PAIED = 1;//已支付
	public static final int PAY_STATUS_UNPAY = 0;//未支付
	
	private String automaticDebit;//	连续包月代扣
	private String carLicenseNum;//	车牌号码
	private String cardGoodsId;//	充值商品id
	/**
	 * Defaults to 0 when never set. Unlike paymentTime it is a number, so the two can't be
	 * compared without converting one of them.
	 */
	private long createTime;//	创建时间
	private String deptId;//	所属部门id
	/**
	 * dueAmount is an int but paidUp is a String, so arithmetic between them needs paidUp parsed
	 * first. Integer.parseInt throws NumberFormatException on null or non-numeric text.
	 */
	private int dueAmount;//	应缴费用
	private String feeCutRule;//	优惠规则
	private String flowOrderNumber;//	流水订单编号
	private String goodsFlowOrderId;//	充值流水id
	private String memberCarRelaId;//	会员车牌关联id
	private String memberId;//	会员id
	private String memberMobile;//	会员手机号码
	private String orderOutTradeNo;//	订单外部交易号
	private String paidUp;//	预缴费用
	private int payStatus;//	付款状态，0：未付款，1：已付款
	private String paymentBehavior;//收款行为
	private String paymentChannel;//	收款渠道
	/**
	 * Held as text like the other payment fields. An unset paymentTime is null, not empty, since
	 * String fields start as null.
	 */
	private String paymentTime;//	付款时间
	private String recipientAccount;//	收款账户
	private String traOrderId;//	交易订单id
	
	
	public String getAutomaticDebit() {
		return automaticDebit;
	}
	public void setAutomaticDebit(String automaticDebit) {
		this.automaticDebit = automaticDebit;
	}
	public String getCarLicenseNum() {
		return carLicenseNum;
	}
	public void setCarLicenseNum(String carLicenseNum) {
		this.carLicenseNum = carLicenseNum;
	}
	public String getCardGoodsId() {
		return cardGoodsId;
	}
	public void setCardGoodsId(String cardGoodsId) {
		this.cardGoodsId = cardGoodsId;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public String getDeptId() {
		return deptId;
	}
	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}
	public int getDueAmount() {
		return dueAmount;
	}
	public void setDueAmount(int dueAmount) {
		this.dueAmount = dueAmount;
	}
	public String getFeeCutRule() {
		return feeCutRule;
	}
	public void setFeeCutRule(String feeCutRule) {
		this.feeCutRule = feeCutRule;
	}
	public String getFlowOrderNumber() {
		return flowOrderNumber;
	}
	public void setFlowOrderNumber(String flowOrderNumber) {
		this.flowOrderNumber = flowOrderNumber;
	}
	public String getGoodsFlowOrderId() {
		return goodsFlowOrderId;
	}
	public void setGoodsFlowOrderId(String goodsFlowOrderId) {
		this.goodsFlowOrderId = goodsFlowOrderId;
	}
	public String getMemberCarRelaId() {
		return memberCarRelaId;
	}
	public void setMemberCarRelaId(String memberCarRelaId) {
		this.memberCarRelaId = memberCarRelaId;
	}
	public String getMemberId() {
		return memberId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public String getMemberMobile() {
		return memberMobile;
	}
	public void setMemberMobile(String memberMobile) {
		this.memberMobile = memberMobile;
	}
	public String getOrderOutTradeNo() {
		return orderOutTradeNo;
	}
	public void setOrderOutTradeNo(String orderOutTradeNo) {
		this.orderOutTradeNo = orderOutTradeNo;
	}
	public String getPaidUp() {
		return paidUp;
	}
	public void setPaidUp(String paidUp) {
		this.paidUp = paidUp;
	}
	public int getPayStatus() {
		return payStatus;
	}
	/**
	 * Stores any int as given. Nothing limits it to PAY_STATUS_UNPAY or PAY_STATUS_PAIED, so
	 * callers must pass one of those codes.
	 */
	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}
	public String getPaymentBehavior() {
		return paymentBehavior;
	}
	public void setPaymentBehavior(String paymentBehavior) {
		this.paymentBehavior = paymentBehavior;
	}
	public String getPaymentChannel() {
		return paymentChannel;
	}
	public void setPaymentChannel(String paymentChannel) {
		this.paymentChannel = paymentChannel;
	}
	public String getPaymentTime() {
		return paymentTime;
	}
	public void setPaymentTime(String paymentTime) {
		this.paymentTime = paymentTime;
	}
	public String getRecipientAccount() {
		return recipientAccount;
	}
	public void setRecipientAccount(String recipientAccount) {
		this.recipientAccount = recipientAccount;
	}
	public String getTraOrderId() {
		return traOrderId;
	}
	public void setTraOrderId(String traOrderId) {
		this.traOrderId = traOrderId;
	}
	
}
