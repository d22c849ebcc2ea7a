/*
 * Frames FieldCollection messages for a pin pad over the port adapter that a subclass opens and
 * assigns to port. sendPacket wraps the serialized fields as STX, little-endian length, data and a
 * two-byte CRC, writes the frame, then polls until an ACK byte comes back. readPacket runs a
 * byte-level state machine that skips noise until STX or SOH, then reads length, body and CRC. It
 * acknowledges each intermediate part of a multi-part SOH sequence and joins their bodies before
 * parsing them. Both directions share calcCRC, so the checksum byte order must match on send and
 * receive, and a port must be opened before either call.
 */
package ru.vallera.pos.bank.smartsale.connectors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import org.slf4j.Logger;

import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankExecutionException;
import ru.vallera.pos.bank.smartsale.data.FieldCollection;
import ru.vallera.pos.utils.AbstractPortAdapter;
import ru.vallera.pos.utils.SerialPortAdapter;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public abstract class PinPadConnector implements AutoCloseable
{

  private static final byte SOH = 1;
  private static final byte STX = 2;
  private static final byte EOT = 4;
  private static final byte ACK = 6;

  /**
   * Caps a single port.read while collecting a body, so one read never allocates more than 1024
   * bytes even when the input buffer holds more.
   */
  private static final int MAX_DATA_BUFFER_SIZE = 1024;

  /**
   * Limits how long readPacket waits for a frame to start while no bytes arrive; it is restarted
   * after each intermediate SOH part and after each discarded operation-21 message.
   */
  private final Duration TO1 = Duration.ofMinutes(5);
  /**
   * Default wait for an ACK after sending, and the limit on silence within a frame body while it
   * is being read.
   */
  private final Duration TO2 = Duration.ofSeconds(5);

  private final String error_timeout_send_data = "Ошибка отправки данных";
  private final String error_timeout_read_data = "Превышено время ожидания данных";
  /**
   * Set by the subclass open methods; every send, read and accessor goes through it, so calling
   * them before open dereferences a null port.
   */
  AbstractPortAdapter port;

  protected abstract Logger getLogger();

  public abstract void open(String portName, int speed) throws Exception;

  public abstract void open(InetSocketAddress socket) throws Exception;

  @Override
  public void close()
  {
    port.close();
  }


  protected abstract void checkPort() throws BankExecutionException;

  public void sendPacket(FieldCollection fc) throws BankExecutionException
  {
    sendPacket(fc, TO2);
  }

  /**
   * Waits for the ACK for as long as the caller chooses. Every failure, including a missing ACK,
   * reaches the caller as BankExecutionException with the send-error message.
   */
  void sendPacket(FieldCollection fc, Duration to2) throws BankExecutionException
  {
    try
    {
      checkPort();

      ByteArrayOutputStream packet = new ByteArrayOutputStream();
      byte[] data = fc.toArray();
      int len = data.length;
      packet.write(STX);
      // Length counts the data only, little-endian, and only its low 16 bits are sent; e.g. 3 data
      // bytes give 02 03 00 followed by the data.
      packet.write((byte) len);
      packet.write((byte) (len >> 8));
      packet.write(data);
      // The CRC covers everything written so far (STX, both length bytes and the data); for 3 data
      // bytes it runs over 6 bytes, and the finished frame is 8 bytes.
      short crc = calcCRC(packet.toByteArray(), packet.size());
      // calcCRC returns the checksum byte-swapped, so this first byte is the register's high byte;
      // readPacket reads the pair in the same order and compares it with the same swapped value.
      packet.write((byte) crc); //CRC1
      packet.write((byte) (crc >> 8)); //CRC2
      packet.flush();
      try
      {
        port.write(packet.toByteArray());
      }
      catch (IOException e)
      {
        // A failed write is retried once on a reopened port; a second IOException goes to the
        // outer catch.
        port.close();
        port.openPort();
        port.write(packet.toByteArray());
      }
      getLogger().debug("--> " + fc);
      getLogger().debug("--> " + BytesUtils.toString(packet.toByteArray()));

      // The timer is checked only when no byte is waiting and is never restarted, so a stream of
      // non-ACK bytes is skipped without ending the wait.
      Timer startTime = Timer.of(to2);
      while (!Thread.currentThread().isInterrupted())
      {
        if (port.getInputStreamBufferSize() > 0)
        {
          // The cast to byte sign-extends, which does no harm because ACK is positive; every other
          // byte is logged and dropped.
          int c = (byte) port.read();
          getLogger().debug("<-- [{}]", String.format("%02X", c));
          if (c == ACK)
          {
            getLogger().debug("c == ACK then break");
            break;
          }
        }
        else if (startTime.isExpired())
          throw new BankException("Превышено время ожидания подтверждения");
        // If the thread is interrupted the loop ends and the method returns normally without
        // having seen an ACK.
        ThreadUtils.sleep(10);
      }
    }
    catch (Exception e)
    {
      getLogger().error("", e);
      throw new BankExecutionException(error_timeout_send_data, e);
    }
  }

  public FieldCollection readPacket() throws BankExecutionException
  {
    return readPacket(TO2);
  }

  /**
   * packet holds the current raw frame for the CRC check, bodyPacket collects the bodies of
   * consecutive SOH parts, and garbage only records skipped noise for the log. Returns null once
   * the thread is interrupted, which Thread.interrupted also clears.
   */
  private FieldCollection readPacket(Duration to2) throws BankExecutionException
  {
    ByteArrayOutputStream bodyPacket = new ByteArrayOutputStream();
    ByteArrayOutputStream packet = new ByteArrayOutputStream();
    ByteArrayOutputStream garbage = new ByteArrayOutputStream();
    // The wait for a frame to start uses TO1, not to2; to2 only limits gaps inside a body.
    Timer startTime = Timer.of(TO1);

    short len = 0;
    int stateRead = 0;
    byte packetType = 0;
    int numHeader = 0;
    short crc = 0;

    try
    {
      while (!Thread.interrupted())
      {
        if (port.getInputStreamBufferSize() > 0)
        {
          byte c = (byte) port.read();
          getLogger().debug("<-- [{}]", String.format("%02X", c));
          // Every byte, the two CRC bytes included, goes into packet before the switch, which is
          // why state 4 leaves the last two bytes out of the CRC input.
          packet.write(c);

          getLogger().debug("stateRead is {}", stateRead);
          getLogger().debug("packet.toByteArray() is {}", BytesUtils.toString(packet.toByteArray()));
          getLogger().debug("numHeader is {}", numHeader);
          getLogger().debug("packetType is {}", packetType);

          switch (stateRead)
          {
            case 0:
              // Any byte other than STX or SOH is dropped and packet is reset, so a frame always
              // starts at its marker.
              if (c != STX && c != SOH)
              {
                garbage.write(c);
                packet.reset();
                getLogger().debug("clear packet. Now packet.toByteArray() is {}", BytesUtils.toString(packet.toByteArray()));
              }
              else
              {
                getLogger().debug("read [{}] and then will collect the bytes to the packet, garbage bytes is {}", String.format("%02X", c), BytesUtils.toString(garbage.toByteArray()));
                packetType = c;
                stateRead = 1;
              }
              getLogger().debug("set stateRead to {}", stateRead);
              break;
            case 1:
              len = (short) (c & 0x00FF);
              stateRead = 2;
              getLogger().debug("len is {}", len);
              getLogger().debug("set stateRead to {}", stateRead);
              break;
            case 2:
              // Completes the little-endian length, e.g. bytes 10 01 give 0x0110 = 272.
              len |= (short) (c << 8 & 0xFF00);
              if (packetType == SOH)
              {
                getLogger().debug("packetType = SOH. try to read header");
                // An SOH frame carries a length-prefixed header after the frame length. The header
                // goes into packet for the CRC and supplies the part number. Its size is
                // subtracted because the frame length counts header plus body.
                byte[] header = readHeaderSOHPacket().toByteArray();
                numHeader = getNumSOHPacket(header);
                packet.write(header);
                getLogger().debug("add header {} to packet", BytesUtils.toString(header));
                getLogger().debug("packet.toByteArray() is {}", BytesUtils.toString(packet.toByteArray()));
                len = (short) (len - header.length);
              }
              getLogger().debug("len = {}", len);
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();
              Timer timer = Timer.of(to2);
              // Reads the body in chunks no larger than the remaining length, the available bytes
              // or MAX_DATA_BUFFER_SIZE. The to2 timer restarts after each chunk, so it limits
              // silence rather than total transfer time.
              while (buffer.size() < len)
              {
                int inputStreamSize = port.getInputStreamBufferSize();
                if (inputStreamSize == 0)
                {
                  ThreadUtils.sleep(100);
                  if (timer.isExpired())
                  {
                    throw new BankException(ResBundleBank.getString("ERROR_TIMEOUT_READ_DATA"));
                  }
                }
                else
                {
                  byte bytes[] = new byte[Math.min(Math.min(inputStreamSize, len - buffer.size()), MAX_DATA_BUFFER_SIZE)];
                  int read = port.read(bytes);
                  getLogger().debug("<-- {}",BytesUtils.toString(bytes));
                  if (read == -1)
                  {
                    ThreadUtils.sleep(100);
                    if (timer.isExpired())
                    {
                      throw new BankException(ResBundleBank.getString("ERROR_TIMEOUT_READ_DATA"));
                    }
                    continue;
                  }
                  buffer.write(bytes);
                  timer.restart();
                }
              }
              packet.write(buffer.toByteArray());
              // Only body bytes reach bodyPacket, so framing and headers never get into
              // FieldCollection, and the bodies of successive SOH parts are joined in order.
              bodyPacket.write(buffer.toByteArray());
              getLogger().debug("packet.toByteArray() is {}", BytesUtils.toString(packet.toByteArray()));

              stateRead = 3;
              getLogger().debug("set stateRead to {}", stateRead);
              break;
            case 3:
              crc = (short) (c & 0x00FF);
              getLogger().debug("crc is {}", String.format("%02X", crc));
              stateRead = 4;
              getLogger().debug("set stateRead to {}", stateRead);
              break;
            case 4:

              crc |= (short) (c << 8 & 0xFF00);
              // Recomputes the CRC over the frame without its two trailing bytes; a mismatch
              // rejects the frame through the outer catch.
              short calcCRC = calcCRC(packet.toByteArray(), packet.size() - 2);
              getLogger().debug("readCRC is {}. Calc CRC is {}. Data for CRC {}",
                String.format("%04X", crc),
                String.format("%04X", calcCRC),
                BytesUtils.toString(Arrays.copyOfRange(packet.toByteArray(), 0, packet.size() - 2)));

              if (calcCRC != crc)
              {
                throw new Exception("Error CRC: readCRC=" + String.format("%04X", crc)
                  + " calcCRC=" + String.format("%04X", calcCRC));
              }

              // A nonzero part number means more SOH parts follow: the part is ACKed, bodyPacket
              // is kept and parsing restarts. Part 0, or an STX frame, ends the message.
              if (packetType == SOH && numHeader > 0)
              {
                port.write(ACK);
                getLogger().debug("--> [{}]", String.format("%02X", ACK));
                garbage.reset();
                packet.reset();
                startTime.restart();
                stateRead = 0;
                getLogger().debug("set stateRead to {} caused packetType == SOH && numHeader > 0", stateRead);
                getLogger().debug("Read {} SOH packet and waiting for the next.", numHeader);
              }
              else
              {
                bodyPacket.flush();

                FieldCollection result = new FieldCollection(bodyPacket.toByteArray(), 0, bodyPacket.size());
                getLogger().debug("<-- " + BytesUtils.toString(bodyPacket.toByteArray()));
                getLogger().debug("<-- " + result);

                if (result.getOperationCode() == null)
                  throw new BankExecutionException("Не получено значение поля [25] operationCode");

                // A message with operation code 21 is discarded without an ACK, and reading
                // resumes with a fresh TO1 wait.
                if (result.getOperationCode() == 21)
                {
                  startTime.restart();
                  stateRead = 0;
                  getLogger().debug("set stateRead to {} caused result.getOperationCode() == 21", stateRead);
                  bodyPacket.reset();
                  packet.reset();
                  getLogger().debug("Return packet with OperationCode == 21");
                }
                else
                {
                  port.write(ACK);
                  getLogger().debug("--> [{}]", String.format("%02X", ACK));
                  // EOT follows the ACK only when the result is not a connector operation.
                  if (!result.isConnectorOperation())
                  {
                    port.write(EOT);
                    getLogger().debug("--> [{}]", String.format("%02X", EOT));
                  }
                  getLogger().debug("Finish read {} packet.", (packetType == SOH ? "SOH" : "STX"));
                  return result;
                }
              }
              break;
          }
        }
        else
        {
          if (startTime.isExpired()) throw new BankException("Превышено время ожидания данных");
        }
        ThreadUtils.sleep(10);
      }
      // Reached only when the thread is interrupted.
      return null;
    }
    catch (Exception e)
    {
      getLogger().error("", e);
      throw new BankExecutionException(error_timeout_send_data, e);
    }
  }

  /**
   * Reads a header made of a little-endian two-byte length and that many bytes, and returns it
   * with the length bytes; e.g. 05 00 plus five bytes yields seven bytes. It never waits beyond
   * the 10 ms pause between bytes: an empty input buffer at any byte ends the read with
   * BankExecutionException.
   */
  private ByteArrayOutputStream readHeaderSOHPacket() throws BankExecutionException
  {
    getLogger().debug("Start Read Header");
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    int stateRead = 1;
    short len = 0;
    short ptr = 0;

    while (true)
    {
      try
      {
        if (port.getInputStreamBufferSize() <= 0)
        {
          throw new BankExecutionException(error_timeout_read_data);
        }
        byte c = (byte) port.read();
        getLogger().debug("<-- [{}]", String.format("%02X", c));
        result.write(c);
        getLogger().debug("Header is {}", BytesUtils.toString(result.toByteArray()));

        switch (stateRead)
        {
          case 1:
            len = (short) (c & 0x00FF);
            stateRead = 2;
            break;
          case 2:
            len |= (short) (c << 8 & 0xFF00);
            stateRead = 3;
            break;
          case 3:
            ptr++;
            if (ptr == len) return result;
            break;
        }
        ThreadUtils.sleep(10);
      }
      catch (Exception e)
      {
        // Every failure, the empty-buffer case included, is rethrown as the read-timeout error
        // without its cause.
        throw new BankExecutionException(error_timeout_read_data);
      }
      finally
      {
        getLogger().debug("Finish Read Header. Result is {}", BytesUtils.toString(result.toByteArray()));
      }
    }
  }

  /**
   * Walks the header's sub-fields (each a tag byte, a little-endian two-byte length and a value)
   * and parses the value of the first one whose tag equals STX as decimal ASCII. E.g. header 04 00
   * 02 01 00 31 gives length 6 and returns 1. Throws BankException when no such sub-field exists;
   * a non-numeric value throws NumberFormatException.
   */
  private int getNumSOHPacket(byte[] header) throws BankException
  {
    int i = 0, ptr = 0, stateRead = 0, len = 0;
    boolean isNumPacket = false;
    byte[] result = null;
    byte c;
    short temp = (short) (header[ptr++] & 0x00FF);
    int length = temp | (short) (header[ptr++] << 8 & 0xFF00);
    // Adds the two length bytes, because ptr already counts them, so the loop stops at the end of
    // the header.
    length += 2;
    while (ptr < length)
    {
      c = header[ptr++];
      switch (stateRead)
      {
        case 0:
          if (c == STX) isNumPacket = true;
          stateRead = 1;
          break;
        case 1:
          len = (short) (c & 0x00FF);
          stateRead = 2;
          break;
        case 2:
          len |= (short) (c << 8 & 0xFF00);
          stateRead = 3;
          result = new byte[len];
          i = 0;
          break;
        case 3:
          if (isNumPacket) result[i] = c;
          if (++i == len)
          {
            if (isNumPacket) return Integer.parseInt(new String(result));
            stateRead = 0;
          }
          break;
      }
    }
    throw new BankException("Превышено время ожидания данных");
  }

  /**
   * Bitwise MSB-first CRC-16 starting from zero: each data bit is XORed with the register's top
   * bit, and that feedback enters bit 0 and is XORed into bits 2 and 15. Only the first
   * min(data.length, length) bytes are used, which lets readPacket skip the trailing CRC bytes.
   */
  private short calcCRC(byte[] data, int length)
  {
    short s = 0;
    for (int i = 0; i < Math.min(data.length, length); i++)
    {
      byte b = data[i];
      for (int j = 0; j < 8; j++)
      {
        int bit16 = ((b & 0x80) != 0 && (s & 0x8000) != 0) || ((b & 0x80) == 0 && (s & 0x8000) == 0) ? 0 : 1;
        int bit15 = (bit16 != 0 && (s & 0x4000) != 0) || (bit16 == 0 && (s & 0x4000) == 0) ? 0 : 1;
        int bit2 = (bit16 != 0 && (s & 0x0002) != 0) || (bit16 == 0 && (s & 0x0002) == 0) ? 0 : 1;
        s <<= 1;
        b <<= 1;
        s |= (bit16 != 0 ? 1 : 0);
        s = (short) (bit2 != 0 ? s | 0x0004 : s & 0xFFFB);
        s = (short) (bit15 != 0 ? s | 0x8000 : s & 0x7FFF);
      }
    }
    // The swap sets the byte order on the wire: sendPacket writes the low byte of the returned
    // value first, and that byte is the register's high byte.
    s = Short.reverseBytes(s);
    return s;
  }

  public String getPort()
  {
    return port.getPort();
  }

  public int getBaudRate()
  {
    // Casts the adapter, so this works only after a serial adapter was opened; any other adapter
    // throws ClassCastException.
    return ((SerialPortAdapter) port).getBaudRate();
  }

  public boolean isOpen()
  {
    return port.isOpen();
  }
}
