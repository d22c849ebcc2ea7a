/*
 * Keeps an in-memory record of serial port ownership in four concurrent maps: the module holding
 * each port, each module's last-used port, and each module's preferred and fixed port lists.
 * filterAvailableForModule strips ports that belong to other modules and orders the rest with
 * sortForModule. That comparator ranks the module's last-used port first, then fixed-port order,
 * then preferred ports, then ports not last used elsewhere, then shorter names. markPortAsUsed and
 * releasePort maintain the ownership map, and on Linux a symlink is recorded together with its
 * target so that both names count as taken.
 */
package ru.vallera.pos.serial;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class SerialPortRegister {

    /**
     * Keyed by port, so each port has at most one holder, and marking it again for another module
     * overwrites the holder.
     */
    private final Map<String, String> usedPorts = new ConcurrentHashMap<>();
    private final Map<String, String> lastUsedPortsPerModule = new ConcurrentHashMap<>();
    private final Map<String, List<String>> preferredPortsPerModule = new ConcurrentHashMap<>();
    private final Map<String, List<String>> fixedPortsPerModule = new ConcurrentHashMap<>();


    public List<String> filterAvailableForModule(List<String> availablePorts, String moduleName) {
        List<String> fixedOrExclusiveModulePorts = fixedPortsPerModule.getOrDefault(moduleName, Collections.emptyList());
        // A single fixed port is returned as is, even if it is absent from availablePorts or held
        // by another module.
        if (fixedOrExclusiveModulePorts.size() == 1) {
            return Collections.singletonList(fixedOrExclusiveModulePorts.get(0));
        }
        List<String> result = new ArrayList<>(availablePorts);
        //Убираем порты, занятые другими модулями
        result.removeAll(usedByOthers(moduleName));

        //Убираем закрепленные порты других модулей (если фиксированный порт один)
        result.removeAll(foreignOnePerModuleFixedPorts(moduleName));

        //Убираем предпочитаемые порты других модулей
        result.removeAll(filterForeignPorts(preferredPortsPerModule, moduleName));

        if (fixedOrExclusiveModulePorts.isEmpty()) {
            result.sort((a, b) -> sortForModule(a, b, moduleName));
        } else {
            // For example, fixed [A, B] with available [B, C, A] keeps [B, A], and the sort then
            // yields [A, B] unless B is the last-used port.
            result.retainAll(fixedOrExclusiveModulePorts);
            result.sort((a, b) -> sortForModule(a, b, moduleName));
        }
        return result;
    }

    /**
     * Only modules with exactly one fixed port reserve it, so a module with two or more fixed
     * ports does not hide them from others.
     */
    private List<String> foreignOnePerModuleFixedPorts(String moduleName) {
        return fixedPortsPerModule.entrySet().stream()
            .filter(entry -> !entry.getKey().equals(moduleName))
            .filter(entry -> entry.getValue().size() == 1)
            .map(entry -> entry.getValue().get(0))
            .collect(Collectors.toList());
    }

    /**
     * Ports held by the target module itself stay in the result.
     */
    private List<String> usedByOthers(String moduleName) {
        return usedPorts.entrySet()
            .stream()
            .filter(entry -> !entry.getValue().equals(moduleName))
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }

    /**
     * Every port preferred by another module is removed whether or not it is in use. For example,
     * the bank's preferred symlink never appears for the scales.
     */
    private List<String> filterForeignPorts(Map<String, List<String>> src, String moduleName) {
        return src
            .entrySet()
            .stream()
            .filter(entry -> !entry.getKey().equals(moduleName))
            .map(Map.Entry::getValue)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }


    /**
     * Ranks the given port ahead of the other argument, and returns 0 when the port is null or
     * matches neither argument.
     */
    public static int availablePortsComparator(String port, String a, String b) {
        if (port != null) {
            if (a.equals(port)) return -1;
            else if (b.equals(port)) return 1;
        }
        return 0;
    }

    /**
     * moduleA and moduleB hold the two port names being compared. Each rule below is checked only
     * when the rules above it tie.
     */
    int sortForModule(String moduleA, String moduleB, String targetModule) {
        if (moduleA.equals(moduleB)) return 0;

        //Сортируем по последний использованный порт
        String lastUsedPort = lastUsedPortsPerModule.get(targetModule);
        int r = availablePortsComparator(lastUsedPort, moduleA, moduleB);
        if (r != 0) return r;

        //Сортируем по порядку фиксированного порта
        List<String> fixedModulePorts = fixedPortsPerModule.getOrDefault(targetModule, Collections.emptyList());
        // If only one of the two is fixed, fixed order gives no answer and the later rules decide.
        if (fixedModulePorts.contains(moduleA) && fixedModulePorts.contains(moduleB)) {
            return Integer.compare(fixedModulePorts.indexOf(moduleA), fixedModulePorts.indexOf(moduleB));
        }

        //Сортируем по преимуществу модуля к порту
        List<String> preferredPorts = this.preferredPortsPerModule.getOrDefault(targetModule, Collections.emptyList());
        if (preferredPorts.contains(moduleA) && preferredPorts.contains(moduleB)) {
            return Integer.compare(preferredPorts.indexOf(moduleA), preferredPorts.indexOf(moduleB));
        }
        if (preferredPorts.contains(moduleA)) return -1;
        if (preferredPorts.contains(moduleB)) return 1;

        //Сортируем по тому, последний использованный порт, не является ли последним использованным
        //порт другого модуля, если да, отдадим сначала тот, который свободен
        List<String> lastUsedPorts = lastUsedPortsPerModule.entrySet()
            .stream()
            .filter(entry -> !entry.getKey().equals(targetModule))
            .map(Map.Entry::getValue)
            .collect(Collectors.toList());

        if (lastUsedPorts.contains(moduleA) && !lastUsedPorts.contains(moduleB)) return 1;
        if (!lastUsedPorts.contains(moduleA) && lastUsedPorts.contains(moduleB)) return -1;

        return compareString(moduleA, moduleB);
    }

    /**
     * Shorter names come first, so COM2 sorts before COM10, and names of equal length compare as
     * plain strings.
     */
    private int compareString(String moduleA, String moduleB) {
        int length = Integer.compare(moduleA.length(), moduleB.length());
        if (length != 0) {
            return length;
        }
        return moduleA.compareTo(moduleB);

    }

    public String getLastUsedPort(String module) {
        return lastUsedPortsPerModule.get(module);
    }

    void setLastUsedPort(String moduleName, String port) {
        // A null port deletes the entry, since ConcurrentHashMap does not accept null values.
        if (port == null) lastUsedPortsPerModule.remove(moduleName);
        else lastUsedPortsPerModule.put(moduleName, port);
    }

    public void markPortAsUsed(String moduleName, String port) {
        if (port != null) {
            usedPorts.put(port, moduleName);
            if (SystemUtils.IS_OS_LINUX) {
                Path portPath = Paths.get(port);
                if (Files.exists(portPath) && Files.isSymbolicLink(portPath)) {
                    try {
                        // The link target is resolved against the link's directory, so a link
                        // /dev/usbSLIM0 pointing to ttyUSB0 also marks /dev/ttyUSB0. If reading
                        // the link fails, only the link name is recorded.
                        usedPorts.put(portPath.getParent().resolve(Files.readSymbolicLink(portPath)).toAbsolutePath().toString(), moduleName);
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            // A null port releases every port whose holder matches the module, ignoring case. The
            // keys are collected first and removed afterwards.
            List<String> list = usedPorts.entrySet().stream()
                .filter(entry -> StringUtils.equalsAnyIgnoreCase(entry.getValue(), moduleName))
                .map(Map.Entry::getKey)
                .distinct()
                .collect(Collectors.toList());
            for (String s : list) {
                releasePort(moduleName, s);
            }
        }
        // Runs in both branches, so a null port also clears the module's last-used port.
        setLastUsedPort(moduleName, port);
    }

    public void releasePort(String moduleName, String portName) {
        // The two-argument remove deletes the entry only while this module holds the port, leaving
        // another module's hold untouched.
        usedPorts.remove(portName, moduleName);
    }

    public void addPreferredPort(String moduleName, String port) {
        // Duplicates are allowed, and the order of addition sets the rank used in sortForModule.
        preferredPortsPerModule.computeIfAbsent(moduleName, s -> new ArrayList<>()).add(port);
    }

    public void addFixedPort(String module, String port) {
        fixedPortsPerModule.computeIfAbsent(module, s -> new ArrayList<>()).add(port);
    }

    public void addFixedPorts(String module, List<String> ports) {
        // Appends to any existing list, so a later call can turn a single fixed port into several
        // and end its exclusive treatment.
        fixedPortsPerModule.computeIfAbsent(module, s -> new ArrayList<>()).addAll(ports);
    }

}
