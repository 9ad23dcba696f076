/*
 * Groups one order's flow record, its parking order, the lot's charge rule and three display
 * strings into a single holder with plain getters and setters.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

public class OrderDetail {
   private  FlowOrder  flowOrder;//订单信息
   private  String  cashierNo;//停车中订单收银员
   private  String  lotName;//停车中车场名称
   private  String  regionName;//停车中车场所在区域
   private  ChargeRule  chargeRule;//停车场的收费规则
   private  ParkingOrder parkingOrder;//未缴费的订单信息
   
	
	
	public String getLotName() {
		return lotName;
	}
	public void setLotName(String lotName) {
		this.lotName = lotName;
	}
	/**
	 * Getters hand back the stored reference itself, not a copy. Changes a caller makes to the
	 * returned object show up in this OrderDetail.
	 */
	public ChargeRule getChargeRule() {
		return chargeRule;
	}
	public void setChargeRule(ChargeRule chargeRule) {
		this.chargeRule = chargeRule;
	}
	public String getCashierNo() {
		return cashierNo;
	}
	public void setCashierNo(String cashierNo) {
		this.cashierNo = cashierNo;
	}
	public FlowOrder getFlowOrder() {
		return flowOrder;
	}
	public void setFlowOrder(FlowOrder flowOrder) {
		this.flowOrder = flowOrder;
	}
	public String getRegionName() {
		return regionName;
	}
	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}
	public ParkingOrder getParkingOrder() {
		return parkingOrder;
	}
	public void setParkingOrder(ParkingOrder parkingOrder) {
		this.parkingOrder = parkingOrder;
	}
   
   
}
