/*
 * Plain public fields that receivers read directly; being Serializable lets a list of them travel
 * as an Intent extra.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * @描述 录制件下载状态，随列表广播发出
 */
public class VodDownEntity implements Serializable {

	public int getnStatus;

	public String getVodSubject;

	public int getnPercent;

	public String getDownloadId;

	public long getnLength;
}
