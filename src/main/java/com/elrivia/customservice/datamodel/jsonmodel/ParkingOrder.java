/*
 * Holds one parking session as a serializable bean: ids for cashier, berth, charge rule and
 * member, the car's plate, its arrival, creation and leave times, money totals for the whole order
 * and for its flows, and a list of FlowOrder entries. Each field goes through a plain getter and
 * setter with no checks, so values are stored as given and nothing is derived between them. The
 * only computed method is needPay, which compares the flows' discounted amount with what was paid
 * on them. The selected flag sits beside the data and is set on its own.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

import java.io.Serializable;
import java.util.ArrayList;

public class ParkingOrder implements Serializable {

    /**
     * Fixed key names that do not depend on any instance field.
     */
    public static final String PARKING_ORDER = "parking_order";
    public static final String PARKING_ORDER_ID = "parking_order_id";

    //停车中
    public static final int PARKING_STATUS_PARKING = 0;
    //停车结束
    public static final int PARKING_STATUS_PARK_END = 1;
    //未支付
    public static final int PAY_STATUS_NO_PAY = 0;
    //已缴费
    public static final int PAY_STATUS_PAY_END = 1;

    private String parkingOrderId;
    private String cashierId;
    private String berthId;  //泊位编号
    private String berthCode;
    private String chargeRuleId;
    private String memberId; //会员卡号
    private String freeCutRule; //优惠规则
    private String chargeDesc;
    private String whiteList; //白名单
    private String deptId; //路段号
    private String parkingOrderNo; //订单号
    private String carLicenseNumber; //车牌号
    private int carLiscenseColor; //车牌颜色
    /**
     * The three times are longs with no unit fixed by this class, and each stays 0 until its
     * setter is called.
     */
    private long arriveTime; //入场时间
    private long createTime; //创建时间
    private long leaveTime; //离场时间
    private String lotAddress; //停车场地址
    private String pdaModelNumber; //Pda编号
    private String parkingLotInfo; //停车场名称
    /**
     * status is a raw int. The field's own note about parked or left fits PARKING_STATUS_PARKING
     * (0) and PARKING_STATUS_PARK_END (1), but setStatus accepts any int without checking it.
     */
    private int status; //停车，是否离场
    /**
     * source and parkingTimeLen are boxed Integer, so unlike the int fields they are null until
     * set. Unboxing a null result from their getters into an int throws NullPointerException.
     */
    private Integer source; //来源类型
    private Integer parkingTimeLen; //停车时长
    private String createAccount;
    /**
     * Money is held as int, and the comments here and on flowsAfterDiscountMoney mark it in fen
     * (分), so 1250 means 12.50 yuan. Unset amounts read as 0, the same as a real zero.
     */
    private int totalAfterDiscountMoney; //应收总/分

    /**
     * No relation between due amount, free cut, after-discount and paid-up is enforced here. Each
     * total is stored exactly as set.
     */
    private int totalDueAmount; //应缴费总额
    private int totalFreeCut; //优惠费总额
    private int totalPaidUp; //已缴费总额
    private int flowsAfterDiscountMoney; //应收/分
    private int flowsDueAmount;
    /**
     * flowsPayStatus is a plain int. The PAY_STATUS_* constants name 0 as unpaid and 1 as paid,
     * but the setter takes any int.
     */
    private int flowsPayStatus;
    private int flowsPaidUp; //已缴费
    /**
     * Null until setFlowOrderList is called. The setter keeps the caller's list object and the
     * getter returns that same object, so edits made through either reference change this order's
     * list.
     */
    private ArrayList<FlowOrder> flowOrderList;
    /**
     * Plain flag that no other method here reads or changes.
     */
    private boolean selected;

    /**
     * Returns true whenever the discounted flow amount differs from the amount paid on flows, in
     * either direction. For example, 500 due and 300 paid gives true, 500 and 500 gives false, and
     * 300 due with 500 paid also gives true. It reads only these two int fields, so flowOrderList
     * and the total* fields play no part.
     */
    public boolean needPay() {
        return flowsAfterDiscountMoney != flowsPaidUp;
    }

    public int getFlowsAfterDiscountMoney() {
        return flowsAfterDiscountMoney;
    }

    public void setFlowsAfterDiscountMoney(int flowsAfterDiscountMoney) {
        this.flowsAfterDiscountMoney = flowsAfterDiscountMoney;
    }

    public int getTotalDueAmount() {
        return totalDueAmount;
    }

    public void setTotalDueAmount(int totalDueAmount) {
        this.totalDueAmount = totalDueAmount;
    }

    public int getTotalFreeCut() {
        return totalFreeCut;
    }

    public void setTotalFreeCut(int totalFreeCut) {
        this.totalFreeCut = totalFreeCut;
    }

    public int getTotalPaidUp() {
        return totalPaidUp;
    }

    public void setTotalPaidUp(int totalPaidUp) {
        this.totalPaidUp = totalPaidUp;
    }

    public int getTotalAfterDiscountMoney() {
        return totalAfterDiscountMoney;
    }

    public void setTotalAfterDiscountMoney(int totalAfterDiscountMoney) {
        this.totalAfterDiscountMoney = totalAfterDiscountMoney;
    }

    public ArrayList<FlowOrder> getFlowOrderList() {
        return flowOrderList;
    }

    public void setFlowOrderList(ArrayList<FlowOrder> flowOrderList) {
        this.flowOrderList = flowOrderList;
    }

    public String getParkingOrderId() {
        return parkingOrderId;
    }

    public void setParkingOrderId(String parkingOrderId) {
        this.parkingOrderId = parkingOrderId;
    }

    public String getCashierId() {
        return cashierId;
    }

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
    }

    public String getBerthId() {
        return berthId;
    }

    public void setBerthId(String berthId) {
        this.berthId = berthId;
    }

    public String getBerthCode() {
        return berthCode;
    }

    public void setBerthCode(String berthCode) {
        this.berthCode = berthCode;
    }

    public String getChargeRuleId() {
        return chargeRuleId;
    }

    public void setChargeRuleId(String chargeRuleId) {
        this.chargeRuleId = chargeRuleId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getFreeCutRule() {
        return freeCutRule;
    }

    public void setFreeCutRule(String freeCutRule) {
        this.freeCutRule = freeCutRule;
    }

    public String getChargeDesc() {
        return chargeDesc;
    }

    public void setChargeDesc(String chargeDesc) {
        this.chargeDesc = chargeDesc;
    }

    public String getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(String whiteList) {
        this.whiteList = whiteList;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getParkingOrderNo() {
        return parkingOrderNo;
    }

    public void setParkingOrderNo(String parkingOrderNo) {
        this.parkingOrderNo = parkingOrderNo;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public Integer getParkingTimeLen() {
        return parkingTimeLen;
    }

    public void setParkingTimeLen(Integer parkingTimeLen) {
        this.parkingTimeLen = parkingTimeLen;
    }

    public String getCreateAccount() {
        return createAccount;
    }

    public void setCreateAccount(String createAccount) {
        this.createAccount = createAccount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getArriveTime() {
        return arriveTime;
    }

    public void setArriveTime(long arriveTime) {
        this.arriveTime = arriveTime;
    }

    public long getLeaveTime() {
        return leaveTime;
    }

    public void setLeaveTime(long leaveTime) {
        this.leaveTime = leaveTime;
    }

    public String getCarLicenseNumber() {
        return carLicenseNumber;
    }

    public void setCarLicenseNumber(String carLicenseNumber) {
        this.carLicenseNumber = carLicenseNumber;
    }

    public int getCarLiscenseColor() {
        return carLiscenseColor;
    }

    public void setCarLiscenseColor(int carLiscenseColor) {
        this.carLiscenseColor = carLiscenseColor;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPdaModelNumber() {
        return pdaModelNumber;
    }

    public void setPdaModelNumber(String pdaModelNumber) {
        this.pdaModelNumber = pdaModelNumber;
    }

    public String getParkingLotInfo() {
        return parkingLotInfo;
    }

    public void setParkingLotInfo(String parkingLotInfo) {
        this.parkingLotInfo = parkingLotInfo;
    }

    public String getLotAddress() {
        return lotAddress;
    }

    public void setLotAddress(String lotAddress) {
        this.lotAddress = lotAddress;
    }

    public int getFlowsPayStatus() {
        return flowsPayStatus;
    }

    public void setFlowsPayStatus(int flowsPayStatus) {
        this.flowsPayStatus = flowsPayStatus;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getFlowsDueAmount() {
        return flowsDueAmount;
    }

    public void setFlowsDueAmount(int flowsDueAmount) {
        this.flowsDueAmount = flowsDueAmount;
    }

    public int getFlowsPaidUp() {
        return flowsPaidUp;
    }

    public void setFlowsPaidUp(int flowsPaidUp) {
        this.flowsPaidUp = flowsPaidUp;
    }
}
