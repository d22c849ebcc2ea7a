package ru.vallera.pos.egais;

import java.io.Serializable;
import java.util.Objects;

/**
 * The address of a document in the UTM (e.g. http://localhost:8080/opt/out/WayBill_v3/12), by which
 * it is read and deleted.
 */
public class DocId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String url;

	public DocId(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof DocId && Objects.equals(url, ((DocId) o).url);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(url);
	}

	@Override
	public String toString() {
		return url;
	}
}
