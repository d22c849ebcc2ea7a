/*
 * Callback run by NetworkSender.send after each new connection; its IOException propagates out of
 * send.
 */
package ru.vallera.pos.prismabridge;

import java.io.IOException;

public interface PrismaOnlineListener {
	void connectedOnline() throws IOException;
}
