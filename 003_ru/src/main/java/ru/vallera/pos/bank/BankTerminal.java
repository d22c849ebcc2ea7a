/*
 * Names a terminal by readable name and provider; it counts as internal unless an implementation
 * overrides isExternal.
 */
package ru.vallera.pos.bank;

public interface BankTerminal {
	public String getReadableName();

	public String getProvider();

	public default boolean isExternal() {
		return false;
	}
}
