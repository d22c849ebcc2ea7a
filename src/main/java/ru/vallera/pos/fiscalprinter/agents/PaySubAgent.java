package ru.vallera.pos.fiscalprinter.agents;

import ru.vallera.pos.fiscalprinter.OfdRequisite;

/**
 * Payment subagent: the agent's phone and the payment operator's phone besides the supplier's requisites.
 */
public class PaySubAgent extends Agent {

	public PaySubAgent() {
		type = AgentType.PAY_SUB_AGENT;
		requisites.put(OfdRequisite.AGENT_PHONE, null);
		requisites.put(OfdRequisite.OPERATOR_PAY_PHONE, null);
	}
}
