package ru.vallera.viki.factory.data;

import java.nio.file.Path;

/**
 * Абстракция для получения файлов с сервера.
 */
public interface FileDownloader {
	Path getKSL();

	/**
	 * verTxt is passed to the implementation unchanged; this interface sets no format for it.
	 */
	Path getBios(String verTxt);

	Path getDiagBios(String verTxt);
}
