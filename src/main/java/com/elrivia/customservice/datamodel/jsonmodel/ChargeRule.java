/*
 * Wraps one fee rule of a parking lot as its readable description, with plain accessors.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

/**
 * 停车场收费规则
 */
public class ChargeRule {
	private String chargeDesc;//计费规则描述

	public String getChargeDesc() {
		return chargeDesc;
	}
	public void setChargeDesc(String chargeDesc) {
		this.chargeDesc = chargeDesc;
	}
}
