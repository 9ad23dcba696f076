/*
 * Carries one member's bound car between screens. Being Serializable, it can be put in an Intent
 * extra whole. It has plain accessors for the binding id, plate, bind and unbind times, park count
 * and the goods id of any preferential card the car already has.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

import java.io.Serializable;

/**
 * 会员绑定的车辆，作为Intent附加数据传递。
 */
public class CarInfo implements Serializable {
	private String memberCarId;//会员车牌关联id
	private String carLicenseNum;//车牌号码
	private long bindTime;//绑定时间
	/**
	 * A long defaults to 0 when nothing sets it, so a car whose unbind time was never filled in
	 * reads as still bound.
	 */
	private long unbindTime;//解绑时间，0为未解绑
	private int parkCount;//停车次数
	private String cardGoodsId;//已有优惠卡商品id

	public String getMemberCarId() {
		return memberCarId;
	}
	public void setMemberCarId(String memberCarId) {
		this.memberCarId = memberCarId;
	}
	public String getCarLicenseNum() {
		return carLicenseNum;
	}
	public void setCarLicenseNum(String carLicenseNum) {
		this.carLicenseNum = carLicenseNum;
	}
	public long getBindTime() {
		return bindTime;
	}
	public void setBindTime(long bindTime) {
		this.bindTime = bindTime;
	}
	public long getUnbindTime() {
		return unbindTime;
	}
	public void setUnbindTime(long unbindTime) {
		this.unbindTime = unbindTime;
	}
	public int getParkCount() {
		return parkCount;
	}
	public void setParkCount(int parkCount) {
		this.parkCount = parkCount;
	}
	public String getCardGoodsId() {
		return cardGoodsId;
	}
	public void setCardGoodsId(String cardGoodsId) {
		this.cardGoodsId = cardGoodsId;
	}
}
