package ru.vallera.pos.fiscalprinter;

/**
 * Fiscal document format versions (tag 1209 codes); declared oldest first, so the order compares them.
 */
public enum FFDVersion {
	NON_FFD(0, ""),
	FFD_v1_0(1, "1.0"),
	FFD_v1_05(2, "1.05"),
	FFD_v1_1(3, "1.1"),
	FFD_v1_2(4, "1.2");

	private final int id;
	private final String version;

	FFDVersion(int id, String version) {
		this.id = id;
		this.version = version;
	}

	public int getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Whether documents of this version carry everything of the given one.
	 */
	public boolean isSupported(FFDVersion other) {
		return compareTo(other) >= 0;
	}

	/**
	 * The place of settlement (tag 1187) is mandatory from FFD 1.05 on.
	 */
	public boolean isRequiredPaymentPlace() {
		return isSupported(FFD_v1_05);
	}

	/**
	 * An unknown code gives NON_FFD.
	 */
	public static FFDVersion forId(int id) {
		for (FFDVersion v : values()) {
			if (v.id == id) {
				return v;
			}
		}
		return NON_FFD;
	}
}
