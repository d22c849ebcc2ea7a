package ru.vallera.pos.fiscalprinter;

import ru.vallera.pos.fiscalprinter.tlv.FNTag;
import ru.vallera.pos.utils.NotUniqueKeyMap;

/**
 * A fiscal document read back from the fiscal storage: its kind and its tags.
 */
public class FnDocument {

	private FnDocumentType type = FnDocumentType.UNKNOWN;
	private NotUniqueKeyMap<FNTag, Object> data = new NotUniqueKeyMap<>();

	public FnDocumentType getType() {
		return type;
	}

	/**
	 * @param code the FFD code of the document kind
	 */
	public FnDocument setType(int code) {
		this.type = FnDocumentType.ofCode(code);
		return this;
	}

	public NotUniqueKeyMap<FNTag, Object> getData() {
		return data;
	}

	public FnDocument setData(NotUniqueKeyMap<FNTag, Object> data) {
		this.data = data;
		return this;
	}
}
