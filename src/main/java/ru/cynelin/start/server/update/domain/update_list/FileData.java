package ru.cynelin.start.server.update.domain.update_list;

/**
 * A file of an update: its name (path), size, MD5 and download address.
 */
public class FileData {
	private String path;
	private long size;
	private String md5;
	private String url;

	public FileData() {
	}

	public FileData(long size, String md5, String path, String url) {
		this.size = size;
		this.md5 = md5;
		this.path = path;
		this.url = url;
	}

	public String getPath() {
		return path;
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
