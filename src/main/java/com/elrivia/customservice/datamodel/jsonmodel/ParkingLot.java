/*
 * Describes one parking lot with its name, address, description, distance, free spaces and centre
 * coordinates. It is a Serializable bean with plain accessors that does no conversion between its
 * fields.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

import java.io.Serializable;

/**
 * 停车场
 */
public class ParkingLot implements Serializable {
	private String lotName;//停车场名称
	private String address;//停车场地址
	private String lotDesc;//停车场描述
	/**
	 * A double, so fractional metres are kept; nothing here computes it from the coordinates.
	 */
	private double distance;//与当前位置的距离，单位：米
	private int freeBerthCount;//空闲泊位数
	/**
	 * Both coordinates are strings, so they must be parsed before any distance or map arithmetic.
	 */
	private String centerLng;//中心经度
	private String centerLat;//中心纬度

	public String getLotName() {
		return lotName;
	}
	public void setLotName(String lotName) {
		this.lotName = lotName;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getLotDesc() {
		return lotDesc;
	}
	public void setLotDesc(String lotDesc) {
		this.lotDesc = lotDesc;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public int getFreeBerthCount() {
		return freeBerthCount;
	}
	public void setFreeBerthCount(int freeBerthCount) {
		this.freeBerthCount = freeBerthCount;
	}
	public String getCenterLng() {
		return centerLng;
	}
	public void setCenterLng(String centerLng) {
		this.centerLng = centerLng;
	}
	public String getCenterLat() {
		return centerLat;
	}
	public void setCenterLat(String centerLat) {
		this.centerLat = centerLat;
	}
}
