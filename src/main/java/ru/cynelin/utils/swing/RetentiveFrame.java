package ru.cynelin.utils.swing;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A frame that keeps its bounds and the values its subclass puts into {@link #getProperties()}
 * between runs, in a properties file named after the frame class in the user's home folder.
 * Parameters are loaded in the constructor and saved when the window is closing.
 */
public class RetentiveFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(RetentiveFrame.class);

	private final Properties properties = new Properties();

	public RetentiveFrame() {
		loadParameters();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				saveParameters();
			}
		});
	}

	protected Properties getProperties() {
		return properties;
	}

	private Path getParametersPath() {
		return Paths.get(System.getProperty("user.home"), "." + getClass().getSimpleName() + ".properties");
	}

	protected void loadParameters() {
		Path path = getParametersPath();
		if (Files.exists(path)) {
			try (InputStream in = Files.newInputStream(path)) {
				properties.load(in);
			} catch (Exception e) {
				log.warn("Can't load parameters from {}", path, e);
			}
		}
		String bounds = properties.getProperty("bounds");
		if (bounds != null) {
			String[] b = bounds.split(",");
			setBounds(new Rectangle(Integer.parseInt(b[0]), Integer.parseInt(b[1]), Integer.parseInt(b[2]), Integer.parseInt(b[3])));
		}
	}

	protected void saveParameters() {
		Rectangle b = getBounds();
		properties.setProperty("bounds", b.x + "," + b.y + "," + b.width + "," + b.height);
		Path path = getParametersPath();
		try (OutputStream out = Files.newOutputStream(path)) {
			properties.store(out, getClass().getName());
		} catch (Exception e) {
			log.warn("Can't save parameters to {}", path, e);
		}
	}
}
