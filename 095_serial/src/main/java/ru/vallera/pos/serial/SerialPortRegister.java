/*
 * Filters and orders candidate serial port names for one module using four maps that persist
 * across calls: the holder of each port, each module's last-used port, and each module's preferred
 * and fixed ports. filterAvailableForModule removes ports held by other modules, other modules'
 * single fixed ports and other modules' preferred ports. It then narrows the list to the module's
 * own fixed ports if it has any, and sorts it with sortForModule. The mark, release and add
 * methods only update these maps, so they must run before filtering for their effect to show.
 */
package ru.vallera.pos.serial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SerialPortRegister {

	/**
	 * Keyed by port with the holding module as value, so a port has at most one holder and marking
	 * it again moves it.
	 */
	private Map<String, String> usedPorts = new HashMap<>();
	/**
	 * One port per module; it sorts first for its own module and towards the end for every other
	 * module.
	 */
	private Map<String, String> lastUsedPortsPerModule = new HashMap<>();
	private Map<String, List<String>> preferredPortsPerModule = new HashMap<>();
	/**
	 * Order matters: list position ranks a module's fixed ports, and a single-entry list reserves
	 * that port for the module alone.
	 */
	private Map<String, List<String>> fixedPortsPerModule = new HashMap<>();

	/**
	 * Example: module A has no fixed ports, the available ports are /dev/ttyS1, /dev/ttyS0 and
	 * /dev/ttyUSB0, and module B holds ttyUSB0, so the result is /dev/ttyS0, /dev/ttyS1. A module
	 * with exactly one fixed port gets that port even if it is not in availablePorts or is held by
	 * another module.
	 */
	public List<String> filterAvailableForModule(List<String> availablePorts, String moduleName) {

		List<String> fixedPorts = fixedPortsPerModule.getOrDefault(moduleName, Collections.emptyList());
		if (fixedPorts.size() == 1) { //если единственный порт - единственный доступный для модуля
			return Collections.singletonList(fixedPorts.get(0));
		}
		// Copied so the caller's list is not changed; removeAll below drops every occurrence of
		// each name.
		List<String> result = new ArrayList<>(availablePorts);
		result.removeAll(usedByOthers(moduleName)); //убираем уже занятые
		result.removeAll(foreignOnePerModuleFixedPorts(moduleName)); //убираем единственные фиксированные порты чужих модулей

		result.removeAll(filterForeignPorts(preferredPortsPerModule, moduleName)); //убираем привелегированные для чужих модулей
		if (fixedPorts.isEmpty()) { //оставляем порты доступные, но не фиксированные.
			result.sort((a, b) -> sortForModule(a, b, moduleName));
		} else { //пересек фиксированных с доступными
			result.retainAll(fixedPorts);
			result.sort((a, b) -> sortForModule(a, b, moduleName));
		}

		return result;
	}

	private List<String> foreignOnePerModuleFixedPorts(String moduleName) {
		return fixedPortsPerModule.entrySet().stream().filter(e -> !e.getKey().equals(moduleName))
				.filter(e -> e.getValue().size() == 1)
				.map(e -> e.getValue().get(0))
				.collect(Collectors.toList());
	}

	private List<String> usedByOthers(String module) {
		return usedPorts.entrySet().stream().filter(e -> !e.getValue().equals(module))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
	}

	private List<String> filterForeignPorts(Map<String, List<String>> portsPerModule, String moduleName) {
		return portsPerModule.entrySet().stream().filter(e -> !e.getKey().equals(moduleName))
				.map(Map.Entry::getValue)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
	}


	/**
	 * Priority order: the module's last-used port; then two fixed ports by their list position;
	 * then two preferred ports by position; then a preferred port before a non-preferred one; then
	 * ports last used by other modules go last; finally shorter names come first, then
	 * alphabetical order. So /dev/ttyS2 comes before /dev/ttyS10.
	 */
	int sortForModule(String a, String b, String moduleName) {
		if (a.equals(b)) {
			return 0;
		}
		//Последний использованный модулем порт идет первым
		String lastUsedPort = lastUsedPortsPerModule.get(moduleName);
		if (lastUsedPort != null) {
			if (a.equals(lastUsedPort)) {
				return -1;
			}
			if (b.equals(lastUsedPort)) {
				return 1;
			}
		}

		List<String> fixedPorts = fixedPortsPerModule.getOrDefault(moduleName, Collections.emptyList());
		if (fixedPorts.contains(a) && fixedPorts.contains(b)) {
			return Integer.compare(fixedPorts.indexOf(a), fixedPorts.indexOf(b));
		} //Если оба фиксированные - сортируем по фиксированности.

		List<String> preferredPorts = preferredPortsPerModule.getOrDefault(moduleName, Collections.emptyList());
		if (preferredPorts.contains(a) && preferredPorts.contains(b)) {
			return Integer.compare(preferredPorts.indexOf(a), preferredPorts.indexOf(b));
		}//Если оба - просто привелегированные, сортируем по привелегированности

		if (preferredPorts.contains(a)) { //из двух портов приоритет отдаем привелегированному
			return -1;
		}

		if (preferredPorts.contains(b)) {
			return 1;
		}

		//порты, последние использованные чужими модулями, уходят в конец
		List<String> foreignLastUsedPorts = lastUsedPortsPerModule.entrySet().stream()
				.filter(e -> !e.getKey().equals(moduleName))
				.map(Map.Entry::getValue)
				.collect(Collectors.toList());
		if (foreignLastUsedPorts.contains(a) && !foreignLastUsedPorts.contains(b)) {
			return 1;
		}
		if (!foreignLastUsedPorts.contains(a) && foreignLastUsedPorts.contains(b)) {
			return -1;
		}
		return compareString(a, b);

	}

	private int compareString(String a, String b) {
		// Comparing length first makes same-prefix names with numeric suffixes sort in numeric
		// order, for example ttyS9 before ttyS10.
		int length = Integer.compare(a.length(), b.length());
		if (length != 0) {
			return length;
		}
		return a.compareTo(b);
	}

	/**
	 * A null port removes the entry rather than storing null, so sortForModule's null check covers
	 * modules with no history.
	 */
	void setLastUsedPort(String moduleName, String port) {
		if (port == null) {
			lastUsedPortsPerModule.remove(moduleName);
		} else {
			lastUsedPortsPerModule.put(moduleName, port);
		}
	}

	public void markPortAsUsed(String moduleName, String port) {
		usedPorts.put(port, moduleName);
		setLastUsedPort(moduleName, port);
	}

	public void releasePort(String moduleName, String portName) {
		// The two-argument remove deletes the entry only when this module holds the port, so
		// releasing another module's port does nothing.
		usedPorts.remove(portName, moduleName);
	}

	public void addPreferredPort(String moduleName, String port) {
		// Duplicates are kept, and indexOf ranks a port by its first position.
		preferredPortsPerModule.computeIfAbsent(moduleName, k -> new ArrayList<>()).add(port);
	}

	public void addFixedPort(String module, String port) {
		fixedPortsPerModule.computeIfAbsent(module, k -> new ArrayList<>()).add(port);
	}

	public void addFixedPorts(String module, List<String> ports) {
		fixedPortsPerModule.computeIfAbsent(module, k -> new ArrayList<>()).addAll(ports);
	}
}
