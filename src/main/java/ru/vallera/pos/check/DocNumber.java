package ru.vallera.pos.check;

/**
 * A fiscal document number (kpk) with its fiscal sign (spnd), either may be null.
 */
public class DocNumber {

	private final Long kpk;
	private final Long spnd;

	public DocNumber(Long kpk, Long spnd) {
		this.kpk = kpk;
		this.spnd = spnd;
	}

	public Long getKpk() {
		return kpk;
	}

	public Long getSpnd() {
		return spnd;
	}
}
