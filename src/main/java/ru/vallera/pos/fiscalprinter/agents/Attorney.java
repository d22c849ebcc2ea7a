package ru.vallera.pos.fiscalprinter.agents;

/**
 * Attorney (poverenny): only the supplier's requisites.
 */
public class Attorney extends Agent {

	public Attorney() {
		type = AgentType.ATTORNEY;
	}
}
