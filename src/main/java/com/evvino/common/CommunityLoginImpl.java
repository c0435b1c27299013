/*
 * Supplies a local login for the community interface: login builds a user from the id and nickname
 * given to the constructor and reports it to the listener at once with code 200. logout clears the
 * flag and reports a null user, and isLogined returns that flag.
 */
package com.evvino.common;

import android.content.Context;

import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.beans.Source;
import com.umeng.comm.core.login.LoginListener;
import com.umeng.comm.core.login.Loginable;

public class CommunityLoginImpl implements Loginable {

	private String nickName;
	private int userId;
	private boolean isLogin = false;

	public CommunityLoginImpl(int userId, String nickName) {
		this.userId = userId;
		this.nickName = nickName;
	}

	@Override
	public void login(Context context, LoginListener listener) {
		CommUser loginedUser = new CommUser(String.valueOf(userId));
		loginedUser.name = nickName;
		loginedUser.source = Source.SELF_ACCOUNT;
		loginedUser.gender = CommUser.Gender.FEMALE;
		loginedUser.level = 10;// default
		loginedUser.score = 100;
		// The flag is set before the callback, so a listener that calls isLogined inside
		// onComplete already sees true.
		this.isLogin = true;
		listener.onComplete(200, loginedUser);
	}

	@Override
	public void logout(Context context, LoginListener listener) {
		this.isLogin = false;
		listener.onComplete(200, null);
	}

	@Override
	public boolean isLogined(Context context) {
		return isLogin;
	}
}
