// Stand-in for the Gensee SDK (not served by any registry): one recording that the downloader keeps.
package com.gensee.download;

public class VodDownLoadEntity {

	final String downLoadId;
	int nStatus = VodDownLoadStatus.WAIT.getStatus();
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}

	public String getVodSubject() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
