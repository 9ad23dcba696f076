/*
 * Pairs the token from a sign-in reply with the member it belongs to; either field stays null
 * until set.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

/**
 * 登录结果
 */
public class LoginResult {
	private String token;//登录令牌
	private Member member;//会员信息

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public Member getMember() {
		return member;
	}
	public void setMember(Member member) {
		this.member = member;
	}
}
