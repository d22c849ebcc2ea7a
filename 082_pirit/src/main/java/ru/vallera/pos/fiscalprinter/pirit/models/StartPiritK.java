/*
 * Differs from the defaults only in that hasEklz returns true.
 */
package ru.vallera.pos.fiscalprinter.pirit.models;

public class StartPiritK extends AbstractStartPirit {

    
    @Override
    public boolean hasEklz() {
    	return true;
    }
	
}
