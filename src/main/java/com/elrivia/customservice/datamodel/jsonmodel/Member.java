/*
 * Holds a member's profile as four strings with plain getters and setters. The avatar field keeps
 * its spelling in the accessor names, so the bean property is avactorUrl.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

/**
 * 会员信息
 */
public class Member {
	private String memberId;//会员id
	private String nickname;//昵称
	private String mobile;//手机号
	private String avactorUrl;//头像地址

	public String getMemberId() {
		return memberId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getAvactorUrl() {
		return avactorUrl;
	}
	public void setAvactorUrl(String avactorUrl) {
		this.avactorUrl = avactorUrl;
	}
}
