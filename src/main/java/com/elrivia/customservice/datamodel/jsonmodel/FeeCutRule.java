/*
 * Holds one discount rule as a card name paired with a count. It is a plain bean whose getters and
 * setters make no checks, so any count is kept as given, including zero or a negative one.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

import java.io.Serializable;

/**
 * 优惠卡的费减规则
 */
public class FeeCutRule implements Serializable {
	private String feeCardName;//费减卡名称
	private int feeCount;//费减次数

	public String getFeeCardName() {
		return feeCardName;
	}
	public void setFeeCardName(String feeCardName) {
		this.feeCardName = feeCardName;
	}
	public int getFeeCount() {
		return feeCount;
	}
	public void setFeeCount(int feeCount) {
		this.feeCount = feeCount;
	}
}
