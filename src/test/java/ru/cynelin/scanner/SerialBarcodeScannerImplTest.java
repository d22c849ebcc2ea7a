/*
 * Runs the Python script stubs/scanner/serial_scanner.py as a child process, takes the port name
 * it prints on its first output line, and opens a SerialBarcodeScannerImpl on that port. A line
 * written to the script's standard input must then reach the listener as one code without its
 * newline. Stopping the scanner must drop the port from ScannerSettings again.
 */
package ru.cynelin.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import ru.vallera.pos.settings.ScannerSettings;
import ru.vallera.pos.settings.SettingsManager;

/**
 * A code scanned on the serial scanner (the stand-in stubs/scanner/serial_scanner.py on a
 * pseudo-terminal) reaches the scanner's listener (EventManager.eventBarcode in the program), and the
 * port is kept in the scanner settings while the scanner is connected.
 */
class SerialBarcodeScannerImplTest {

	@Test
	void scannedBarcodeReachesListener() throws Exception {
		// If the basedir property is not set, the path resolves from the working directory.
		Process peer = new ProcessBuilder("python3",
				Paths.get(System.getProperty("basedir", "."), "stubs", "scanner", "serial_scanner.py").toString()).start();
		try (OutputStream scan = peer.getOutputStream()) {
			// readLine blocks until the script prints a line, and that whole first line is taken
			// as the port name, so the script must print the port before anything else.
			String port = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			// The listener may add from the scanner's own thread while this thread polls, so the
			// list must tolerate concurrent access.
			List<String> barcodes = new CopyOnWriteArrayList<>();
			SerialBarcodeScannerImpl scanner = new SerialBarcodeScannerImpl(port);
			scanner.setListener(barcodes::add);
			scanner.start();
			assertTrue(scanner.isActive());
			assertTrue(SettingsManager.getSettings(ScannerSettings.class).getPorts().contains(port));

			scan.write("4607001234567\n".getBytes(StandardCharsets.US_ASCII));
			scan.flush();
			// Waits at most 50 × 100 ms = 5 s and stops as soon as the first code arrives.
			for (int i = 0; i < 50 && barcodes.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals(List.of("4607001234567"), barcodes);

			scanner.setInactive();
			assertFalse(scanner.isActive());
			assertFalse(SettingsManager.getSettings(ScannerSettings.class).getPorts().contains(port));
		} finally {
			// Ends the script even when an assertion fails, so no child process outlives the test.
			peer.destroy();
		}
	}
}
