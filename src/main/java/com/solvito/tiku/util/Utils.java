package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * @描述 工具类
 */
public class Utils {

	/* 图片加载参数：内存和磁盘缓存 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();
}
