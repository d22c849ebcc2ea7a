package ru.vallera.pos.egais;

/**
 * A document read from the UTM (parsed), with the address it has there, the hash of its text and the
 * reply id the UTM listing gives it.
 */
public class DocWithURL<T> {

	private final String url;
	private final T doc;
	private final String md5Hash;
	private String replyId;

	public DocWithURL(String url, T doc, String md5Hash) {
		this.url = url;
		this.doc = doc;
		this.md5Hash = md5Hash;
	}

	public String getUrl() {
		return url;
	}

	public DocId getDocId() {
		return new DocId(url);
	}

	public T getDoc() {
		return doc;
	}

	public String getMd5Hash() {
		return md5Hash;
	}

	public String getReplyId() {
		return replyId;
	}

	public DocWithURL<T> setReplyId(String replyId) {
		this.replyId = replyId;
		return this;
	}

	@Override
	public String toString() {
		return "DocWithURL{" + url + ", replyId " + replyId + '}';
	}
}
