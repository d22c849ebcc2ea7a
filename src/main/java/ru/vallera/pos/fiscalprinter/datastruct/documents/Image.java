package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

/**
 * A picture row of a service document.
 */
public class Image extends Row {

	private static final long serialVersionUID = 1L;

	/**
	 * Alignment codes of the printers: 0 left, 1 centre, 2 right.
	 */
	private static final long ALIGN_CENTER = 1;

	private final transient BufferedImage image;

	public Image(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}

	public long getAlign() {
		return ALIGN_CENTER;
	}

	/**
	 * The picture with a border of the given widths and colour around it.
	 */
	public BufferedImage addMargin(Insets insets, Color color) {
		BufferedImage result = new BufferedImage(image.getWidth() + insets.left + insets.right,
			image.getHeight() + insets.top + insets.bottom, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, result.getWidth(), result.getHeight());
		g.drawImage(image, insets.left, insets.top, null);
		g.dispose();
		return result;
	}
}
