/*
 * Spring service that links the bridge to a remote event server using PrismaSettings. On startup,
 * and only when the feature is enabled, it copies address, port, encoding and protocol from
 * settings, then subscribes, builds the message DAO and calls eventCashSwitchOn. Packets are
 * stamped with the current date, turned to text and handed to a sender that is created on first
 * use, so the settings must be loaded before that first call. A ten-second TimeWorker can run a
 * bare reconnect attempt.
 */
package ru.vallera.pos.prismabridge;

import java.net.UnknownHostException;
import java.time.Duration;

import javax.annotation.PostConstruct;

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
import ru.cynelin.utils.time.Now;

@Service
public class VikiPrismaBridgeImpl extends PrismaBridgeImpl {
    private final DBService dbService;

    /**
     * Only the exact string tcp selects TCP; any other value, including null or upper case, falls
     * back to UDP.
     */
    private String protocol = "udp"; //udp or tcp

    private String encoding = "cp866";
    private String serverAddress = "127.0.0.1";
    private int serverPort = 21845;
    private PrismaSettings settings = SettingsManager.getSettings(PrismaSettings.class);
    private TimeWorker resendOfflineMessages = new TimeWorker(Duration.ofSeconds(10), VikiPrismaBridgeImpl.class, this::onResetOffline);

    /**
     * Runs a reconnect probe, then removes this same worker from the base TimeManager.
     */
    private void onResetOffline() {
        onExceptionOnSend();
        TimeManager.getBaseManager().removeTimeWorker(resendOfflineMessages);
    }

    public VikiPrismaBridgeImpl(CheckService checkService, TechProcessEvents techProcessEvents, VikiUserService userService, DBService dbService) {
        super(checkService, techProcessEvents, userService);
        this.dbService = dbService;
    }

    @Override
    public NetworkSender getNetworkSender() {
        // Created once and reused, with this bridge passed as the connection listener. If the host
        // cannot be resolved, the field stays null, null is returned, and the next call tries
        // again.
        if (networkSender == null) {
            try {
                if ("tcp".equals(protocol)) {
                    networkSender = new TCPNetworkSender(getServerAddress(), getServerPort(), this);
                    LOG.info("Used TCP protocol");
                } else {
                    networkSender = new UDPNetworkSender(getServerAddress(), getServerPort(), this);
                    LOG.info("Used UDP protocol");
                }
                // A null or empty encoding from settings is ignored by setEncoding, which leaves
                // cp866 in place.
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

    @PostConstruct
    public void start() {
        // With the feature disabled, nothing is subscribed, no DAO is built and the field defaults
        // stay in use.
        if (!settings.isUsePrisma()) return;
        loadProperties();
        subscribe();
        initMessageDAO();
        eventCashSwitchOn();
    }

    @Override
    public void sendPrismaPacket(PrismaBasePacket basePacket) {
        // A null packet is skipped. Otherwise the date is set before toString, so the text carries
        // the send time.
        if (basePacket != null) {
            basePacket.setDate(Now.date());
            String packetText = basePacket.toString();
            NetworkSender networkSender = getNetworkSender();
            if (networkSender == null) {
                LOG.warn("Error sending message {} failed to create NetworkSender", packetText );
                return;
            }
            try {
                networkSender.send(packetText);
            } catch (Exception e) {
            }
        }
    }

    private void onExceptionOnSend() {
        try {
            LOG.info("Try get PRISMA online connect.... ");
            // Sending null runs only the connect step of NetworkSender.send and notifies the
            // listener. A null sender and a failed connect both end in the Failed log line.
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
        // Built once; on failure the error is logged and messagesDAO stays null.
        if (messagesDAO == null) {
            try {
                messagesDAO = TransactionHandler.buildTransactionHandler(new PrismaMessagesDAOImpl(dbService), PrismaMessagesDAO.class);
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
