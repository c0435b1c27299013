package com.evvino.wxapi;

/**
 * The answer to service/?action=weixin_login: {..., data: {userid}}.
 */
public class LoginEbeByWx {
	private DataBean data;

	public DataBean getData() {
		return data;
	}

	public static class DataBean {
		private int userid;

		public int getUserid() {
			return userid;
		}
	}
}
