/*
 * Describes a parking coupon product and a bought card. It holds listing data (names,
 * descriptions, prices, sale window, rank), the area and road segment it applies to, and per-card
 * data such as plate number, serial number, expiry and remaining days and uses. Every field is a
 * plain bean property with no checks or derived values, so remainDay and remainTimes are stored
 * independently of limitDay, limitTime and feeCount. Several flag-like values are strings, so the
 * string constants here must be compared with equals.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

import java.io.Serializable;

/**
 * 停车券
 */

public class PreferentialCardInfo implements Serializable {
    /**
     * Holds the fully qualified name
     * com.elrivia.customservice.datamodel.jsonmodel.PreferentialCardInfo, as returned by
     * Class.getName. It changes if the class is renamed or moved.
     */
    public static final String EXTRA = PreferentialCardInfo.class.getName();

    /**
     * Both constants are strings, matching the String type of hasBuy. Compare them with equals,
     * because == on strings checks identity, not content.
     */
    public static final String NOT_BUY = "0";
    public static final String HAS_BUY = "1";

    /**
     * Chinese labels meaning "in use" and "expired". Like the other string constants, they must be
     * compared with equals.
     */
    public static final String USING = "使用中";
    public static final String INVALID = "已过期";

    /**
     * The String fields start as null, so callers that display or compare them should check for
     * null first.
     */
    private String  areaCode;	//区域编号
    private String  areaName;	//区域名称
    /**
     * buyCount is a String, not a number. Any arithmetic on it needs parsing first, and parsing
     * throws NumberFormatException on non-numeric text.
     */
    private String  buyCount;
    private String  cardGoodsId; //费减商品ID
    private String  cardImg;
    private String createPerson;
    private String  deptId;	//路段ID
    private String  deptName;	//路段名称
    private String  feeCardName; 	//费减商品名称
    /**
     * feeCount, limitDay, remainDay and remainTimes are ints that read as 0 when never set.
     */
    private int  	 feeCount;	//费减次数
    private String  feeCutDesc; //费减商品描述
    private String  feeCutRuleId; //费减规则ID
    private String feeCutRuleName;
    private String  goodsDesc; //商品描述
    /**
     * Prices are ints with no unit fixed here, so a 0 price can mean either free or never set.
     */
    private int  originalPrice; 	//费减商品原价格
    private int currentPrice; //费减商品现价格
    private String  hasBuy;	//是否已购买
    private int 	limitDay; //有效期
    /**
     * limitTime, the sale times, createTime and modifyTime are longs that stay 0 until set. This
     * class gives them no unit or time zone.
     */
    private long 	limitTime;	//有效期截止时间
    private long  	onSaleTime; //商品上架时间
    private long  	offSaleTime; //商品下架时间
    private long  createTime; //商品创建时间
    private long  	modifyTime; //最近一次修改时间
    /**
     * status is a free String, and the setter accepts any text.
     */
    private String  status;	//商品状态
    private String  usageLotType;
    private String  usageType;		//使用车场区域
    private int 	recommendRank;	//推荐优先级
    private String carLicenseNum;	//车牌号
    private String cardNo;	//卡券序列号

    /**
     * Remaining days and uses are stored as set. Nothing here counts them down from limitTime or
     * feeCount.
     */
    private int remainDay;
    private int remainTimes;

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

    public String getBuyCount() {
        return buyCount;
    }

    public void setBuyCount(String buyCount) {
        this.buyCount = buyCount;
    }

    public String getCardGoodsId() {
        return cardGoodsId;
    }

    public void setCardGoodsId(String cardGoodsId) {
        this.cardGoodsId = cardGoodsId;
    }

    public String getCardImg() {
        return cardImg;
    }

    public void setCardImg(String cardImg) {
        this.cardImg = cardImg;
    }

    public String getCreatePerson() {
        return createPerson;
    }

    public void setCreatePerson(String createPerson) {
        this.createPerson = createPerson;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(int currentPrice) {
        this.currentPrice = currentPrice;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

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

    public String getFeeCutDesc() {
        return feeCutDesc;
    }

    public void setFeeCutDesc(String feeCutDesc) {
        this.feeCutDesc = feeCutDesc;
    }

    public String getFeeCutRuleId() {
        return feeCutRuleId;
    }

    public void setFeeCutRuleId(String feeCutRuleId) {
        this.feeCutRuleId = feeCutRuleId;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public String getHasBuy() {
        return hasBuy;
    }

    public void setHasBuy(String hasBuy) {
        this.hasBuy = hasBuy;
    }

    public int getLimitDay() {
        return limitDay;
    }

    public void setLimitDay(int limitDay) {
        this.limitDay = limitDay;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getOffSaleTime() {
        return offSaleTime;
    }

    public void setOffSaleTime(long offSaleTime) {
        this.offSaleTime = offSaleTime;
    }

    public long getOnSaleTime() {
        return onSaleTime;
    }

    public void setOnSaleTime(long onSaleTime) {
        this.onSaleTime = onSaleTime;
    }

    public int getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(int originalPrice) {
        this.originalPrice = originalPrice;
    }

    public int getRecommendRank() {
        return recommendRank;
    }

    public void setRecommendRank(int recommendRank) {
        this.recommendRank = recommendRank;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUsageLotType() {
        return usageLotType;
    }

    public void setUsageLotType(String usageLotType) {
        this.usageLotType = usageLotType;
    }

    public String getUsageType() {
        return usageType;
    }

    public void setUsageType(String usageType) {
        this.usageType = usageType;
    }

    public String getCarLicenseNum() {
        return carLicenseNum;
    }

    public void setCarLicenseNum(String carLicenseNum) {
        this.carLicenseNum = carLicenseNum;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public long getLimitTime() {
        return limitTime;
    }

    public void setLimitTime(long limitTime) {
        this.limitTime = limitTime;
    }

    public String getFeeCutRuleName() {
        return feeCutRuleName;
    }

    public void setFeeCutRuleName(String feeCutRuleName) {
        this.feeCutRuleName = feeCutRuleName;
    }

    public int getRemainTimes() {
        return remainTimes;
    }

    public void setRemainTimes(int remainTimes) {
        this.remainTimes = remainTimes;
    }

    public int getRemainDay() {
        return remainDay;
    }

    public void setRemainDay(int remainDay) {
        this.remainDay = remainDay;
    }
}
