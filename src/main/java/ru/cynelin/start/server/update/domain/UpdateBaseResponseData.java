/*
 * Describes a file to download by its address, MD5 and size, readable only through getters;
 * nothing changes it after construction.
 */
package ru.cynelin.start.server.update.domain;

/**
 * A downloadable file named by the update server.
 */
public class UpdateBaseResponseData {
	private String fileName;
	private long size;
	private String md5;
	private String url;

	public UpdateBaseResponseData() {
	}

	/**
	 * fileName is not set here, so getFileName returns null for objects built this way.
	 */
	public UpdateBaseResponseData(String url, String md5, long size) {
		this.url = url;
		this.md5 = md5;
		this.size = size;
	}

	public String getFileName() {
		return fileName;
	}

	public long getSize() {
		return size;
	}

	public String getMd5() {
		return md5;
	}

	public String getUrl() {
		return url;
	}
}
