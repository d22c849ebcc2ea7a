package ru.vallera.pos.fiscalprinter.agents;

import ru.vallera.pos.fiscalprinter.OfdRequisite;

/**
 * Payment agent: the agent's phone and the payment operator's phone besides the supplier's requisites.
 */
public class PayAgent extends Agent {

	public PayAgent() {
		type = AgentType.PAY_AGENT;
		requisites.put(OfdRequisite.AGENT_PHONE, null);
		requisites.put(OfdRequisite.OPERATOR_PAY_PHONE, null);
	}
}
