// Stand-in for the Gensee SDK (not served by any registry): the download states of a recording.
package com.gensee.download;

public enum VodDownLoadStatus {
	BEGIN, START, WAIT, DENY, STOP, FINISH, FAILED;

	public int getStatus() {
		return ordinal();
	}
}
