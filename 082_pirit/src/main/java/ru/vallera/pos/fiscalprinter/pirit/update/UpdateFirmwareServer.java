/*
 * Serves a folder over HTTP from this machine's eth address so that a device can fetch firmware
 * from it. The constructor picks the host and a port, using DEFAULT_PORT as the starting hint, and
 * attaches a connector. share then roots a resource handler at the given path and starts Jetty,
 * and createUrl builds the link to a file in that folder. stop shuts the server down and is also
 * called when starting fails.
 */
package ru.vallera.pos.fiscalprinter.pirit.update;

import java.nio.file.Path;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.utils.NativeUtils;
import ru.vallera.pos.utils.NetPropertyType;
import ru.vallera.utils.NetworkUtils;

public class UpdateFirmwareServer {

	private static final Logger log = LoggerFactory.getLogger(UpdateFirmwareServer.class);
	
	private static final int DEFAULT_PORT = 8085;

	private final String hostName;
	private final int port;

	private final Server server;

	public UpdateFirmwareServer() {
		this.hostName = (String) NativeUtils.getInstance().getCurrentIPParams("eth")
				.get(NetPropertyType.IP_ADDRESS);
		this.port = NetworkUtils.findFreePort(DEFAULT_PORT);
		
		this.server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(hostName);
        connector.setPort(port);
		// A value of 0 disables the idle timeout, so a slow download is not cut off.
		connector.setIdleTimeout(0);
        server.addConnector(connector);
	}

	public void share(Path firmware) {
		try {
            ResourceHandler resource_handler = new ResourceHandler();
            resource_handler.setResourceBase(firmware.toAbsolutePath().toString());

            HandlerList handlers = new HandlerList();
            // Requests that the resource handler does not serve fall through to DefaultHandler,
            // which answers them with a 404.
            handlers.setHandlers(new Handler[] { resource_handler, new DefaultHandler() });
            server.setHandler(handlers);
            log.debug("{}.start() before call", getClass().getSimpleName());
            server.start();
            log.debug("{}.start() has called", getClass().getSimpleName());
        } catch (Exception e) {
        	log.error("Can't start {}.", getClass().getSimpleName(), e);
			// Stops a partly started server before the failure is turned into a CashException.
			stop();
        	throw new CashException("Не удалось запустить обновление");
        }
	}

	public void stop() {
		try {
	            // Returns early when the server is already stopping or stopped, so a repeated call
	            // or a call after a failed start does nothing.
	            if(server.isStopping() || server.isStopped()) {
	                    return;
	            }
	            log.debug("{}.stop() before call", getClass().getSimpleName());
	            server.stop();
	            log.debug("{}.stop() has called", getClass().getSimpleName());
		} catch (Exception e) {
			log.warn("Can't stop {}", getClass().getSimpleName(), e);
		}
	}

	public String createUrl(Path path) {
		return "http://" + hostName + ":" + port + "/" + path.getFileName().toString();
	}
	
}
