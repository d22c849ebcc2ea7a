/*
 * Persists payment agents in payment_agents.properties. Each agent type keeps a '<TYPE>.AGENTS'
 * entry listing agent ids separated by ';', and each agent keeps '<id>.Name' plus one
 * '<id>.<REQUISITE>' entry per requisite. Ids must end in '_' and a number, with the type name
 * before the last '_'. This is because getAgentsNewIndex parses that number and getAgentById
 * derives the type from that prefix. Write methods update the list and the agent's fields together
 * and save at once.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.agents.AgentType;
import ru.cynelin.start.configuration.SafeConfiguration;

public class PaymentAgentsSettings implements Settings<PaymentAgentsSettings> {

    private Path path = CONFIG_PATH.resolve("payment_agents.properties");
    private SafeConfiguration ops;

    @Override
    public PaymentAgentsSettings load() {
        try {
            ops = SafeConfiguration.loadProperties(path);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    public void save() {
        SafeConfiguration.writeProperties(path, ops);
    }

    public String getRequisites(String paramName, OfdRequisite requisite) {
        return ops.getString(paramName + "." + requisite.name());
    }

    public void setRequisites(Agent agent) {
        String agentsParameter = agent.getType().name() + ".AGENTS";
        // The id is appended only if not already listed, so saving an existing agent again just
        // overwrites its fields. With 'A_1;A_2', saving A_3 gives 'A_1;A_2;A_3', while saving A_2
        // leaves the list unchanged.
        String agents = ops.getString(agentsParameter);
        //по ключу агентов информация не хранилась вообще
        if (agents == null) {
            ops.setString(agentsParameter, agent.getId());
        } else if (Arrays.stream(agents.split(";")).noneMatch(s -> StringUtils.equals(s, agent.getId()))) {
            ops.setString(agentsParameter, agents + ";" + agent.getId());
        }

        ops.setString(agent.getId() + ".Name", agent.getNameOrDefault());
        // Only requisites present in the agent's map are written; keys the map lacks keep whatever
        // the file already holds.
        agent.getRequisites().forEach((key, value) -> ops.setString(agent.getId() + "." + key.name(), value));
        save();
    }

    public List<Agent> getAgentsList() {
        // Agents come grouped by type, in the declaration order of AgentType.
        return Stream.of(AgentType.values())
                .flatMap(type -> getAgentsList(type).stream())
                .collect(Collectors.toList());
    }

    public List<Agent> getAgentsList(AgentType type) {
        String value = ops.getString(type.name() + ".AGENTS");
        if (value == null) {
            // Returns an empty ArrayList when the type has no list entry.
            return new ArrayList<>();
        }

        return Arrays.stream(value.split(";"))
                .map(id -> {
                    Agent agent = Agent.newByType(type)
                            .setId(id)
                            .setName(ops.getString(id + ".Name"));
                    // Requisite values are read only for the keys that a fresh agent of this type
                    // already has in its map.
                    agent.getRequisites().keySet()
                            .forEach(key -> agent.getRequisites().put(key, getRequisites(id, key)));
                    return agent;
                })
                .collect(Collectors.toList());
    }

    public int getAgentsNewIndex(AgentType type) {
        String value = ops.getString(type.name() + ".AGENTS");
        if (value == null) {
            return 1;
        }

        // The next index is the largest numeric suffix plus one, so 'A_1;A_4' gives 5, and no list
        // at all gives 1.
        return Arrays.stream(value.split(";"))
                .mapToInt(id -> Integer.parseInt(StringUtils.substringAfterLast(id, "_")))
                .max()
                .orElse(0) + 1;
    }

    public void deleteAgent(Agent agent) {
        String agentsParameter = agent.getType().name() + ".AGENTS";
        String value = ops.getString(agentsParameter);
        if (value == null) {
            return;
        }

        //убираем агента из списка
        ops.setString(agentsParameter,
                Arrays.stream(value.split(";"))
                        .filter(id -> !StringUtils.equals(id, agent.getId()))
                        .collect(Collectors.joining(";")));

        //удаляем все поля агента
        ops.setString(agent.getId() + ".Name", null);
        // Only requisite keys present in the passed agent's map are cleared.
        agent.getRequisites().keySet().forEach(r -> ops.setString(agent.getId() + "." + r.name(), null));

        save();
    }

    public Agent getAgentById(String agentId) {
        if (StringUtils.isBlank(agentId)) {
            return null;
        }

        // The type is taken from the id prefix, so '<TYPE>_3' resolves through
        // AgentType.forName('<TYPE>'). A null agent from newByType ends the lookup with null.
        Agent agent = Agent.newByType(AgentType.forName(StringUtils.substringBeforeLast(agentId, "_")));
        if (agent == null) {
            return null;
        }

        // Filled the same way as in getAgentsList, so a requisite missing from the file comes back
        // as null.
        agent.setId(agentId).setName(ops.getString(agentId + ".Name"));
        agent.getRequisites().keySet().forEach(key -> agent.getRequisites().put(key, getRequisites(agentId, key)));
        return agent;
    }

}
