package ru.vallera.pos.customerdisplay;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pty.PseudoTerminal;
import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.techprocess.TechProcessEvents;

/**
 * Lines of a purchase on a Kraftway CDK3100 text display (070) chosen by the display module's
 * config files, as the cash shows them: the display's serial port is a pseudo-terminal and the
 * bytes it gets are checked (ESC/POS: clear, then cursor to column/row and the cp866 text per row).
 */
class CustomerDisplayImplTest {

	private static final Charset CP866 = Charset.forName("cp866");

	@Test
	void positionAndSubtotalReachTheDisplay(@TempDir Path dir) throws Exception {
		try (PseudoTerminal line = new PseudoTerminal()) {
			ByteArrayOutputStream shown = new ByteArrayOutputStream();
			Thread reader = new Thread(() -> {
				try (InputStream in = line.getInputStream()) {
					for (int b; (b = in.read()) >= 0; ) {
						synchronized (shown) {
							shown.write(b);
						}
					}
				} catch (Exception ignored) {
				}
			});
			reader.setDaemon(true);
			reader.start();

			Files.createDirectories(dir.resolve("modules"));
			Files.createDirectories(dir.resolve("plugins"));
			Files.writeString(dir.resolve("modules/customerDisplay-config.xml"),
					"<moduleConfig><property key=\"provider\" value=\"kraftway\"/></moduleConfig>");
			Files.writeString(dir.resolve("plugins/customerDisplay-kraftway-config.xml"), "<moduleConfig>"
					+ "<property key=\"provider\" value=\"kraftway\"/>"
					+ "<property key=\"serviceClass\" value=\"ru.vallera.pos.customerdisplay.kraftway.cdk3100.viki.CustomerDisplayKraftwayCDK3100VikiPlugin\"/>"
					+ "<property key=\"port\" value=\"" + line.getPort() + "\"/>"
					+ "</moduleConfig>");

			CustomerDisplayImpl display = new CustomerDisplayImpl(mock(TechProcessEvents.class));
			display.init(new PluginsLoader<>("customerDisplay", dir.resolve("modules") + "/", dir.resolve("plugins") + "/"));
			display.start();

			PositionEntity position = new PositionEntity();
			position.setName("Молоко");
			position.setPriceStart(8990L);
			position.setQnty(2000L);
			position.setPrecision(1);
			PurchaseEntity purchase = new PurchaseEntity();
			purchase.getPositions().add(position);
			purchase.setCheckSumStart(17980L);

			display.eventAddGoods(purchase, position);
			await(shown, "\f\u001F$\u0001\u0001Молоко\u001F$\u0001\u00022             179,80");
			display.eventWaitGoods(purchase);
			await(shown, "\f\u001F$\u0001\u0001Скидка          0,00\u001F$\u0001\u0002Итого         179,80");
			display.stop();
		}
	}

	private static void await(ByteArrayOutputStream shown, String screen) throws InterruptedException {
		String text = "";
		for (int i = 0; i < 50 && !text.contains(screen); i++) {
			Thread.sleep(100);
			synchronized (shown) {
				text = shown.toString(CP866);
			}
		}
		assertTrue(text.contains(screen), text);
	}
}
