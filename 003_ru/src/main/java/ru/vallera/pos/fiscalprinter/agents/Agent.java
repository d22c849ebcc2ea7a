/*
 * Models a payment agent of one kind, holding fiscal-data requisites keyed by OfdRequisite, and
 * creates, looks up or reuses such agents through one shared PaymentAgentsSettings. byType picks
 * the concrete subclass. newByType also gives it an id built from the type name and the next index
 * from settings. createOrNewByTypeAndRequisites first searches stored agents of that type for the
 * same non-blank requisites, and only on a miss builds, fills and hands a new agent to settings.
 */
package ru.vallera.pos.fiscalprinter.agents;

import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;

public class Agent {

	/**
	 * Fetched once when the class initialises and shared by every static factory below.
	 */
	private static final PaymentAgentsSettings settings = SettingsManager.getSettings(PaymentAgentsSettings.class);

	private String id;
	private String name;
	protected Map<OfdRequisite, String> requisites;
	protected AgentType type = AgentType.AGENT;

	public Agent() {
		// The requisites start with null so that isValid reports a fresh agent as invalid until
		// both requisites are filled.
		requisites = new EnumMap<>(OfdRequisite.class);
		requisites.put(OfdRequisite.SUPPLIER_PHONE, null);
		requisites.put(OfdRequisite.SUPPLIER_INN, null);
	}

	public AgentType getType() {
		return type;
	}

	public Map<OfdRequisite, String> getRequisites() {
		return requisites;
	}

	public Map<Integer, String> getRequisitesTagValue() {
		// Each key becomes the numeric tag returned by getTag, and each value is carried over
		// unchanged.
		return requisites.entrySet().stream()
				.collect(Collectors.toMap(r -> r.getKey().getTag(), Map.Entry::getValue));
	}

	public Map<OfdRequisite, String> getNonEmptyRequisites() {
		// StringUtils.isNoneBlank drops null, empty and whitespace-only values; for example
		// {SUPPLIER_PHONE:"123", SUPPLIER_INN:null} yields a map holding only the phone entry.
		return requisites.entrySet().stream()
				.filter(e -> StringUtils.isNoneBlank(e.getValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	public boolean isValid() {
		// StringUtils.isEmpty counts null and "" as missing but accepts whitespace-only values,
		// which is looser than the blank test in getNonEmptyRequisites.
		return requisites.values().stream().noneMatch(StringUtils::isEmpty);
	}

	public static Agent byType(AgentType agentType) {
		if (agentType == null) return null;
		switch (agentType) {
			case AGENT: return new Agent();
			case ATTORNEY: return new Attorney();
			case COMMISSIONAIRE: return new Commissionaire();
			case PAY_AGENT: return new PayAgent();
			case PAY_SUB_AGENT: return new PaySubAgent();
			case BANK_PAY_AGENT: return new BankPayAgent();
			case BANK_PAY_SUB_AGENT: return new BankPaySubAgent();
			default: return null;
		}
	}

	/** The stored agent with this id, or null. */
	public static Agent getById(String id) {
		return settings.getAgentById(id);
	}

	public static Agent newByType(AgentType agentType) {
		Agent result = byType(agentType);
		if (result == null) return null;
		// The id joins the enum name and the index from settings, so PAY_AGENT with index 3 gives
		// "PAY_AGENT_3".
		return result.setId(agentType.name() + "_" + settings.getAgentsNewIndex(agentType));
	}

	public static Agent createOrNewByTypeAndRequisites(AgentType agentType, Map<OfdRequisite, String> requisites) {
		// A stored agent matches only if its non-blank requisites equal the argument as maps, with
		// the same keys and values, so a blank value passed in never matches.
		Agent result = settings.getAgentsList(agentType).stream()
				.filter(a -> a.getNonEmptyRequisites().equals(requisites))
				.findFirst().orElse(null);
		if (result == null) {
			result = newByType(agentType);
			if (result != null) {
				result.getRequisites().putAll(requisites);
				settings.setRequisites(result);
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Agent baseAgent = (Agent) o;

		// Agents are equal only when both their runtime class and their type match and their ids
		// are equal, with two null ids counting as equal.
		return type == baseAgent.type && StringUtils.equals(id, baseAgent.id);
	}

	@Override
	public int hashCode() {
		// Hashing on type alone is consistent with equals, because equal agents always share a
		// type.
		return type != null ? type.hashCode() : 0;
	}

	public String getName() {
		return name;
	}

	public String getNameOrDefault() {
		return StringUtils.defaultIfBlank(name, id);
	}

	public Agent setName(String name) {
		this.name = name;
		return this;
	}

	public String getId() {
		return id;
	}

	public Agent setId(String id) {
		this.id = id;
		return this;
	}
}
