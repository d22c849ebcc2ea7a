/*
 * Abstract holder of cash switch factories that both return a plain DefaultPacket. Only the
 * switch-off one fills purchase, user and cash number from DefaultFields.
 */
package ru.vallera.pos.prismabridge.packets;

public abstract class CashStatePacket extends DefaultPacket {
	
	private static final long CASH_SWITCH_ON_MODE = 119L;
	private static final long CASH_SWITCH_OFF_MODE = 121L;

	public static DefaultPacket createCashSwitchOnPacket() {
		return new DefaultPacket(CASH_SWITCH_ON_MODE);
	}
	
	public static DefaultPacket createCashSwitchOffPacket(DefaultFields defaultFields) {
		return new DefaultPacket(CASH_SWITCH_OFF_MODE).fillDefaultsFields(defaultFields);
	}
	
}
