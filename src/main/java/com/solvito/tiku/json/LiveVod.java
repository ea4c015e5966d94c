/*
 * Holds one recording's download status and local file path, as read from the database.
 */
package com.solvito.tiku.json;

/**
 * @描述 录制件
 */
public class LiveVod {

	public String status;

	public String localPath;
}
