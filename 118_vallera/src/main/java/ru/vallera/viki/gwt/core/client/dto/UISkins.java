/*
 * Defines one shared set of button and icon skins that screens pick from, so each screen gets the
 * same look. Private colour-name strings feed two kinds of public constants: ButtonSkin values,
 * built from two colour names plus either a ripple type and button type or a gwt-material
 * IconType, and IconSkin values, built from an ExtendedIconType glyph and sometimes a colour name.
 * All values are created once, when the class is initialized, and are public static final, so
 * every caller shares the same instances. The two style strings at the end are plain names, not
 * skins.
 */
package ru.vallera.viki.gwt.core.client.dto;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.constants.IconPosition;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.constants.WavesType;

/**
 * Предопределённое множество {@link Skin}ов с кнопками {@link IconSkin} и {@link ButtonSkin}.
 * Их следует использовать для определения единого стиля для всех экранов
 */
public class UISkins {

	/**
	 * Colour names passed as the second argument of IconSkin. Each is a compile-time constant
	 * string, so the skin constants below can use it during class initialization whatever the
	 * field order. ALERT_COLOR is used by FAIL, ESM_FAIL, ALERT and CART_OFF_ALERT. SALE_COLOR is
	 * used by MENU_SALE, SUCCESS and UNLOCKED, so changing it recolours all three.
	 */
	private static final String ALERT_COLOR = "alert_color";
	private static final String WARNING_COLOR = "warning_color";
	private static final String BLUE_COLOR = "blue_color";
	private static final String SALE_COLOR = "sale_color";
	private static final String PACKAGING_COLOR = "packaging_color";
	private static final String REFUND_COLOR = "refund_color";
	private static final String EGAIS_COLOR = "egais_color";
	private static final String EDO_COLOR = "edo_color";
	private static final String BLACK_TEXT = "black_text";


	/**
	 * Colour names passed as the first two arguments of ButtonSkin. Unlike the underscore names
	 * above, they are plain words.
	 */
	private static final String BLACK = "black";
	private static final String WHITE = "white";
	private static final String BLUE = "blue";
	/**
	 * Holds two space-separated tokens, a colour and a modifier, rather than one word. BUTTON_RED,
	 * TRASH_BUTTON and BUTTON_CARD_CLEAR all use it, so editing it changes all three.
	 */
	private static final String RED = "red darken-1";

	/**
	 * Four-argument buttons take two colour names, a gwt-material ripple type and
	 * ButtonType.RAISED. Here a WHITE first colour always comes with WavesType.LIGHT, and a BLACK
	 * or BLUE first colour with WavesType.DEFAULT.
	 */
	public static final ButtonSkin BUTTON_WHITE = new ButtonSkin(BLACK, WHITE, WavesType.DEFAULT, ButtonType.RAISED);
	public static final ButtonSkin BUTTON_BLUE = new ButtonSkin(WHITE, BLUE, WavesType.LIGHT, ButtonType.RAISED);
	public static final ButtonSkin BUTTON_RED = new ButtonSkin(WHITE, RED, WavesType.LIGHT, ButtonType.RAISED);
	public static final ButtonSkin BUTTON_CARD = new ButtonSkin(BLUE, WHITE, WavesType.DEFAULT, ButtonType.RAISED);

	/**
	 * Built from a single string name and no colours; it is the only button here made that way.
	 */
	public static final ButtonSkin BANK_PAYMENT_BUTTON = new ButtonSkin("bank_card");

	/**
	 * Three-argument buttons take two colour names and a gwt-material IconType in place of the
	 * ripple and button type. ADD_BUTTON and ADD_BUTTON_WHITE share the PLAYLIST_ADD icon and
	 * differ only in having their two colours swapped.
	 */
	public static final ButtonSkin ENTER_BUTTON = new ButtonSkin(WHITE, BLUE, IconType.KEYBOARD_RETURN);
	public static final ButtonSkin ADD_BUTTON = new ButtonSkin(WHITE, BLUE, IconType.PLAYLIST_ADD);
	public static final ButtonSkin ADD_BUTTON_WHITE = new ButtonSkin(BLUE, WHITE, IconType.PLAYLIST_ADD);
	public static final ButtonSkin TAB_BUTTON = new ButtonSkin(WHITE, BLUE, IconType.KEYBOARD_TAB);
	public static final ButtonSkin SEARCH_BUTTON = new ButtonSkin(BLACK, WHITE, IconType.SEARCH);

	/**
	 * RED appears first for BUTTON_CARD_CLEAR but second for TRASH_BUTTON, so the two buttons use
	 * the same colours in opposite positions.
	 */
	public static final ButtonSkin BUTTON_CARD_CLEAR = new ButtonSkin(RED, WHITE, IconType.CLEAR);
	public static final ButtonSkin PLUS_BUTTON = new ButtonSkin(WHITE, BLUE, IconType.ADD);
	public static final ButtonSkin TRASH_BUTTON = new ButtonSkin(WHITE, RED, IconType.DELETE);


	/**
	 * Main-menu icons. Those given a colour name use the two-argument IconSkin constructor; those
	 * without one, such as MENU_SETTINGS, use the one-argument form and carry no colour of their
	 * own here. MENU_EGAIS, MENU_EDO and MENU_PACKAGING use the same glyphs as SETTINGS_EGAIS,
	 * SETTINGS_EDO and SETTINGS_PACKAGING but add a colour.
	 */
	public static final IconSkin MENU_SALE = new IconSkin(ExtendedIconType.DESKPHONE, SALE_COLOR);
	public static final IconSkin MENU_REFUND = new IconSkin(ExtendedIconType.RECEIPT, REFUND_COLOR);
	public static final IconSkin MENU_SETTINGS = new IconSkin(ExtendedIconType.COG);
	public static final IconSkin MENU_SHIFTS = new IconSkin(ExtendedIconType.POLL);
	public static final IconSkin MENU_PACKAGING = new IconSkin(ExtendedIconType.SCALE_BALANCE, PACKAGING_COLOR);
	public static final IconSkin MENU_DEVELOP = new IconSkin(ExtendedIconType.LANGUAGE_JAVA);
	public static final IconSkin MENU_DEBUG = new IconSkin(ExtendedIconType.BUG);
	public static final IconSkin MENU_EGAIS = new IconSkin(ExtendedIconType.GLASS_COCKTAIL, EGAIS_COLOR);
	public static final IconSkin MENU_EDO = new IconSkin(ExtendedIconType.PACKAGE_VARIANT, EDO_COLOR);
	public static final IconSkin MENU_HELP = new IconSkin(ExtendedIconType.COMMENT_QUESTION_OUTLINE);
	public static final IconSkin MENU_POWER = new IconSkin(ExtendedIconType.POWER_SETTINGS);

	//иконки настроек
	public static final IconSkin SETTINGS_KABINET = new IconSkin(ExtendedIconType.CLOUD_OUTLINE);
	public static final IconSkin SETTINGS_RULES = new IconSkin(ExtendedIconType.CART);
	public static final IconSkin SETTINGS_UPDATE = new IconSkin(ExtendedIconType.CLOUD_DOWNLOAD);
	public static final IconSkin SETTINGS_USERS = new IconSkin(ExtendedIconType.ACCOUNT_MULTIPLE);
	public static final IconSkin SETTINGS_SALERESTRICTIONS = new IconSkin(ExtendedIconType.ALARM_CHECK);
	public static final IconSkin SETTINGS_ETHERNET = new IconSkin(ExtendedIconType.LAN_PENDING);
	public static final IconSkin SETTINGS_WIFI = new IconSkin(ExtendedIconType.WIFI);
	public static final IconSkin SETTINGS_ABOUT = new IconSkin(ExtendedIconType.INFORMATION_OUTLINE);
	public static final IconSkin SETTINGS_PRISMA = new IconSkin(ExtendedIconType.CCTV);
	public static final IconSkin SETTINGS_CASH_DRAWER = new IconSkin(ExtendedIconType.CASH_100);
	public static final IconSkin SETTINGS_BANKS = new IconSkin(ExtendedIconType.CREDIT_CARD_OUTLINE);
	public static final IconSkin SETTINGS_INTERNET_BANKS = new IconSkin(ExtendedIconType.WEB);
	public static final IconSkin SETTINGS_PRINTER = new IconSkin(ExtendedIconType.PRINTER_POS);
	public static final IconSkin SETTINGS_SERIAL = new IconSkin(ExtendedIconType.SERIAL);
	public static final IconSkin SETTINGS_DATETIME = new IconSkin(ExtendedIconType.CLOCK);
	public static final IconSkin SETTINGS_1C = new IconSkin(ExtendedIconType.DATABASE_SYNC);
	public static final IconSkin SETTINGS_TOBACCO = new IconSkin(ExtendedIconType.SMOKING);
	public static final IconSkin SETTINGS_SHOES = new IconSkin(ExtendedIconType.SHOE_FORMAL);
	public static final IconSkin SETTINGS_OTHER_MARKED = new IconSkin(ExtendedIconType.SHOPPING);
	public static final IconSkin SETTINGS_MARKED_GOODS = new IconSkin(ExtendedIconType.DATAMATRIX_SCAN);
	public static final IconSkin SETTINGS_EDO = new IconSkin(ExtendedIconType.PACKAGE_VARIANT);
	public static final IconSkin SETTINGS_KKM = new IconSkin(ExtendedIconType.PRINTER_EYE);
	public static final IconSkin SETTINGS_SHOP = new IconSkin(ExtendedIconType.STORE);
	public static final IconSkin SETTINGS_EGAIS = new IconSkin(ExtendedIconType.GLASS_COCKTAIL);
	public static final IconSkin SETTINGS_SCALES = new IconSkin(ExtendedIconType.SCALE);
	public static final IconSkin SETTINGS_SCANNER = new IconSkin(ExtendedIconType.BARCODE_SCAN);
	public static final IconSkin SETTINGS_EXTERNAL_PURCHASES = new IconSkin(ExtendedIconType.CLOUD_PRINT_OUTLINE);
	public static final IconSkin SETTINGS_PACKAGING = new IconSkin(ExtendedIconType.SCALE_BALANCE);

	/**
	 * Several constants share a glyph: SETTINGS_BANKS and SETTINGS_PAYMENT_SYSTEMS both use
	 * CREDIT_CARD_OUTLINE, and SETTINGS_1C, SETTINGS_LOCAL_CRPT_DB and STATUS_ERP_CONNECTED all
	 * use DATABASE_SYNC. Each is still a separate object built with new, so == tells them apart
	 * even though they look the same.
	 */
	public static final IconSkin SETTINGS_PAYMENT_SYSTEMS = new IconSkin(ExtendedIconType.CREDIT_CARD_OUTLINE);
	public static final IconSkin SETTINGS_TYPE_PRINTER = new IconSkin(ExtendedIconType.PRINTER_POS);
	public static final IconSkin SETTINGS_WIFI_PRINTER = new IconSkin(ExtendedIconType.WIFI);
	public static final IconSkin SETTINGS_LOCAL_CRPT_DB = new IconSkin(ExtendedIconType.DATABASE_SYNC);
	public static final IconSkin SETTINGS_SEARCH = new IconSkin(ExtendedIconType.MAGNIFY);
	public static final IconSkin CLOUD_UPLOAD = new IconSkin(ExtendedIconType.CLOUD_UPLOAD);
	public static final IconSkin STATE_DATABASE = new IconSkin(ExtendedIconType.DATABASE);
	/**
	 * Uses the same CART glyph as SETTINGS_RULES, but SETTINGS_RULES has no colour name.
	 */
	public static final IconSkin CART_OFF_ALERT = new IconSkin(ExtendedIconType.CART, ALERT_COLOR);

	/**
	 * States of a check of marking codes by the ESM module.
	 */
	public static final IconSkin ESM_WAITING = new IconSkin(ExtendedIconType.CLOCK);
	/**
	 * ESM_EXECUTING is built from exactly the same arguments as IN_PROGRESS. ESM_COMPLETE and
	 * SUCCESS share CHECK_CIRCLE and differ only by colour (BLUE_COLOR against SALE_COLOR).
	 * ESM_FAIL and WARNING share ALERT_CIRCLE and differ only by ALERT_COLOR against
	 * WARNING_COLOR.
	 */
	public static final IconSkin ESM_EXECUTING = new IconSkin(ExtendedIconType.TIMER_SAND_EMPTY, BLUE_COLOR);
	public static final IconSkin ESM_COMPLETE = new IconSkin(ExtendedIconType.CHECK_CIRCLE, BLUE_COLOR);
	public static final IconSkin ESM_FAIL = new IconSkin(ExtendedIconType.ALERT_CIRCLE, ALERT_COLOR);

	/**
	 * Kebab menu of the shift screen.
	 */
	public static final IconSkin SHIFT_XREPORT = new IconSkin(ExtendedIconType.RECEIPT);
	/**
	 * SHIFT_REPORT uses the POLL glyph of MENU_SHIFTS. SHIFT_XREPORT uses the RECEIPT glyph of
	 * MENU_REFUND, but without REFUND_COLOR.
	 */
	public static final IconSkin SHIFT_REPORT = new IconSkin(ExtendedIconType.POLL);
	public static final IconSkin SHIFT_PRINT_REPORT = new IconSkin(ExtendedIconType.PRINTER_POS);
	public static final IconSkin SHIFT_COPIES = new IconSkin(ExtendedIconType.PRINTER_SEARCH);
	public static final IconSkin SHIFT_FN = new IconSkin(ExtendedIconType.FOLDER);

	public static final IconSkin SETTINGS_PUT_LOGO = new IconSkin(ExtendedIconType.IMAGE_PLUS);
	public static final IconSkin SETTINGS_REMOVE_LOGO = new IconSkin(ExtendedIconType.IMAGE_REMOVE);

	public static final IconSkin BUILD = new IconSkin(ExtendedIconType.PROGRESS_WRENCH);
	public static final IconSkin REFRESH = new IconSkin(ExtendedIconType.REFRESH);
	public static final IconSkin RESTART = new IconSkin(ExtendedIconType.RESTART);
	public static final IconSkin ROLLBACK = new IconSkin(ExtendedIconType.FILE_UNDO);
	public static final IconSkin POWER = new IconSkin(ExtendedIconType.POWER);
	public static final IconSkin LOCK_OUTLINE = new IconSkin(ExtendedIconType.LOCK_OUTLINE);

	/**
	 * Status icons, none with a colour name. Some pairs share a glyph: STATUS_ERP_DISCONNECTED and
	 * STATUS_CLOUD_DISCONNECTED (CLOUD_OFF_OUTLINE), STATUS_ERP_INCOMING and STATUS_DB_IMPORT
	 * (DATABASE_IMPORT), and STATUS_ERP_OUTGOING and CLOUD_UPLOAD. Such states look alike on
	 * screen and differ only in which constant the code refers to.
	 */
	public static final IconSkin STATUS_CLOUD_SYNC = new IconSkin(ExtendedIconType.CLOUD_SYNC);
	public static final IconSkin STATUS_WIFI_CONNECTED = new IconSkin(ExtendedIconType.WIFI_STRENGTH_4);
	public static final IconSkin STATUS_WIFI_DISCONNECTED = new IconSkin(ExtendedIconType.WIFI_STRENGTH_OFF);
	public static final IconSkin STATUS_WIFI_ERROR = new IconSkin(ExtendedIconType.WIFI_STRENGTH_4_ALERT);
	public static final IconSkin STATUS_CLOUD_CONNECTED = new IconSkin(ExtendedIconType.CLOUD_CHECK);
	public static final IconSkin STATUS_CLOUD_DISCONNECTED = new IconSkin(ExtendedIconType.CLOUD_OFF_OUTLINE);
	public static final IconSkin STATUS_HAS_USB_STORAGE = new IconSkin(ExtendedIconType.USB_FLASH_DRIVE_OUTLINE);
	public static final IconSkin STATUS_EXCEL_IMPORT = new IconSkin(ExtendedIconType.FILE_EXCEL);
	public static final IconSkin STATUS_DB_IMPORT = new IconSkin(ExtendedIconType.DATABASE_IMPORT);
	public static final IconSkin STATUS_SCALES_OFFLINE = new IconSkin(ExtendedIconType.SCALE_OFF);
	public static final IconSkin STATUS_ERP_CONNECTED = new IconSkin(ExtendedIconType.DATABASE_SYNC);
	public static final IconSkin STATUS_ERP_DISCONNECTED = new IconSkin(ExtendedIconType.CLOUD_OFF_OUTLINE);
	public static final IconSkin STATUS_ERP_INCOMING = new IconSkin(ExtendedIconType.DATABASE_IMPORT);
	public static final IconSkin STATUS_ERP_OUTGOING = new IconSkin(ExtendedIconType.CLOUD_UPLOAD);
	public static final IconSkin STATUS_UPDATE = new IconSkin(ExtendedIconType.CELLPHONE_ARROW_DOWN);

	/**
	 * Of the outcome icons, FAIL takes the alert colour, while SUCCESS and UNLOCKED take the sale
	 * colour; LICENSE has no colour.
	 */
	public static final IconSkin FAIL = new IconSkin(ExtendedIconType.CLOSE_CIRCLE, ALERT_COLOR);
	public static final IconSkin SUCCESS = new IconSkin(ExtendedIconType.CHECK_CIRCLE, SALE_COLOR);
	public static final IconSkin LICENSE = new IconSkin(ExtendedIconType.KEY);
	public static final IconSkin UNLOCKED = new IconSkin(ExtendedIconType.CHECK_DECAGRAM, SALE_COLOR);
	/**
	 * The only skin that uses BLACK_TEXT.
	 */
	public static final IconSkin LOCKED = new IconSkin(ExtendedIconType.LOCK, BLACK_TEXT);

	public static final IconSkin WARNING = new IconSkin(ExtendedIconType.ALERT_CIRCLE, WARNING_COLOR);
	public static final IconSkin SKIP = new IconSkin(ExtendedIconType.MINUS_CIRCLE);
	public static final IconSkin SKIP_ALL = new IconSkin(ExtendedIconType.CLOSE_OCTAGON);
	public static final IconSkin IN_PROGRESS = new IconSkin(ExtendedIconType.TIMER_SAND_EMPTY, BLUE_COLOR);
	public static final IconSkin USER_ACTION = new IconSkin(ExtendedIconType.ARROW_RIGHT, BLUE_COLOR);
	public static final IconSkin ALERT = new IconSkin(ExtendedIconType.ALERT, ALERT_COLOR);

	public static final IconSkin PIN = new IconSkin(ExtendedIconType.DIALPAD);

	public static final IconSkin CARD = new IconSkin(ExtendedIconType.WALLET_MEMBERSHIP);
	public static final IconSkin ADD_CUSTOMER = new IconSkin(ExtendedIconType.ACCOUNT_PLUS);
	public static final IconSkin ACTIVATE_CARD = new IconSkin(ExtendedIconType.TICKET_PERCENT);
	public static final IconSkin CUSTOMER_ADDED = new IconSkin(ExtendedIconType.ACCOUNT_CHECK);
	public static final IconSkin CUSTOMER_HEART = new IconSkin(ExtendedIconType.ACCOUNT_HEART);

	/**
	 * FILE_SAVE is the only skin here given an icon position, set once while the constant is
	 * built. Because every screen shares these public instances, calling a setter on any of them
	 * later would change that skin for all of its users.
	 */
	public static final IconSkin FILE_SAVE = new IconSkin(ExtendedIconType.FLOPPY).setIconPosition(IconPosition.RIGHT);


	/**
	 * Plain style names rather than skin objects; they use hyphens where the colour names above
	 * use underscores.
	 */
	public static final String CUSTOMER_DISPLAY_STYLE = "customer-display";
	public static final String PRINTER_TEST_STYLE = "printer-test";
}
