package ru.vallera.pos.fiscalprinter.pirit.connector;

import java.util.concurrent.Callable;

import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;

/**
 * Packets sent without reading a reply fill the printer's input buffer; before it overflows a
 * request that is answered is sent, so the printer works the buffer off.
 */
class BufferOverflowFuse {

	/** bytes the printer takes in without a reply being read */
	private static final int BUFFER_SIZE = 2048;

	private final Callable<?> normalizer;
	private int sent;

	BufferOverflowFuse(Callable<?> normalizer) {
		this.normalizer = normalizer;
	}

	/**
	 * Counts the bytes about to be sent, and first sends the normalizing request when they would not fit.
	 */
	void check(int length) throws FiscalPrinterException {
		if (sent + length > BUFFER_SIZE && sent > 0) {
			sent = 0;
			try {
				normalizer.call();
			} catch (FiscalPrinterException e) {
				throw e;
			} catch (Exception e) {
				throw new FiscalPrinterException(e);
			}
		}
		sent += length;
	}

	/**
	 * A reply was read: the buffer is empty.
	 */
	void reset() {
		sent = 0;
	}
}
