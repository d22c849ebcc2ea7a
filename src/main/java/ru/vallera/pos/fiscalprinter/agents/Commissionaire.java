package ru.vallera.pos.fiscalprinter.agents;

/**
 * Commissionaire: only the supplier's requisites.
 */
public class Commissionaire extends Agent {

	public Commissionaire() {
		type = AgentType.COMMISSIONAIRE;
	}
}
