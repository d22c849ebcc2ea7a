/*
 * Runs a command-driven TLS client connection to one host: executeCommand dispatches on each
 * FieldCollection's operation type, hands CONNECT and OPEN_SSL_SOCKET to subclasses and handles
 * DISCONNECT, SEND_DATA and READ_DATA itself. Subclasses build an SSLKeyStore and call
 * makeSSLConnection, which stores the socket that later send, read and close calls use, so
 * OPEN_SSL_SOCKET has to succeed before data can be exchanged. Outcomes are reported through the
 * command's execution status rather than thrown: 0 on success, 1 when a read returns nothing, 2 on
 * any exception.
 */
package ru.vallera.pos.bank.smartsale.connectors.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.smartsale.connectors.HostParams;
import ru.vallera.pos.bank.smartsale.connectors.TCPConnector;
import ru.vallera.pos.bank.smartsale.data.BankConstants;
import ru.vallera.pos.bank.smartsale.data.FieldCollection;
import ru.vallera.pos.utils.PortAdapterException;
import ru.cynelin.utils.time.Timer;

public abstract class AbstractSSLConnector implements TCPConnector {

	private static final Logger log = LoggerFactory.getLogger(AbstractSSLConnector.class);

	private static final String SSL_PROTOCOL = "TLS";

	/**
	 * Assigned only by makeSSLConnection; while it is null, SEND_DATA fails with status 2 and
	 * READ_DATA gets status 1 because readAll swallows the error and returns no bytes.
	 */
	private SSLSocket socket;

	private final HostParams hostParams;

	AbstractSSLConnector(HostParams hostParams) {
		this.hostParams = hostParams;
	}

	/**
	 * Настраиваем SSL-подключение на основе переданного keyStore
	 */
	void makeSSLConnection(SSLKeyStore ks) throws Exception {
		// The one key store serves as both the trust source and the key source, so the CA
		// certificate copied into it is what the server is checked against and its key entry is
		// what the client presents.
		SSLContext context = SSLContext.getInstance(SSL_PROTOCOL);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks.getKeyStore());

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks.getKeyStore(), ks.getPassCode());

		KeyManager[] kms = kmf.getKeyManagers();
		X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);
		// A null SecureRandom lets the context use its default randomness source.
		context.init(kms, new TrustManager[] { tm }, null);
		SSLSocketFactory factory = context.getSocketFactory();
		socket = (SSLSocket) factory.createSocket(hostParams.getHost(), hostParams.getPort());

		//tune connection parameters
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(false);
		socket.addHandshakeCompletedListener(handshakeCompletedEvent -> {
			log.debug("handshakeCompletedEvent: {}", handshakeCompletedEvent.getCipherSuite());
		});
		// A 10-second read timeout applies during the handshake and to reads outside readAll.
		socket.setSoTimeout(10_000);
		// Handshaking here makes certificate or key errors surface inside OPEN_SSL_SOCKET instead
		// of on the first SEND_DATA.
		socket.startHandshake();
	}

	/**
	 * Прочитать все байты из сокета
	 */
	private byte[] readAll() {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			InputStream in = socket.getInputStream();
			// Short 500 ms polls let the loop check the overall timer between silent reads.
			socket.setSoTimeout(500);
			Timer t = Timer.of(BankConstants.SSL_TIMER_TIMEOUT);
			while (t.isNotExpired()) {
				try {
					int read;
					if ((read = in.read()) >= 0) {
						baos.write(read);
					} else {
						// A negative value means the peer closed the stream, so whatever arrived
						// so far is the message.
						break;
					}
				} catch (SocketTimeoutException e) {
					// Silence before any byte keeps waiting until the timer expires; silence after
					// data ends the message, so a server sending 120 bytes and then pausing yields
					// exactly those 120 bytes after one 500 ms timeout.
					if (baos.size() <= 0) {
						continue;
					}
					break;
				} catch (Exception e) {
					// Restores the longer timeout before rethrowing so later operations do not
					// keep the 500 ms setting.
					socket.setSoTimeout(10_000);
					throw e;
				}
			}
			socket.setSoTimeout(10_000);
		} catch (Exception e) {
			// Errors are logged and swallowed; the caller receives the bytes read so far, possibly
			// none.
			log.error("readAll error", e);
		}

		return baos.toByteArray();
	}

	private void close() throws IOException {
		if (socket != null && !socket.isClosed()) {
			socket.close();
		}
	}

	@Override
	public FieldCollection executeCommand(FieldCollection command) throws IOException, PortAdapterException {
		try {
			log.debug("execute {}", command.getOperationType());
			switch (command.getOperationType()) {
			case CONNECT:
				// CONNECT returns the subclass's reply object, not the command that was passed in.
				command = prepareConnection(command);
				break;
			case DISCONNECT:
				close();
				break;
			case OPEN_SSL_SOCKET:
				openSSLSocket(command);
				break;
			case SEND_DATA:
				// Sends the text parameters encoded as cp1251 in a single write with no framing
				// added.
				socket.getOutputStream().write(command.getTcpParams().getBytes("cp1251"));
				break;
			case READ_DATA:
				byte[] bytes = readAll();
				if (bytes.length > 0) {
					command.setTcpParamsbytes(bytes);
				} else {
					// An empty read returns early with status 1 and skips onSuccess.
					command.setCommandExecutionStatus(1L);
					log.debug("No data read");
					return command;
				}
			// After a successful read, control falls through into default and then on to
			// onSuccess.
			default:
				break;

			}
			onSuccess(command);
			log.error("Executed {} successfully", command.getOperationType());
		} catch (Exception e) {
			// Every exception is caught here, so callers see failures only through status 2.
			command.setCommandExecutionStatus(2L);
			log.error("Error on execute {}", command.getOperationType(), e);
		}
		return command;
	}

	/**
	 * Fills in 0 only when no status is set, so a status already placed by prepareConnection is
	 * kept.
	 */
	protected void onSuccess(FieldCollection command) {
		if (command.getCommandExecutionStatus() == null) {
			command.setCommandExecutionStatus(0L);
		}
	}

	protected abstract FieldCollection prepareConnection(FieldCollection command) throws Exception;

	protected abstract void openSSLSocket(FieldCollection command) throws Exception;

	@Override
	public void forceClose() {
		try {
			close();
		} catch (Exception e) {
			log.error("forceClose error", e);
		}
	}

}
