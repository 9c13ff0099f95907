/*
 * Plain public-field holder for a user's id, email, names and quota figures; toString prints each
 * field on its own line, showing a null string as "null".
 */
package com.branoro.cloud.client.model;

/**
 * 描述用户信息
 */
public class SUserInfo {
	public long uid;
	public String email;
	public String name;
	public String nick_name;
	public long quota_limit;
	public long quota_used;

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\n uid=");
		buf.append(uid);

		buf.append("\n email=");
		buf.append(email);

		buf.append("\n name=");
		buf.append(name);

		buf.append("\n nick_name=");
		buf.append(nick_name);

		buf.append("\n quota_limit=");
		buf.append(quota_limit);

		buf.append("\n quota_used=");
		buf.append(quota_used);

		return buf.toString();
	}
}
