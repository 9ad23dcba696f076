/*
 * Holds a lot's name and its centre point as latitude and longitude doubles, each stored and
 * returned unchanged. Unset coordinates read 0.0, which is a real position, not a missing one.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

public class ParkingLotInfo {
    private String   lotName;  //停车场名称
    private double  lotCenterLat ;//停车场中心纬度
    private double   lotCenterLng;//停车场中心经度
	public double getLotCenterLat() {
		return lotCenterLat;
	}
	public void setLotCenterLat(double lotCenterLat) {
		this.lotCenterLat = lotCenterLat;
	}
	public double getLotCenterLng() {
		return lotCenterLng;
	}
	public void setLotCenterLng(double lotCenterLng) {
		this.lotCenterLng = lotCenterLng;
	}
	public String getLotName() {
		return lotName;
	}
	public void setLotName(String lotName) {
		this.lotName = lotName;
	}
    
}
