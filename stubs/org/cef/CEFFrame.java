package org.cef;

import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.cef.handler.CefKeyboardHandler;

/**
 * Stand-in for the embedded Chromium (CEF) window of the program's Windows build, which the JCEF API jar
 * does not hold. The browser itself is not rebuilt: this is a plain Swing frame that names the address the
 * browser would show. On Linux the program starts Chromium instead and does not use this class.
 */
public class CEFFrame extends JFrame {

	public CEFFrame(String url, Image icon) {
		super(url);
		if (icon != null) {
			setIconImage(icon);
		}
		getContentPane().add(new JLabel(url, SwingConstants.CENTER));
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	public String getVersion() {
		return "CEF stand-in";
	}

	public void setCloseEventInterceptor(Runnable interceptor) {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				interceptor.run();
			}
		});
	}

	/** No page is rendered here, so no key event reaches the handler. */
	public void addKeyboardHandler(CefKeyboardHandler handler) {
	}

	public void exit(int code) {
		dispose();
		System.exit(code);
	}
}
