package ru.vallera.pos.scales.massak.protocol100.commands.exceptions;

/**
 * The scales answered that they do not support the command (reply code 0xF0).
 */
public class CommandNotSupportedException extends MassaKException {

	private static final long serialVersionUID = 1L;

	public CommandNotSupportedException() {
		super("Команда не поддерживается");
	}
}
