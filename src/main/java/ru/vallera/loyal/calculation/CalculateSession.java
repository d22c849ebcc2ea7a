package ru.vallera.loyal.calculation;

import java.util.HashMap;
import java.util.Map;

import ru.vallera.loyal.interfaces.ILoyTechProcess;
import ru.vallera.pos.currency.CurrencyHandler;

/**
 * State of one calculation: values the plugins of an action pass to each other (e.g. the positions
 * a condition allows and their counts), the currency handler, and the goods already used in sets.
 */
public class CalculateSession {

	private final Map<String, Object> values = new HashMap<>();
	private ILoyTechProcess loyTechProcess;
	private CurrencyHandler currencyHandler;
	/** goods item -> quantity already taken by sets */
	private Map<String, Long> alreadyInSets;

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public ILoyTechProcess getLoyTechProcess() {
		return loyTechProcess;
	}

	public void setLoyTechProcess(ILoyTechProcess loyTechProcess) {
		this.loyTechProcess = loyTechProcess;
	}

	public CurrencyHandler getCurrencyHandler() {
		return currencyHandler;
	}

	public void setCurrencyHandler(CurrencyHandler currencyHandler) {
		this.currencyHandler = currencyHandler;
	}

	public Map<String, Long> getAlreadyInSets() {
		return alreadyInSets;
	}

	public void setAlreadyInSets(Map<String, Long> alreadyInSets) {
		this.alreadyInSets = alreadyInSets;
	}
}
