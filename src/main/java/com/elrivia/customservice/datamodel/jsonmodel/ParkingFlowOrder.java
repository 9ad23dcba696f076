/*
 * Holds one parking flow order, along with the lot details and payment totals shown with it, as a
 * bean of fields with getters and setters. No method computes anything: the totals, statuses and
 * times are stored exactly as set. Status fields are primitive ints paired with constant codes
 * here, while source and parkingTimeLen are Integers that may stay null. The selected flag sits
 * beside the order data and is stored the same way.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so changing fields alters the derived UID, and copies
 * serialized earlier can no longer be read back. Every field is a String, an Integer, an int, a
 * long or a boolean, all of which are serializable.
 */
public class ParkingFlowOrder implements Serializable{
	public static final String PARKING_ORDER_ID = "parking_order_id";
	public static final String PARKING_ORDER = "parking_order";
	
	/**
	 * These are the codes for status. Since status is an int defaulting to 0, a new object reads
	 * as PARKING_STATUS_PARKING until set.
	 */
	public static final int PARKING_STATUS_PARKING = 0;
	public static final int PARKING_STATUS_PARK_END = 1;
	 
	/**
	 * These are the codes for flowsPayStatus, which also starts at 0, so an unset order reads as
	 * PAY_STATUS_NO_PAY.
	 */
	public static final int PAY_STATUS_NO_PAY = 0;
	public static final int PAY_STATUS_PAY_END = 1;
	
	private String parkingOrderId;//	流水缴纳订单id
	private String cashierId;//	收银员id
	private String berthId;//	泊位id
	private String berthCode;//	泊位编号
	private String chargeRuleId;//	车场计费策略id
	private String memberId;//	会员id
	private String freeCutRule;//	优惠规则
	private String chargeDesc;//	计费规则描叙
	/**
	 * whiteList is text, so test it with equals against "0" or "1" rather than ==.
	 */
	private String whiteList;//	白名单：0不是白名单，1是白名单
	private String deptId;//	部门id
	private String parkingOrderNo;//	订单号码
	/**
	 * source and parkingTimeLen are Integers rather than ints, so an unset value is null. Unboxing
	 * it, as in source == 1, throws NullPointerException.
	 */
	private Integer source;//	订单来源：1车场，2app
	private Integer parkingTimeLen;//	缴费时长（分钟）
	private String createAccount;//	创建人帐号id
	/**
	 * createTime, arriveTime and leaveTime are primitives defaulting to 0. Nothing here checks
	 * that leaveTime comes after arriveTime.
	 */
	private long createTime;//	创建时间
	private long arriveTime;//	进入时间
	private long leaveTime;//	离场时间
	private String carLicenseNumber;//	车牌号码
	/**
	 * Defaults to 0, which its comment maps to blue, so an order whose colour was never set reads
	 * as blue.
	 */
	private int carLiscenseColor;//	车牌颜色:0，蓝色；1.黄色；2.黑色；3.白色
	private int status;//状态0：停车中/等待缴费,1正常停车缴费
	
	private int flowAfterDiscountMoney;//流水实缴金额
	private int flowsPayStatus;//付款状态:0，未缴费;1，已缴费
	
	private String parkingLotInfo;//	停车场名称
	private String lotAddress;//	停车场地址
	private String pdaModelNumber;//	pda型号
	
	/**
	 * Each total is stored on its own and no setter updates the others. A caller changing one
	 * amount must also set the related totals to keep them consistent.
	 */
	private int totalDueAmount;//总应缴费用
	private int totalFreeCut;//总优惠费用
	private int totalPaidUp;//总已缴费用
	private int totalAfterDiscountMoney;//实缴金额
	
	/**
	 * A plain flag defaulting to false. isSelected uses the boolean is-prefix, so bean-style tools
	 * expose it as a property named selected.
	 */
	private boolean selected;
	
	private String flowOrderId;
	
	public int getFlowAfterDiscountMoney() {
		return flowAfterDiscountMoney;
	}
	public void setFlowAfterDiscountMoney(int flowAfterDiscountMoney) {
		this.flowAfterDiscountMoney = flowAfterDiscountMoney;
	}
	public String getFlowOrderId() {
		return flowOrderId;
	}
	public void setFlowOrderId(String flowOrderId) {
		this.flowOrderId = flowOrderId;
	}
	public int getTotalDueAmount() {
		return totalDueAmount;
	}
	public void setTotalDueAmount(int totalDueAmount) {
		this.totalDueAmount = totalDueAmount;
	}
	public int getTotalFreeCut() {
		return totalFreeCut;
	}
	public void setTotalFreeCut(int totalFreeCut) {
		this.totalFreeCut = totalFreeCut;
	}
	public int getTotalPaidUp() {
		return totalPaidUp;
	}
	public void setTotalPaidUp(int totalPaidUp) {
		this.totalPaidUp = totalPaidUp;
	}
	public int getTotalAfterDiscountMoney() {
		return totalAfterDiscountMoney;
	}
	public void setTotalAfterDiscountMoney(int totalAfterDiscountMoney) {
		this.totalAfterDiscountMoney = totalAfterDiscountMoney;
	}
	public String getParkingOrderId() {
		return parkingOrderId;
	}
	public void setParkingOrderId(String parkingOrderId) {
		this.parkingOrderId = parkingOrderId;
	}
	public String getCashierId() {
		return cashierId;
	}
	public void setCashierId(String cashierId) {
		this.cashierId = cashierId;
	}
	public String getBerthId() {
		return berthId;
	}
	public void setBerthId(String berthId) {
		this.berthId = berthId;
	}
	public String getBerthCode() {
		return berthCode;
	}
	public void setBerthCode(String berthCode) {
		this.berthCode = berthCode;
	}
	public String getChargeRuleId() {
		return chargeRuleId;
	}
	public void setChargeRuleId(String chargeRuleId) {
		this.chargeRuleId = chargeRuleId;
	}
	public String getMemberId() {
		return memberId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public String getFreeCutRule() {
		return freeCutRule;
	}
	public void setFreeCutRule(String freeCutRule) {
		this.freeCutRule = freeCutRule;
	}
	public String getChargeDesc() {
		return chargeDesc;
	}
	public void setChargeDesc(String chargeDesc) {
		this.chargeDesc = chargeDesc;
	}
	public String getWhiteList() {
		return whiteList;
	}
	public void setWhiteList(String whiteList) {
		this.whiteList = whiteList;
	}
	public String getDeptId() {
		return deptId;
	}
	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}
	public String getParkingOrderNo() {
		return parkingOrderNo;
	}
	public void setParkingOrderNo(String parkingOrderNo) {
		this.parkingOrderNo = parkingOrderNo;
	}
	public Integer getSource() {
		return source;
	}
	public void setSource(Integer source) {
		this.source = source;
	}
	public Integer getParkingTimeLen() {
		return parkingTimeLen;
	}
	public void setParkingTimeLen(Integer parkingTimeLen) {
		this.parkingTimeLen = parkingTimeLen;
	}
	public String getCreateAccount() {
		return createAccount;
	}
	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public long getArriveTime() {
		return arriveTime;
	}
	public void setArriveTime(long arriveTime) {
		this.arriveTime = arriveTime;
	}
	public long getLeaveTime() {
		return leaveTime;
	}
	public void setLeaveTime(long leaveTime) {
		this.leaveTime = leaveTime;
	}
	public String getCarLicenseNumber() {
		return carLicenseNumber;
	}
	public void setCarLicenseNumber(String carLicenseNumber) {
		this.carLicenseNumber = carLicenseNumber;
	}
	public int getCarLiscenseColor() {
		return carLiscenseColor;
	}
	public void setCarLiscenseColor(int carLiscenseColor) {
		this.carLiscenseColor = carLiscenseColor;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getPdaModelNumber() {
		return pdaModelNumber;
	}
	public void setPdaModelNumber(String pdaModelNumber) {
		this.pdaModelNumber = pdaModelNumber;
	}
	public String getParkingLotInfo() {
		return parkingLotInfo;
	}
	public void setParkingLotInfo(String parkingLotInfo) {
		this.parkingLotInfo = parkingLotInfo;
	}
	public String getLotAddress() {
		return lotAddress;
	}
	public void setLotAddress(String lotAddress) {
		this.lotAddress = lotAddress;
	}
	public int getFlowsPayStatus() {
		return flowsPayStatus;
	}
	public void setFlowsPayStatus(int flowsPayStatus) {
		this.flowsPayStatus = flowsPayStatus;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
}
