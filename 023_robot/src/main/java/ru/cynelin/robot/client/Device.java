/*
 * Two fixed screen profiles for the remote sales screen. Each constant bundles a keyboard layout
 * used to type search text, a window header height sent to the server before a run, a default host
 * for the IP field, four ColorPoints (a point plus the colour expected there) and nine click
 * points. RemoteGWTTest reads all of them through the getters.
 */
package ru.cynelin.robot.client;

import java.awt.Color;
import java.awt.Point;

import ru.cynelin.robot.client.keyboard.ClassicKeyboard;
import ru.cynelin.robot.client.keyboard.Keyboard;
import ru.cynelin.robot.client.keyboard.MicroKeyboard;

public enum Device {
	/**
	 * Constant order matters: RemoteGWTTest saves the combo box index and looks devices up by
	 * Device.values()[index], so reordering constants changes which device a saved index selects.
	 * Arguments bind by position: the first ColorPoint becomes paymentDialogColorPoint, the next
	 * three subtotal, startPay and checkComplete, and the nine Points fill summaraize through
	 * checkComplete in constructor order.
	 */
	VIKI_CLASSIC(new ClassicKeyboard(), 35, "192.168.242.148",
			/* Список товаров */ new ColorPoint(new Point(600, 100), new Color(0xCE, 0xDF, 0x39)),
			/* оплатить */ new ColorPoint(new Point(1200, 750), new Color(0x21, 0x96, 0xF7)),
			/* заморозить */ new ColorPoint(new Point(900, 720), new Color(0x21, 0x96, 0xF7)),
			/* бонус */ new ColorPoint(new Point(550, 715), new Color(0x21, 0x96, 0xF7)),
			//----------------------------------------------------------
			/* собрать сумму*/ new Point(135, 80),
			/* по цене */ new Point(200, 600),
			/* в чек */ new Point(800, 600),
			/* поиск*/ new Point(1280, 80),
			/* первый элемент из поиска */ new Point(120, 195),
			/* продать*/ new Point(1200, 750),
			/* без сдачи */ new Point(450, 300),
			/* заморозить */ new Point(900, 720),
			/* бонус */ new Point(550, 715)
			),
	
	/**
	 * Zero header height here, against 35 for the classic model; runTest passes it to the server
	 * unchanged before any click.
	 */
	VIKI_MICRO(new MicroKeyboard(), 0, "192.168.243.15",
			/* Список товаров */ new ColorPoint(new Point(600, 100), new Color(0xCD, 0xDC, 0x39)),
			/* оплатить */ new ColorPoint(new Point(1200, 750), new Color(0x21, 0x96, 0xF3)),
			/* заморозить */ new ColorPoint(new Point(720, 740), new Color(0x21, 0x96, 0xF3)),
			/* бонус */ new ColorPoint(new Point(600, 740), new Color(0x21, 0x96, 0xF3)),
			//----------------------------------------------------------
			/* собрать сумму*/ new Point(135, 50),
			/* по цене */ new Point(150, 490),
			/* в чек */ new Point(600, 490),
			/* поиск*/ new Point(950, 50),
			/* первый элемент из поиска */ new Point(90, 130),
			/* продать*/ new Point(700, 600),
			/* без сдачи */ new Point(300, 210),
			/* заморозить */ new Point(560, 600),
			/* бонус */ new Point(560, 620)
			);
	
	/**
	 * Maps each character typed into the search field to the point of its key on this device's
	 * on-screen keyboard.
	 */
	private Keyboard keyboard;
	/**
	 * Sent once per run through RMIConnector.setWindowHeaderHeight, before the first click.
	 */
	private int windowHeaderHeight;
	/**
	 * Used only as a default: it fills the IP field when the device is picked, or when no saved IP
	 * exists.
	 */
	private String defaultHost;
	
	/**
	 * Click targets in screen coordinates. The getters return these Point instances themselves, so
	 * a caller that moves one changes the constant for the rest of the program.
	 */
	private Point summaraize;
	private Point summarizeOne;
	private Point summarizeToCheck;
	private Point search;
	private Point searchFirstPos;
	private Point subtotal;
	private Point withoutPayback;
	private Point startPay;
	private Point checkComplete;
	
	/**
	 * Screen checkpoints that runTest verifies before the matching click. A mismatch is reported
	 * by the server as a CheckColorException.
	 */
	private ColorPoint subtotalColorPoint;
	private ColorPoint startPayColorPoint;
	private ColorPoint checkCompleteColorPoint;
	private ColorPoint paymentDialogColorPoint;
	
	/**
	 * Assignment order here differs from the parameter order only in layout; each field takes the
	 * parameter of the same name.
	 */
	private Device(Keyboard keyboard, int windowHeaderHeight, String host,
			ColorPoint paymentDialogColorPoint,
			ColorPoint subtotalColorPoint, ColorPoint startPayColorPoint, ColorPoint checkCompleteColorPoint,
			Point summaraize, Point summarizeOne, Point summarizeToCheck, Point search, Point searchFirstPos,
			Point subtotal, Point withoutPayback, Point startPay, Point checkComplete) {
		this.keyboard = keyboard;
		this.windowHeaderHeight = windowHeaderHeight;
		this.defaultHost = host;
		
		this.summaraize = summaraize;
		this.summarizeOne = summarizeOne;
		this.summarizeToCheck = summarizeToCheck;
		this.search = search;
		this.searchFirstPos = searchFirstPos;
		this.subtotal = subtotal;
		this.subtotalColorPoint = subtotalColorPoint;
		this.paymentDialogColorPoint = paymentDialogColorPoint;
		this.withoutPayback = withoutPayback;
		this.startPay = startPay;
		this.startPayColorPoint = startPayColorPoint;
		this.checkComplete = checkComplete;
		this.checkCompleteColorPoint = checkCompleteColorPoint;
	}

	public Point getSummaraize() {
		return summaraize;
	}

	public Point getSummarizeOne() {
		return summarizeOne;
	}

	public Point getSummarizeToCheck() {
		return summarizeToCheck;
	}

	public Point getSearch() {
		return search;
	}

	public Point getSearchFirstPos() {
		return searchFirstPos;
	}

	public Point getSubtotal() {
		return subtotal;
	}

	public Point getWithoutPayback() {
		return withoutPayback;
	}

	public Point getStartPay() {
		return startPay;
	}

	public Point getCheckComplete() {
		return checkComplete;
	}

	public String getDefaultHost() {
		return defaultHost;
	}

	public int getWindowHeaderHeight() {
		return windowHeaderHeight;
	}

	public Keyboard getKeyboard() {
		return keyboard;
	}

	public ColorPoint getSubtotalColorPoint() {
		return subtotalColorPoint;
	}

	public ColorPoint getStartPayColorPoint() {
		return startPayColorPoint;
	}

	public ColorPoint getCheckCompleteColorPoint() {
		return checkCompleteColorPoint;
	}

	public ColorPoint getPaymentDialogColorPoint() {
		return paymentDialogColorPoint;
	}
}
