/*
 * Wraps a status word and reports single bits: 0x80 (bit 7), bit 10 and bit 11.
 */
package ru.vallera.pos.fiscalprinter.shtrih.presentation;

public class ShtrihFlags {

	private int flags;

	public ShtrihFlags(int flags) {
		this.flags = flags;
	}

	@Override
	public String toString() {
		
		// Prints at least four hex digits, so 3200 becomes 0x0C80.
		return String.format("shtrih-flags [0x%04X]", flags);		
	}
	
	public boolean isRibbonSensor() {
		return (flags & 0x80) != 0;
	}	
	
	public boolean isCaseCover() {
		return (flags & (1 << 10)) != 0;
	}

	public boolean isCashDrawer() {
		return (flags & (1 << 11)) != 0;
	}
			
}
