/*
 * Groups the data for one preferential card: its FeeCutRule, the card goods as a
 * PreferentialCardInfo, a parent dept string and LotArea entries, read and written through plain
 * getters and setters.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

import java.io.Serializable;
import java.util.ArrayList;

public class PreferentialCardDetail implements Serializable {

    private FeeCutRule feeCutRule;
    private PreferentialCardInfo feeCardGoods;
    private String parentDept;
    private ArrayList<ParkingLot> depts;
    private ArrayList<LotArea> lots;

    public ArrayList<LotArea> getLots() {
        return lots;
    }

    /**
     * Stores the caller's list object itself, so later changes to that list show through getLots.
     */
    public void setLots(ArrayList<LotArea> lots) {
        this.lots = lots;
    }

    public FeeCutRule getFeeCutRule() {
        return feeCutRule;
    }

    public void setFeeCutRule(FeeCutRule feeCutRule) {
        this.feeCutRule = feeCutRule;
    }

    public String getParentDept() {
        return parentDept;
    }

    public void setParentDept(String parentDept) {
        this.parentDept = parentDept;
    }

    public PreferentialCardInfo getFeeCardGoods() {
        return feeCardGoods;
    }

    public void setFeeCardGoods(PreferentialCardInfo feeCardGoods) {
        this.feeCardGoods = feeCardGoods;
    }
}
