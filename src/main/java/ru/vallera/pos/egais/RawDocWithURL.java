package ru.vallera.pos.egais;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A document as the UTM hands it out (its XML text, not parsed yet), with its address there and the
 * reply id the UTM listing gives it.
 */
public class RawDocWithURL {

	private final String url;
	private final String doc;
	private final String md5Hash;
	private String replyId;

	public RawDocWithURL(String url, String doc) {
		this.url = url;
		this.doc = doc;
		this.md5Hash = doc == null ? null : DigestUtils.md5Hex(doc);
	}

	public String getUrl() {
		return url;
	}

	public DocId getDocId() {
		return new DocId(url);
	}

	public String getDoc() {
		return doc;
	}

	public String getMd5Hash() {
		return md5Hash;
	}

	public String getReplyId() {
		return replyId;
	}

	public RawDocWithURL setReplyId(String replyId) {
		this.replyId = replyId;
		return this;
	}

	@Override
	public String toString() {
		return "RawDocWithURL{" + url + ", replyId " + replyId + '}';
	}
}
