/*
 * Carries six whole-number totals for one user, set and read through getters and setters with no
 * derivation between them.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

/*
停车汇总
*/
public class ParkSummary {
	private int  carCount;//	用户车牌数
	private int cardCount;//	用户名下卡数
	private int flowOrderCount;//	流水订单数
	private int parkCount;//	停车场数
	/**
	 * As an int, savings are held in whole yuan only. Like every field here it reads 0 until set,
	 * so a fresh summary shows 0 unpaid and 0 saved.
	 */
	private int saveMoney;//	帮您省，单位：元
	private int unpayCount;//	待支付数
	public int getCarCount() {
		return carCount;
	}
	public void setCarCount(int carCount) {
		this.carCount = carCount;
	}
	public int getCardCount() {
		return cardCount;
	}
	public void setCardCount(int cardCount) {
		this.cardCount = cardCount;
	}
	public int getFlowOrderCount() {
		return flowOrderCount;
	}
	public void setFlowOrderCount(int flowOrderCount) {
		this.flowOrderCount = flowOrderCount;
	}
	public int getParkCount() {
		return parkCount;
	}
	public void setParkCount(int parkCount) {
		this.parkCount = parkCount;
	}
	public int getSaveMoney() {
		return saveMoney;
	}
	public void setSaveMoney(int saveMoney) {
		this.saveMoney = saveMoney;
	}
	public int getUnpayCount() {
		return unpayCount;
	}
	public void setUnpayCount(int unpayCount) {
		this.unpayCount = unpayCount;
	}

	
}
