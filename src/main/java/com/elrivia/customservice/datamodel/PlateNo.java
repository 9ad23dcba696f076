/*
 * Holds one plate number as a plain bean with a getter and setter and no checks.
 */
package com.elrivia.customservice.datamodel;

/**
 * 最近输入的车牌号
 */
public class PlateNo {
	private String plateNo;//车牌号

	public String getPlateNo() {
		return plateNo;
	}
	public void setPlateNo(String plateNo) {
		this.plateNo = plateNo;
	}
}
