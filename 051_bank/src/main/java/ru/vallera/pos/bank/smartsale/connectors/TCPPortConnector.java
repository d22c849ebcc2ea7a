/*
 * Carries the PinPadConnector protocol over TCP only. open with a socket address builds a
 * TCPPortAdapter from the address's host and port and opens it. The serial-port overload always
 * refuses with a configuration error, and checkPort does nothing before a send.
 */
package ru.vallera.pos.bank.smartsale.connectors;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.exception.BankConfigException;
import ru.vallera.pos.bank.exception.BankExecutionException;
import ru.vallera.pos.utils.TCPPortAdapter;

public class TCPPortConnector extends PinPadConnector
{
  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Override
  protected Logger getLogger()
  {
    return logger;
  }

  @Override
  public void open(String portName, int speed)
  {
    throw new BankConfigException("COM-порт соединение с пинпадом не поддерживается");
  }

  @Override
  public void open(InetSocketAddress socket) throws Exception
  {
    port = new TCPPortAdapter();
    ((TCPPortAdapter) port).setTcpAddress(socket.getHostString());
    ((TCPPortAdapter) port).setTcpPort(socket.getPort());
    // The connection opens at once, so connection failures propagate from this call.
    port.openPort();
  }

  @Override
  protected void checkPort() throws BankExecutionException
  {
  }

  /**
   * Both accessors cast port, so they need a prior open(InetSocketAddress).
   */
  public String getSocketHost()
  {
    return ((TCPPortAdapter) port).getSocketHost();
  }

  public int getSocketPort()
  {
    return ((TCPPortAdapter) port).getSocketPort();
  }
}
