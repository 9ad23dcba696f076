/*
 * One envelope type serves both directions: a request fills timestamp, note, sign and body, while
 * a reply is read for code, msg and body.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

/**
 * 请求与响应共用的报文外壳，body 为业务数据。
 */
public class RequestParam<T> {
	private String timestamp;//时间戳，毫秒
	private String note;//随机串
	private String sign;//签名
	private T body;//业务数据
	/**
	 * Kept as a string, so callers compare it with "1000".equals(code), which also copes with a
	 * null code.
	 */
	private String code;//结果码：1000成功，2000失败，4001登录失效
	private String msg;//结果说明

	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public T getBody() {
		return body;
	}
	public void setBody(T body) {
		this.body = body;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
}
