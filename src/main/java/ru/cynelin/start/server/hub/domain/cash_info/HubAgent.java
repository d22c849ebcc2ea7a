/*
 * Wraps a fiscal printer agent type for the hub; equals and hashCode use only that type, so a set
 * of HubAgent holds each type once.
 */
package ru.cynelin.start.server.hub.domain.cash_info;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.agents.AgentType;

/**
 * An agent type the register is registered for, as the hub names it.
 */
public class HubAgent {
    private AgentType type;

    public HubAgent() {
    }

    public HubAgent(AgentType type) {
        this.type = type;
    }

    public AgentType getType() {
        return type;
    }

    /**
     * For each agent work mode that WorkMode.toAvailableAgents yields, takes the first AgentType
     * that WorkMode.fromAgentType maps back to it; a mode with no such type is dropped by the
     * nonNull filter.
     */
    public static Set<HubAgent> fromWorkModes(Set<WorkMode> workModes) {
        return WorkMode.toAvailableAgents(workModes)
                .map(w -> Stream.of(AgentType.values()).filter(a -> WorkMode.fromAgentType(a) == w).findFirst().orElse(null))
                .filter(java.util.Objects::nonNull)
                .map(HubAgent::new)
                .collect(Collectors.toSet());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HubAgent && ((HubAgent) o).type == type;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(type);
    }
}
