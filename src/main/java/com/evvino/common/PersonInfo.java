package com.evvino.common;

/**
 * The start-up switches from person.jsp flag 4: {isShowAppAd}.
 */
public class PersonInfo {
	private boolean isShowAppAd;

	public boolean isIsShowAppAd() {
		return isShowAppAd;
	}
}
