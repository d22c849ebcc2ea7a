/*
 * Unchecked exception that carries a FactoryErrorType next to its message; every constructor ends
 * in the (type, message) one, so the type is always set along with the message.
 */
package ru.vallera.viki.factory.data;

import ru.vallera.viki.factory.data.entities.Product;

/**
 * Класс для исключений при выпуске устройств.
 */
public class FactoryException extends RuntimeException {

	private FactoryErrorType errorType;

	public FactoryException(String error){
		// Text that names no constant gives the type UNKNOWN, while the original text is kept as
		// the message.
		this(FactoryErrorType.getByName(error), error);
	}

	public FactoryException(FactoryErrorType errorType){
		this(errorType, errorType.name());
	}

	public FactoryException(FactoryErrorType errorType, Product product){
		// Example: DEVICE_NOT_FOUND for a product with part number X gives the message
		// "DEVICE_NOT_FOUND (X)".
		this(errorType, String.format("%s (%s)", errorType.name(), product.getPartNumber()));
	}

	public FactoryException(FactoryErrorType errorType, String message){
		super(message);
		this.errorType = errorType;
	}

	public FactoryErrorType getErrorType() {
		return errorType;
	}
}
