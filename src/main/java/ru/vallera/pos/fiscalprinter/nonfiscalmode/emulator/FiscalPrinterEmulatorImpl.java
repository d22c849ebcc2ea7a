/*
 * Keeps the counters of the no-printer mode through its base class, but swaps the base printer for
 * an inner printer that collects each document as plain text. Lines reach that text through
 * printLine, barcodes through printBarcode and the cut through skipAndCut; closeDocument then logs
 * the text and hands it to toPaper. toPaper builds a Swing window on the event dispatch thread the
 * first time a document is put out, and appends to it after that. Key activation and license
 * queries go to the info object of the base class.
 */
package ru.vallera.pos.fiscalprinter.nonfiscalmode.emulator;

import java.awt.GraphicsEnvironment;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.nonfiscalmode.AbstractNonFiscalModePrinter;
import ru.vallera.pos.fiscalprinter.nonfiscalmode.ReceiptPrinter;

/**
 * Fiscal printer emulator (provider "nonfiscalmode_emulator", used in test mode): keeps the counters
 * like the no-printer mode and "prints" each document to the log and, when asked, to a window.
 */
public class FiscalPrinterEmulatorImpl extends AbstractNonFiscalModePrinter {

	private static final Logger LOG = LoggerFactory.getLogger(FiscalPrinterEmulatorImpl.class);
	/**
	 * Width of the emulated paper in characters: the text area is this wide, skipAndCut draws this
	 * many dashes, and double-width fonts get half, 20.
	 */
	private static final int MAX_CHAR_ROW = 40;

	/**
	 * Read by toPaper on every document; when it is false, or there is no display, no window is
	 * ever built.
	 */
	private boolean createPrinterFrame = true;
	/**
	 * Applied each time a document is put out, so a hidden window comes back with the next
	 * document while this is true.
	 */
	private boolean showPrinterFrame = true;
	/**
	 * Stays null until the first document reaches toPaper with a display; it is created on the
	 * event dispatch thread together with paper.
	 */
	private JFrame frame;
	private JTextArea paper;

	public FiscalPrinterEmulatorImpl() {
		super();
		// The base class prints through this field, so what it prints lands in the emulator's text
		// buffer.
		printer = new EmulatorPrinter();
	}

	/**
	 * Whether the window with the printed paper is made at all (never without a display).
	 */
	public void setCreatePrinterFrame(boolean createPrinterFrame) {
		this.createPrinterFrame = createPrinterFrame;
	}

	public void setShowPrinterFrame(boolean showPrinterFrame) {
		this.showPrinterFrame = showPrinterFrame;
		if (frame != null) {
			// If the window does not exist yet, the new flag takes effect when the first document
			// creates it.
			SwingUtilities.invokeLater(() -> frame.setVisible(showPrinterFrame));
		}
	}

	@Override
	public void printLine(FontLine fontLine) throws FiscalPrinterException {
		// The font is passed before the text, but the emulated printer ignores fonts, so only the
		// text is kept.
		printer.setFont(fontLine.getFont());
		printer.printLine(fontLine.getContent());
	}

	@Override
	public void keyActivation(String key) {
		// Unlike getLicenseState, this does not guard against a missing info object.
		getInfo().keyActivation(key);
	}

	@Override
	public LicenseState getLicenseState(int licenseCode) {
		// With no info object, a license state built from the code alone is returned.
		return Optional.ofNullable(getInfo()).map(info -> info.getLicenseState(licenseCode)).orElse(new LicenseState(licenseCode));
	}

	private void toPaper(String text) {
		// Creating a JFrame in a headless JVM throws HeadlessException, so output then goes only
		// to the log.
		if (!createPrinterFrame || GraphicsEnvironment.isHeadless()) {
			return;
		}
		// Swing components are built and changed on the event dispatch thread only; this call
		// returns before the text is appended.
		SwingUtilities.invokeLater(() -> {
			if (frame == null) {
				paper = new JTextArea(30, MAX_CHAR_ROW);
				paper.setEditable(false);
				paper.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
				frame = new JFrame("Fiscal printer emulator");
				frame.add(new JScrollPane(paper));
				frame.pack();
			}
			paper.append(text);
			frame.setVisible(showPrinterFrame);
		});
	}

	/**
	 * The emulated paper: a document is collected line by line and put out when it is closed.
	 */
	private class EmulatorPrinter implements ReceiptPrinter {

		private final StringBuilder document = new StringBuilder();
		private boolean drawerOpen;

		@Override
		public void openDocument() {
			document.setLength(0);
		}

		@Override
		public void closeDocument() {
			// toString copies the text now, before setLength clears the buffer, because the append
			// in toPaper runs later on another thread.
			LOG.info("Printed document:\n{}", document);
			toPaper(document.toString());
			document.setLength(0);
		}

		@Override
		public void printLine(String line) {
			document.append(line).append('\n');
		}

		@Override
		public int getMaxCharRow(Font font) {
			// For example, DOUBLE or DOUBLEWIDTH gives 20 characters, while DOUBLEHEIGHT and the
			// others keep 40.
			return font == Font.DOUBLEWIDTH || font == Font.DOUBLE ? MAX_CHAR_ROW / 2 : MAX_CHAR_ROW;
		}

		@Override
		public void printBarcode(BarCode code) {
			document.append("[").append(code.getValue()).append("]\n");
		}

		/**
		 * Fonts are ignored: the collected document is plain text.
		 */
		@Override
		public void setFont(Font font) {
		}

		@Override
		public void openCashDrawer() {
			drawerOpen = true;
		}

		@Override
		public boolean isCashDrawerOpen() {
			// Reading clears the flag, so after one openCashDrawer the drawer reports open exactly
			// once and closed from then on.
			boolean result = drawerOpen;
			drawerOpen = false;
			return result;
		}

		@Override
		public void skipAndCut() {
			// A new char array is all zero chars; replacing them gives a row of 40 dashes that
			// marks the cut.
			document.append(new String(new char[MAX_CHAR_ROW]).replace('\0', '-')).append('\n');
		}

		@Override
		public StatusFP getStatus() {
			return StatusFP.normalStatus();
		}

		@Override
		public boolean isBarCodeSupported() {
			return true;
		}
	}
}
