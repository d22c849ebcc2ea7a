package ru.vallera.pos.start;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;

/**
 * Work is blocked: the system time is earlier than the given date of the printer.
 */
public class BlockWorkDueToTimeDifferenceException extends FiscalPrinterException {

	public BlockWorkDueToTimeDifferenceException(LocalDateTime dateTime) {
		super("Работа заблокирована: системное время меньше времени ККТ ("
				+ dateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) + ")");
	}
}
