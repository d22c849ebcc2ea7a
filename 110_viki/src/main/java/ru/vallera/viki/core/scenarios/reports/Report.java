package ru.vallera.viki.core.scenarios.reports;

import java.nio.file.Path;

/**
 * <p>Данные о выгрузке.</p>
 *
 */
public class Report {

	/**
	 * Тип выгрузки.
	 */
	private final ReportType type;

	/**
	 * Файл ссылка на выгрузку.
	 */
	private Path file;

	/**
	 * Объект для отправки по email.
	 */
	private Object objectForEmail;

	/**
	 * @param type тип выгрузки
	 * @param path путь файла экспорта
	 */
	public Report(ReportType type, Path path) {
		// The type is fixed for the life of the report; the file and the email object can still be
		// replaced later through the setters.
		this.type = type;
		this.file = path;
	}

	/**
	 * @return тип выгрузки
	 */
	public ReportType getType() {
		return type;
	}

	/**
	 * @return объект для отправки по email
	 */
	public Object getObjectForEmail() {
		return objectForEmail;
	}

	/**
	 * @param objectForEmail объект для отправки по email
	 * @return выгрузка
	 */
	public Report setObjectForEmail(Object objectForEmail) {
		this.objectForEmail = objectForEmail;
		return this;
	}

	/**
	 * @return файл ссылка на выгрузку
	 */
	public Path getFile() {
		return file;
	}

	/**
	 * @param file файл ссылка на выгрузку
	 * @return выгрузка
	 */
	public Report setFile(Path file) {
		// Returns the same report so the setters can be chained.
		this.file = file;
		return this;
	}
}
