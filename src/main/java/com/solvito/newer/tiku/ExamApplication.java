/*
 * Keeps one process-wide image loader: onCreate fetches its singleton and initialises it with
 * default settings built from this application, so it is ready before any screen displays images.
 */
package com.solvito.newer.tiku;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * @描述 应用入口，初始化图片加载器
 */
public class ExamApplication extends Application {

	public static ImageLoader imageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
	}
}
