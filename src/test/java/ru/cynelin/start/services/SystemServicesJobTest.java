/*
 * Runs each system service in a child JVM. A test calls run with a job name; run starts this same
 * class's main in the test's temp folder, with stubs/os first in PATH. main dispatches on args[0]
 * to job, which drives the real service classes and prints key=value results. Each test matches
 * that output and, for some jobs, the os-commands.log written into the folder.
 */
package ru.cynelin.start.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.driver.VikiDriverService;
import ru.cynelin.start.services.script.CashScriptServiceImpl;
import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.start.services.script.wifi.WiFiSecurity;
import ru.cynelin.start.services.time.TimeService;
import ru.cynelin.start.services.time.TimeServiceImpl;

/**
 * The services the cash drives through its operating system's programs. Each job runs in its own JVM
 * in a temp folder, with the stand-ins of stubs/os first in PATH (the JVM looks programs up in its own
 * PATH), so no call reaches the real clock, time zone, network or services of this machine.
 */
class SystemServicesJobTest {

	/**
	 * basedir, when set, anchors the stubs folder; otherwise the current directory is used, made
	 * absolute so the child JVM, which runs in the temp folder, still finds it.
	 */
	private static final Path STUBS = Paths.get(System.getProperty("basedir", "."), "stubs").toAbsolutePath();
	/**
	 * A fixed system path outside the temp folder, so the Wi-Fi connect step runs only where this
	 * path can be written.
	 */
	private static final Path WIFI_CFG = Paths.get("/opt", "wificfg");

	public static void main(String[] args) {
		try {
			job(args);
			// Explicit exit codes let run see the result: any Throwable becomes 1, and run fails
			// the test with the printed stack trace in its message.
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void job(String[] args) throws Exception {
		CommandLineService commandLine = new CommandLineService();
		switch (args[0]) {
			case "time": {
				TimeService time = new TimeServiceImpl(commandLine);
				// The zone is set before the date, and the date is given as local time in that
				// zone: UTC now plus 90 minutes, shifted to GMT+05:00. The test expects date -u -s
				// to receive a value 88 to 91 minutes ahead of UTC now.
				time.setTimeZone(ZoneId.of("GMT+05:00"));
				time.setDateTime(LocalDateTime.now(ZoneOffset.UTC).plusMinutes(90).atOffset(ZoneOffset.UTC)
						.atZoneSameInstant(ZoneId.of("GMT+05:00")).toLocalDateTime());
				System.out.println("changed=" + time.isTimeChanged());
				time.updateDateSettings();
				System.out.println("sync=" + time.forceTimeSync());
				// The file is created in the child's working folder, the temp folder, so only the
				// sync after it is expected to report false.
				Files.createFile(Paths.get("fail-timesync"));
				System.out.println("failedSync=" + time.forceTimeSync());
				break;
			}
			case "script": {
				CashScriptServiceImpl script = new CashScriptServiceImpl(commandLine);
				// String concatenation evaluates left to right, so the calls run in this order:
				// check, install, check, start, check started; the test expects
				// false,true,true,true,true.
				System.out.println("utm=" + script.isLocalUTMInstalled(false) + "," + script.installUTM(Paths.get("utm.deb"), false)
						+ "," + script.isLocalUTMInstalled(false) + "," + script.startUTM(false) + "," + script.isUTMStarted(false));
				script.stopUTM(false);
				System.out.println("utmStopped=" + !script.isUTMStarted(false) + " token=" + script.getUtmToken());
				Files.createFile(Paths.get("fail-start"));
				System.out.println("utmFailedStart=" + script.startUTM(false));
				script.enableWiFi();
				System.out.println("wifi=" + script.isWiFiEnabled() + " " + script.checkWiFi() + " "
						+ script.scanWiFi().stream().map(s -> s.getName() + "/" + s.getSecurity() + "/" + s.getLevel()).collect(Collectors.toList()));
				// The second argument is passed only when /opt/wificfg can be written and does not
				// exist yet.
				if (args.length > 1) {
					SSID home = new SSID("Home", WiFiSecurity.WPA);
					home.setPassword("secret-1");
					script.connectWiFi(home);
					SSID info = script.getWiFiInfo();
					System.out.println("connected=" + script.getWiFiStatus() + " " + script.checkWiFi() + " " + info.getName() + " "
							+ info.getSecurity() + " " + info.isConnected() + " " + info.getIpAddress() + " " + Files.readAllLines(WIFI_CFG));
					script.disconnectWiFi();
					System.out.println("disconnected=" + !script.getWiFiStatus() + " " + Files.exists(WIFI_CFG));
				}
				break;
			}
			case "comproxy": {
				ComProxyService comProxy = new ComProxyService(commandLine);
				System.out.println("before=" + comProxy.getState() + " version=" + comProxy.getComProxyVersion());
				comProxy.start();
				System.out.println("started=" + comProxy.getState() + " version=" + comProxy.getComProxyVersion() + " ports=" + comProxy.getPorts()
						+ " valid=" + comProxy.getPorts().isValid());
				comProxy.stop();
				System.out.println("stopped=" + comProxy.getState());
				break;
			}
			case "driver": {
				VikiDriverService driver = new VikiDriverService(commandLine);
				System.out.println("before=" + driver.getState() + " installed=" + driver.isInstalled() + " version=" + driver.getVikiDriverVersion());
				driver.start();
				System.out.println("started=" + driver.getState() + " ready=" + driver.awaitReady(Duration.ofSeconds(5)) + " ports=" + driver.getPorts());
				driver.stop();
				System.out.println("stopped=" + driver.getState());
				driver.disable();
				System.out.println("disabled=" + driver.getState(true) + " exists=" + driver.exists());
				break;
			}
			default:
				throw new IllegalArgumentException(args[0]);
		}
	}

	@Test
	void timeSyncAndSettingDateTimeAndZone(@TempDir Path dir) throws Exception {
		String out = run(dir, "time");
		String log = Files.readString(dir.resolve("os-commands.log"));
		assertTrue(out.contains("changed=true"), out);
		assertTrue(out.contains("sync=true"), out);
		// the stand-in fails the sync as the real one does when the time server gives no answer
		assertTrue(out.contains("failedSync=false"), out);
		// The set time is taken from the logged date command's argument and parsed with the
		// project's YYYYMMDD_HHmmss_dots_dash_colons formatter.
		Matcher date = Pattern.compile("date -u -s (\\S+)").matcher(log);
		assertTrue(date.find(), log);
		LocalDateTime set = LocalDateTime.parse(date.group(1), ru.cynelin.utils.formatters.Pattern.YYYYMMDD_HHmmss_dots_dash_colons.formatter());
		long minutes = Duration.between(LocalDateTime.now(ZoneOffset.UTC), set).toMinutes();
		// 90 minutes were requested; the window of 88 to 91 absorbs the seconds between the child
		// setting the time and this check, plus the truncation done by toMinutes.
		assertTrue(minutes >= 88 && minutes <= 91, log);
		assertTrue(log.contains("hwclock --systohc -u"), log);
		assertTrue(log.contains("ln -sf /usr/local/share/zoneinfo/Etc/GMT+5 /etc/localtime"), log);
		// The log must begin with cash timesync, even though the job sets the zone and date before
		// it calls forceTimeSync.
		assertTrue(log.startsWith("cash timesync\n"), log);
	}

	@Test
	void utmAndWiFiThroughCashScript(@TempDir Path dir) throws Exception {
		// Connect runs only if /opt is writable and wificfg is absent, so an existing file is
		// never overwritten by this test.
		boolean wifiFile = Files.isWritable(WIFI_CFG.getParent()) && !Files.exists(WIFI_CFG);
		String out = run(dir, wifiFile ? new String[] {"script", "connect"} : new String[] {"script"});
		assertTrue(out.contains("utm=false,true,true,true,true"), out);
		assertTrue(out.contains("utmStopped=true token=rutoken"), out);
		assertTrue(out.contains("utmFailedStart=false"), out);
		assertTrue(out.contains("wifi=true ON [Home/WPA/"), out);
		assertTrue(out.contains(", Office/WEP/"), out);
		// The expected install argument is the real path of utm.deb in the temp folder, so
		// toRealPath is used to build the expected text.
		assertTrue(Files.readString(dir.resolve("os-commands.log")).contains("cash egais install " + dir.toRealPath().resolve("utm.deb")));
		// Everything above is checked in both variants; the remaining assertions are skipped, not
		// failed, when the file cannot be written.
		assumeTrue(wifiFile, "Wi-Fi connect writes /opt/wificfg, which is not writable here");
		assertTrue(out.contains("connected=true CONNECTED Home WPA true 127.0.0.1 [SSID=\"Home\", SEC=2, PSK=\"secret-1\"]"), out);
		assertTrue(out.contains("disconnected=true false"), out);
	}

	@Test
	void comProxyStatusStartStopAndPorts(@TempDir Path dir) throws Exception {
		Path service = Files.createDirectories(dir.resolve("bin/armhf/comproxy"));
		Files.copy(STUBS.resolve("comproxy/comproxy"), service.resolve("comproxy"));
		service.resolve("comproxy").toFile().setExecutable(true);
		// pos_port and physical_port become the reported ports; the expected output also lists
		// /dev/ttyS90 as a used virtual port, which this ini does not name.
		Files.writeString(service.resolve("ComProxy.ini"), "pos_port=/dev/ttyS91\nphysical_port=/dev/ttyS3\n");
		String out = run(dir, "comproxy");
		assertTrue(out.contains("before=STOPPED version=null"), out);
		assertTrue(out.contains("started=RUNNING version=2.4.1 ports=ServicePorts{cash_virtual_port_out='/dev/ttyS91', physical_port='/dev/ttyS3', usedPorts {virtual_port=/dev/ttyS90}} valid=true"), out);
		assertTrue(out.contains("stopped=STOPPED"), out);
	}

	@Test
	void printerDriverServiceStatusStartStop(@TempDir Path dir) throws Exception {
		Path service = Files.createDirectories(dir.resolve("bin/armhf/VikiService"));
		Files.copy(STUBS.resolve("vikidriver/viki_driver"), service.resolve("viki_driver"));
		service.resolve("viki_driver").toFile().setExecutable(true);
		int port;
		// The socket is held only long enough to learn a free port number, and it is closed before
		// the ini names that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Files.writeString(service.resolve("mini-10-0123456789.ini"), "[Interface]\ncom=ttyS3\n[TcpProxy]\nPort=" + port + "\n");
		Files.writeString(service.resolve("config.ini"), "[config]\nsoftware_version=1.2.3\n");
		// The child reads this file through -Ddevice.info.path, a path relative to its working
		// folder.
		Files.writeString(dir.resolve("device_info.properties"), "model=MINI-10\n");
		String out = run(dir, "driver");
		assertTrue(out.contains("before=STOPPED installed=true version=1.2.3"), out);
		assertTrue(out.contains("started=RUNNING ready=true ports=ServicePorts{cash_virtual_port_out='TCP:127.0.0.1:" + port + "', physical_port='/dev/ttyS3'"), out);
		assertTrue(out.contains("stopped=STOPPED"), out);
		assertTrue(out.contains("disabled=NOT_INSTALLED exists=true"), out);
	}

	/**
	 * The classpath is rebuilt from the loader's URLs when the loader is a URLClassLoader, and
	 * taken from java.class.path otherwise; the child uses the same java binary as this JVM. Error
	 * output is merged into standard output, so the returned text holds both the job's prints and
	 * any stack trace.
	 */
	private static String run(Path dir, String... args) throws Exception {
		ClassLoader loader = SystemServicesJobTest.class.getClassLoader();
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: System.getProperty("java.class.path");
		String[] command = new String[5 + args.length];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "-Ddevice.info.path=device_info.properties";
		command[2] = "-cp";
		command[3] = cp;
		command[4] = SystemServicesJobTest.class.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		// Only PATH is changed; the rest of the environment is inherited, so the stubs shadow
		// system programs with the same names while other programs still resolve.
		builder.environment().put("PATH", STUBS.resolve("os") + File.pathSeparator + System.getenv("PATH"));
		Process p = builder.start();
		// a job that hangs is ended, so its output shows where
		ScheduledFuture<?> guard = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; })
				.schedule(p::destroyForcibly, 2, TimeUnit.MINUTES);
		// readAllBytes returns when the child's output closes, normally at exit; the guard is
		// cancelled only after that.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		guard.cancel(false);
		// waitFor is called after the output has been fully read, so a full output pipe cannot
		// block the child.
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
