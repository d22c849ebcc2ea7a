package ru.vallera.pos.fiscalprinter.agents;

import ru.vallera.pos.fiscalprinter.OfdRequisite;

/**
 * Bank payment agent: the agent's operation and phone and the transfer operator's requisites besides the supplier's.
 */
public class BankPayAgent extends Agent {

	public BankPayAgent() {
		type = AgentType.BANK_PAY_AGENT;
		requisites.put(OfdRequisite.AGENT_OPERATION, null);
		requisites.put(OfdRequisite.AGENT_PHONE, null);
		requisites.put(OfdRequisite.OPERATOR_PHONE, null);
		requisites.put(OfdRequisite.OPERATOR_NAME, null);
		requisites.put(OfdRequisite.OPERATOR_ADDRESS, null);
		requisites.put(OfdRequisite.OPERATOR_INN, null);
	}
}
