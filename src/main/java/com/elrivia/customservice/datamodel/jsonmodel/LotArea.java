/*
 * Models one node of a region tree whose child list holds nodes of the same type, so a tree of any
 * depth is walked by recursing into getChild.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 停车场区域树的节点
 */
public class LotArea implements Serializable {
	private String areaCode;//区域编号
	private String areaName;//区域名称
	/**
	 * Kept as text, so a check for the top level must compare against the string "1", not the
	 * number.
	 */
	private String level;//层级，1为顶层
	private ArrayList<LotArea> child;//下级区域

	public String getAreaCode() {
		return areaCode;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	public String getAreaName() {
		return areaName;
	}
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
	public String getLevel() {
		return level;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	public ArrayList<LotArea> getChild() {
		return child;
	}
	public void setChild(ArrayList<LotArea> child) {
		this.child = child;
	}
}
