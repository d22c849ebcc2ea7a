/*
 * Manages the meshagent system service through systemctl and rewrites the server and mesh lines of
 * its settings file. getState caches the last answer of queryState. isInstalled, start and stop
 * refresh that cache, so callers see a current state after each. requestSettings touches only the
 * file and neither restarts nor queries the service.
 */
package ru.cynelin.start.services.vnc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.comproxy.ServiceState;

/**
 * The remote desktop agent of the cash (MeshCentral agent, system service "meshagent"): its state, start and stop
 * through systemctl, and the server and mesh it connects to (MeshServer and MeshID lines of its meshagent.msh).
 */
public class VNCService {

	private static final Logger log = LoggerFactory.getLogger(VNCService.class);

	private static final String SERVICE = "meshagent";
	private static final Path SETTINGS = Paths.get("/usr/local/mesh_services/meshagent/meshagent.msh");
	private static final long TIMEOUT = 30000L;

	private final CommandLine commandLine;
	private ServiceState state;

	public VNCService(CommandLine commandLine) {
		this.commandLine = commandLine;
	}

	public String getName() {
		return "MeshAgent";
	}

	public boolean isInstalled() {
		return getState(true) != ServiceState.NOT_INSTALLED;
	}

	/**
	 * The last known state; reset asks systemd again.
	 */
	public synchronized ServiceState getState(boolean reset) {
		// With reset true systemctl always runs; with false the cached value is reused once one
		// exists.
		if (reset || state == null) {
			state = queryState();
		}
		return state;
	}

	private ServiceState queryState() {
		try {
			List<String> lines = commandLine.execCommand("systemctl show -p LoadState -p ActiveState " + SERVICE, TIMEOUT);
			// systemd reports LoadState=not-found for an unknown unit, so this is checked before
			// ActiveState.
			if (lines.contains("LoadState=not-found")) {
				return ServiceState.NOT_INSTALLED;
			}
			// A missing ActiveState line gives an empty value and falls to STOPPED, as do inactive
			// and failed.
			String active = lines.stream().filter(l -> l.startsWith("ActiveState=")).findFirst().orElse("");
			switch (StringUtils.substringAfter(active, "=")) {
				case "active":
					return ServiceState.RUNNING;
				case "activating":
				case "reloading":
					return ServiceState.START_PENDING;
				case "deactivating":
					return ServiceState.STOP_PENDING;
				default:
					return ServiceState.STOPPED;
			}
		} catch (CommandLineException e) {
			log.warn("Can't get state of {}: {}", SERVICE, e.getMessage());
			// A failed systemctl call is reported as NOT_INSTALLED.
			return ServiceState.NOT_INSTALLED;
		}
	}

	public void start() {
		runSystemctl("start");
	}

	public void stop() {
		runSystemctl("stop");
	}

	private void runSystemctl(String action) {
		try {
			commandLine.execCommand("systemctl " + action + " " + SERVICE, TIMEOUT);
		} catch (CommandLineException e) {
			log.warn("Can't {} {}: {}", action, SERVICE, e.getMessage());
		}
		// Refreshes the cache even after a failed command, so it holds whatever systemd reports
		// afterwards.
		getState(true);
	}

	/**
	 * Points the agent at the server host:port and the mesh; the other lines of its settings stay as they are.
	 */
	public void requestSettings(String host, int port, String meshId) throws Exception {
		// A missing file starts as an empty list; Files.write then creates it, but its folder must
		// already exist.
		List<String> lines = Files.exists(SETTINGS) ? Files.readAllLines(SETTINGS, StandardCharsets.UTF_8) : new ArrayList<>();
		// Dropping every old MeshServer and MeshID line before appending leaves exactly one of
		// each.
		lines = lines.stream().filter(l -> !l.startsWith("MeshServer=") && !l.startsWith("MeshID=")).collect(Collectors.toList());
		lines.add("MeshServer=wss://" + host + ":" + port + "/agent.ashx");
		lines.add("MeshID=" + meshId);
		Files.write(SETTINGS, lines, StandardCharsets.UTF_8);
		log.info("{} settings: server {}:{}, mesh {}", getName(), host, port, meshId);
	}
}
