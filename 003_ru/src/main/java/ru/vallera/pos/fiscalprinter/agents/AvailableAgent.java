/*
 * Binds one AgentType and reads its agent list from the shared PaymentAgentsSettings on every
 * call, so results follow the current settings; getValidAgents keeps only agents whose requisites
 * all pass Agent.isValid.
 */
package ru.vallera.pos.fiscalprinter.agents;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;

public class AvailableAgent {

	private static PaymentAgentsSettings settings = SettingsManager.getSettings(PaymentAgentsSettings.class);
	private AgentType type;

	public AvailableAgent(AgentType type) {
		this.type = type;
	}

	public List<Agent> getAgents() {
		return settings.getAgentsList(type);
	}

	public AgentType getType() {
		return type;
	}

	public List<Agent> getValidAgents() {
		return getAgents().stream().filter(Agent::isValid).collect(Collectors.toList());
	}
}
