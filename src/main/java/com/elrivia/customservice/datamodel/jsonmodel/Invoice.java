/*
 * Holds one invoice request and its issuing result as fields, each exposed through a getter and
 * setter with no checks. Every field is a String, an Integer or a long, so the whole object
 * serializes as is. Title type codes are kept as text and status codes as numbers, so the matching
 * constants differ in type too.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing or
 * retyping a field changes that value, and copies serialized earlier then fail to deserialize.
 */
public class Invoice implements Serializable{
	/**
	 * Title type codes are Strings, so compare them against headUpType with equals, not ==. For
	 * example, "1".equals(headUpType) selects a personal title.
	 */
	public static final String TITLE_TYPE_ENTERPRISE = "0";//"单位";
	public static final String TITLE_TYPE_PERSONAL = "1";//"个人";
	
	/**
	 * Status codes are ints, while invoiceStatus is an Integer that starts as null. Unboxing it
	 * for a comparison such as invoiceStatus == STATE_INVOICED throws NullPointerException until a
	 * status is set.
	 */
	public static final int STATE_NOT_INVOICED = 0;//"待开票";
	public static final int STATE_INVOICED = 1;//"已开票";
	
	private String invoiceRecordId;//发票记录Id
	private String invoiceNo;//发票号码
	private String invoiceType;//发票种类，0：普通；1：专票
	private String headUpType;//抬头类型；0：单位，1：个人
	private String invoiceHead;//发票抬头
	private String dutyParagraph;//	单位税号
	private String invoiceContents;//发票内容
	/**
	 * Held as an Integer, so 1250 means 12.50 yuan. It can be null, unlike the primitive time
	 * fields.
	 */
	private Integer invoiceAmount;//发票金额，单位（分）
	private String moreInformation;//单位地址、电话、开户银行、银行账号
	private String email;//联系邮箱
	/**
	 * applicationTime and invoiceTime are primitives that default to 0, so there is no null to
	 * mark a time as absent.
	 */
	private long applicationTime;//申请时间
	private String invoiceLink;//发票链接
	private String memberId;//会员Id
	private String flowDeptId;//车场部门Id
	private Integer invoiceStatus;//发票状态
	private long invoiceTime;//开票时间
	private String invoiceUniqueNo;//发票唯一识别号
	private String invoiceCode;//发票代码
	private String invoiceNumber;//发票号码
	private String invoiceDowloadLink;//发票下载链接
	/**
	 * resultCode is text, so the String "1" and the number 1 differ. Compare it with equals
	 * against the strings its comment gives.
	 */
	private String resultCode;//开票结果 0 失败 1成功
	private String resultDescription;//开票结果描述
	
	
	public String getInvoiceRecordId() {
		return invoiceRecordId;
	}
	public void setInvoiceRecordId(String invoiceRecordId) {
		this.invoiceRecordId = invoiceRecordId;
	}
	public String getInvoiceNo() {
		return invoiceNo;
	}
	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}
	public String getInvoiceType() {
		return invoiceType;
	}
	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}
	public String getHeadUpType() {
		return headUpType;
	}
	public void setHeadUpType(String headUpType) {
		this.headUpType = headUpType;
	}
	public String getInvoiceHead() {
		return invoiceHead;
	}
	public void setInvoiceHead(String invoiceHead) {
		this.invoiceHead = invoiceHead;
	}
	public String getDutyParagraph() {
		return dutyParagraph;
	}
	public void setDutyParagraph(String dutyParagraph) {
		this.dutyParagraph = dutyParagraph;
	}
	public String getInvoiceContents() {
		return invoiceContents;
	}
	public void setInvoiceContents(String invoiceContents) {
		this.invoiceContents = invoiceContents;
	}
	public Integer getInvoiceAmount() {
		return invoiceAmount;
	}
	public void setInvoiceAmount(Integer invoiceAmount) {
		this.invoiceAmount = invoiceAmount;
	}
	public String getMoreInformation() {
		return moreInformation;
	}
	public void setMoreInformation(String moreInformation) {
		this.moreInformation = moreInformation;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public long getApplicationTime() {
		return applicationTime;
	}
	public void setApplicationTime(long applicationTime) {
		this.applicationTime = applicationTime;
	}
	public String getInvoiceLink() {
		return invoiceLink;
	}
	public void setInvoiceLink(String invoiceLink) {
		this.invoiceLink = invoiceLink;
	}
	public String getMemberId() {
		return memberId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public String getFlowDeptId() {
		return flowDeptId;
	}
	public void setFlowDeptId(String flowDeptId) {
		this.flowDeptId = flowDeptId;
	}
	public Integer getInvoiceStatus() {
		return invoiceStatus;
	}
	public void setInvoiceStatus(Integer invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}
	public long getInvoiceTime() {
		return invoiceTime;
	}
	public void setInvoiceTime(long invoiceTime) {
		this.invoiceTime = invoiceTime;
	}
	public String getInvoiceUniqueNo() {
		return invoiceUniqueNo;
	}
	public void setInvoiceUniqueNo(String invoiceUniqueNo) {
		this.invoiceUniqueNo = invoiceUniqueNo;
	}
	public String getInvoiceCode() {
		return invoiceCode;
	}
	public void setInvoiceCode(String invoiceCode) {
		this.invoiceCode = invoiceCode;
	}
	public String getInvoiceNumber() {
		return invoiceNumber;
	}
	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}
	public String getInvoiceDowloadLink() {
		return invoiceDowloadLink;
	}
	public void setInvoiceDowloadLink(String invoiceDowloadLink) {
		this.invoiceDowloadLink = invoiceDowloadLink;
	}
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public String getResultDescription() {
		return resultDescription;
	}
	public void setResultDescription(String resultDescription) {
		this.resultDescription = resultDescription;
	}
	
}
