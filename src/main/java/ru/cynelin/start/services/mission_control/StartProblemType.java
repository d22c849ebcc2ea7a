package ru.cynelin.start.services.mission_control;

/**
 * A problem that stops the cash desk from starting and sends it to recovery mode. Title and
 * description are the texts shown there; DB_VERSION_GRATER_THAN_CASH takes the versions through
 * "%s".
 */
public enum StartProblemType {
	POSTGRES_NOT_FOUND("База данных PostgreSQL не найдена", "Установите PostgreSQL и перезапустите кассу"),
	DB_NOT_STARTED("База данных не запускается", ""),
	DB_VERSION_GRATER_THAN_CASH("Версия кассы %s старше версии базы данных", "База данных создана версией %s. Обновите кассу"),
	JVM_NEED_UPDATE("Требуется обновление Java", "Установленная версия Java не поддерживается");

	private final String title;
	private final String description;

	StartProblemType(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
