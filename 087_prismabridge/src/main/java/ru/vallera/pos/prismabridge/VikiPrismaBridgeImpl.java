/*
 * Sends Prisma packets as text over a TCP or UDP sender that is built on first use and kept in the
 * inherited networkSender field. start reads the Prisma settings before anything creates the
 * sender, then subscribes, builds the message DAO and signals cash switch-on; stop closes the
 * sender.
 */
package ru.vallera.pos.prismabridge;

import java.net.UnknownHostException;
import java.time.Duration;

import org.springframework.stereotype.Service;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.datasource.jdbc.TransactionHandler;
import ru.vallera.pos.prismabridge.packets.PrismaBasePacket;
import ru.vallera.pos.settings.PrismaSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

@Service
public class VikiPrismaBridgeImpl extends PrismaBridgeImpl {
	private final DBService dbService;

	/**
	 * Defaults used until start copies the settings over them.
	 */
	private String protocol = "udp";
	private String encoding = "cp866";
	private String serverAddress = "127.0.0.1";
	private int serverPort = 21845;

	private final PrismaSettings settings = SettingsManager.getSettings(PrismaSettings.class);
	/**
	 * Built with a 10-second period and onResetOffline as its task.
	 */
	private final TimeWorker resendOfflineMessages = new TimeWorker(Duration.ofSeconds(10), VikiPrismaBridgeImpl.class,
			this::onResetOffline);

	private void onResetOffline() {
		onExceptionOnSend();
		// Unregisters its own worker after one reconnect attempt.
		TimeManager.getBaseManager().removeTimeWorker(resendOfflineMessages);
	}

	public VikiPrismaBridgeImpl(CheckService checkService,
			TechProcessEvents techProcessEvents,
			VikiUserService userService,
			DBService dbService) {
		super(checkService, techProcessEvents, userService);
		this.dbService = dbService;
	}

	@Override
	public NetworkSender getNetworkSender() {
		// If the host cannot be resolved the field stays null, so the next call tries again.
		if (networkSender == null) {
			try {
				// Any protocol other than exactly "tcp", null included, falls back to UDP.
				if ("tcp".equals(protocol)) {
					networkSender = new TCPNetworkSender(getServerAddress(), getServerPort(), this);
					LOG.info("Used TCP protocol");
				} else {
					networkSender = new UDPNetworkSender(getServerAddress(), getServerPort(), this);
					LOG.info("Used UDP protocol");
				}
				networkSender.setEncoding(encoding);

			} catch (UnknownHostException e) {
				LOG.warn("Error creating NetworkSender on {}:{}", getServerAddress(), getServerPort(), e);
			}
		}
		return networkSender;
	}

	private void loadProperties() {
		serverAddress = settings.getServerAddress();
		serverPort = settings.getServerPort();
		encoding = settings.getEncoding();
		protocol = settings.getProtocol();
	}

	public void start() {
		if (!settings.isUsePrisma()) {
			return;
		}
		// Must come before anything that creates the sender, or the sender would be built from the
		// defaults.
		loadProperties();
		subscribe();
		initMessageDAO();
		eventCashSwitchOn();
	}

	@Override
	public void sendPrismaPacket(PrismaBasePacket packet) {
		if (packet != null) {
			// The date is set before toString so the sent text carries the send time.
			packet.setDate(DateConverters.toDate(Now.zonedDateTime()));
			String rawText = packet.toString();
			NetworkSender networkSender = getNetworkSender();
			if (networkSender == null) {
				LOG.warn("Error sending message {} failed to create NetworkSender", rawText);
				return;
			}
			try {
				// Send failures are swallowed, and the packet is not retried here.
				networkSender.send(rawText);
			} catch (Exception ignored) {
			}
		}
	}

	private void onExceptionOnSend() {
		try {
			LOG.info("Try get PRISMA online connect.... ");
			// A null message probes the connection; a null sender throws here and is logged as a
			// failed attempt.
			getNetworkSender().send(null);
		} catch (Exception e) {
			LOG.info("Try get PRISMA online connect.... Failed");
		}
	}

	@Override
	public void stop() {
		if (networkSender != null) {
			networkSender.close();
		}
	}

	private void initMessageDAO() {
		if (messagesDAO == null) {
			try {
				// On failure the error is logged and messagesDAO stays null, so a later call tries
				// again.
				messagesDAO = (PrismaMessagesDAO) TransactionHandler.buildTransactionHandler(new PrismaMessagesDAOImpl(dbService),
						PrismaMessagesDAO.class);
			} catch (Exception e) {
				LOG.error("", e);
			}
		}
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}
}
