package ru.vallera.pos.start.revision;

import java.util.stream.Stream;

import ru.vallera.pos.start.VikiDevice;

/**
 * Реализует заводскую ревизию устройства. Содержит данные о доступных опциях устройства в зависимости от его ревизии.
 * РЕВИЗИЯ НЕ ИЗМЕНЯЕТСЯ В РАНТАЙМЕ, поэтому информация по ревизии создаётся один раз и кешируется.
 */
public enum DeviceRevision {
	/**
	 * Ревизия по умолчанию. Используется, если ревизия устройства неизвестна.
	 */
	DEFAULT("DEFAULT") {
		@Override public RevisionInfo makeRevision() {
			return new RevisionInfo(this)
					.memory(1024);
		}
	},
	MINI_8_2("2", VikiDevice.MINI_8) {
		@Override public RevisionInfo makeRevision() {
			return new RevisionInfo(this)
					.memory(2048);
		}
	};

	private String revisionID;
	private VikiDevice model;
	private RevisionInfo info;

	/**
	 * Only DEFAULT uses this constructor, so its model is null.
	 */
	DeviceRevision(String revisionID) {
		this(revisionID, null);
	}

	DeviceRevision(String revisionID, VikiDevice model) {
		this.revisionID = revisionID;
		this.model = model;
	}

	/**
	 * Получение информации по ревизии, с кешированием.
	 * @return информация по ревизии
	 */
	public RevisionInfo getRevisionInfo() {
		// The info is built on the first call and kept, so makeRevision runs once per constant and
		// later calls return the same object.
		if (info == null)
			info = makeRevision();
		return info;
	}

	abstract RevisionInfo makeRevision();

	/**
	 * Exact match on model and revision ID. DEFAULT is never matched, so a null model, a null ID
	 * or any unknown pair all fall back to DEFAULT's info.
	 */
	public static RevisionInfo getRevisionInfo(VikiDevice forModel, String withRevisionID) {
		return Stream.of(DeviceRevision.values())
				.filter(rs -> rs != DEFAULT && rs.getModel() == forModel && rs.getRevisionID().equals(withRevisionID))
				.findFirst()
				.orElse(DEFAULT)
				.getRevisionInfo();
	}

	public String getRevisionID() {
		return revisionID;
	}

	public VikiDevice getModel() {
		return model;
	}
}
