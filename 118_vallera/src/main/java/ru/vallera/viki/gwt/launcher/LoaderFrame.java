/*
 * Shows a borderless, always-on-top black splash window with an image above a white localized
 * caption, but only when the launcher is in none of develop, test or standalone mode. The static
 * showSplash disposes any earlier frame before building a new one, and keeps the new frame in a
 * single static field. hideSplash hides and disposes that frame but leaves the field set. The
 * constructor makes the frame visible itself, and showSplash then calls setVisible again.
 */
package ru.vallera.viki.gwt.launcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import ru.vallera.viki.lang.V;

public class LoaderFrame extends JFrame {

	private static final long serialVersionUID = -942081376392503803L;
	/**
	 * The frame most recently built by showSplash; it stays set after hideSplash.
	 */
	private static LoaderFrame instance;

	private final JLabel description;

	public static void showSplash(LauncherUIInfo uiInfo) {
		// Any one of the three flags suppresses the splash. For example, in test mode nothing is
		// built, and an existing splash is not hidden either.
		if (!(uiInfo.isDevelopMode() || uiInfo.isTestMode() || uiInfo.isStandalone())) {
			// Disposes a previous splash so that only one such frame is ever on screen.
			hideSplash();
			instance = new LoaderFrame(uiInfo);
			instance.showSplash();
		}
	}

	public static void hideSplash() {
		if (instance != null) {
			instance.setVisible(false);
			instance.dispose();
		}
	}

	private LoaderFrame(LauncherUIInfo uiInfo) {
		setAlwaysOnTop(true);
		setAutoRequestFocus(true);
		setUndecorated(true);
		// Closing this frame ends the whole JVM, not just the splash.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBackground(Color.BLACK);

		var contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		// A transparent content pane lets the black frame background show around the image and the
		// caption.
		contentPane.setOpaque(false);
		var gbl_contentPane = new GridBagLayout();
		// Column 0 is at least 600 px wide and, with weight 1, takes all extra width. Row 0 is at
		// least 48 px high, and row 1 has no minimum.
		gbl_contentPane.columnWidths = new int[] {600, 0};
		gbl_contentPane.rowHeights = new int[] {48, 0};
		gbl_contentPane.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		gbl_contentPane.rowWeights = new double[] {0.0, 0.0};
		contentPane.setLayout(gbl_contentPane);
		setContentPane(contentPane);

		// The image is looked up relative to this class's package, and the label is sized from the
		// image's pixel dimensions.
		var icon = new ImageIcon(getClass().getResource("viki_splash.png")); //$NON-NLS-1$
		var panel = new JLabel(icon);
		var size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
		// Setting both minimum and preferred size keeps GridBagLayout from shrinking the image
		// below its natural size.
		panel.setMinimumSize(size);
		panel.setPreferredSize(size);
		var gbc_panel = new GridBagConstraints();
		gbc_panel.insets = new Insets(0, 0, 0, 0);
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 0;
		contentPane.add(panel, gbc_panel);

		description = new JLabel(V.L("SplashScreen.Description")) { //$NON-NLS-1$
			private static final long serialVersionUID = -582647329886160482L;

			@Override
			public void paint(Graphics g) {
				// Turns on shape and text antialiasing before the normal label painting, so the 18
				// pt caption is drawn smoothly.
				var g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				super.paint(g2d);
			}
		};
		description.setForeground(Color.WHITE);
		description.setFont(new Font("Roboto", Font.PLAIN, 18)); //$NON-NLS-1$
		var gbc_panel1 = new GridBagConstraints();
		gbc_panel1.gridx = 0;
		gbc_panel1.gridy = 1;
		contentPane.add(description, gbc_panel1);

		// The frame size comes from uiInfo and not from the components' preferred sizes.
		setSize(uiInfo.getWidth(), uiInfo.getHeight());

		showSplash();
	}

	private void showSplash() {
		setVisible(true);
	}

}
