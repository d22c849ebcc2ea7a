package ru.vallera.pos.fiscalprinter;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

import ru.vallera.pos.fiscalprinter.agents.AgentType;

/**
 * Registration work modes of the cash register, and the payment agent kinds it is registered for.
 * In the mask the modes take the low byte (LOTTERY bit 16) and the agents the second byte, in
 * {@link AgentType} order.
 */
public enum WorkMode {
	CIPHER(1L, "Шифрование", "Шифр.", null),
	AUTONOMIC(1L << 1, "Автономный режим", "Автоном.", null),
	AUTOMATIC(1L << 2, "Автоматический режим", "Автомат.", null),
	SERVICES(1L << 3, "Расчеты за услуги", "Услуги", null),
	BSO(1L << 4, "Бланки строгой отчетности", "БСО", null),
	INTERNET(1L << 5, "Расчеты в интернет", "Интернет", null),
	EXCISE(1L << 6, "Подакцизные товары", "Акциз", null),
	GAMBLING(1L << 7, "Азартные игры", "Азарт. игры", null),
	LOTTERY(1L << 16, "Лотереи", "Лотереи", null),
	BANK_PAY_AGENT(1L << 8, AgentType.BANK_PAY_AGENT),
	BANK_PAY_SUB_AGENT(1L << 9, AgentType.BANK_PAY_SUB_AGENT),
	PAY_AGENT(1L << 10, AgentType.PAY_AGENT),
	PAY_SUB_AGENT(1L << 11, AgentType.PAY_SUB_AGENT),
	ATTORNEY(1L << 12, AgentType.ATTORNEY),
	COMMISSIONAIRE(1L << 13, AgentType.COMMISSIONAIRE),
	AGENT(1L << 14, AgentType.AGENT);

	private final long bit;
	private final String label;
	private final String shortLabel;
	private final AgentType agentType;

	WorkMode(long bit, String label, String shortLabel, AgentType agentType) {
		this.bit = bit;
		this.label = label;
		this.shortLabel = shortLabel;
		this.agentType = agentType;
	}

	WorkMode(long bit, AgentType agentType) {
		this(bit, agentType.getDescription(), agentType.getDescription(), agentType);
	}

	public String getLabel() {
		return label;
	}

	public String getShortLabel() {
		return shortLabel;
	}

	public AgentType getAgentType() {
		return agentType;
	}

	public boolean availableAgent() {
		return agentType != null;
	}

	public int getMercuryCode() {
		return agentType != null ? agentType.getMercuryId() : -1;
	}

	public static WorkMode fromAgentType(AgentType type) {
		return Stream.of(values()).filter(w -> w.agentType == type).findFirst().orElse(null);
	}

	public static Set<WorkMode> forMask(long mask) {
		Set<WorkMode> result = EnumSet.noneOf(WorkMode.class);
		for (WorkMode w : values()) {
			if ((mask & w.bit) != 0) {
				result.add(w);
			}
		}
		return result;
	}

	public static Set<WorkMode> forMask(int mask) {
		return forMask((long) mask);
	}

	public static long toMask(Set<WorkMode> modes) {
		long mask = 0;
		for (WorkMode w : modes) {
			mask |= w.bit;
		}
		return mask;
	}

	public static Stream<WorkMode> toAvailableAgents(Set<WorkMode> modes) {
		return modes.stream().filter(WorkMode::availableAgent).sorted();
	}

	public static Stream<WorkMode> toAvailableNonAgents(Set<WorkMode> modes) {
		return modes.stream().filter(w -> !w.availableAgent()).sorted();
	}

	/**
	 * The modes offered for registration: the agent kinds or the other modes. Excise, gambling and
	 * lottery exist from FFD 1.05; the autonomic mode is only chosen before the first registration.
	 */
	public static Set<WorkMode> availableValues(FFDVersion ffdVersion, boolean agents, boolean fiscal) {
		Set<WorkMode> result = EnumSet.noneOf(WorkMode.class);
		for (WorkMode w : values()) {
			if (w.availableAgent() != agents) {
				continue;
			}
			if ((w == EXCISE || w == GAMBLING || w == LOTTERY) && !ffdVersion.isSupported(FFDVersion.FFD_v1_05)) {
				continue;
			}
			if (w == AUTONOMIC && fiscal) {
				continue;
			}
			result.add(w);
		}
		return result;
	}
}
