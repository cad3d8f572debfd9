/*
 * Receives a response body; HttpConnect passes an empty string on failure.
 */
package com.ixnevio.gamecenter.net;

public interface CallBack {
	void callBack(String responeText);
}
