/*
 * Keeps one process-wide serial connection. open configures the RXTX port and wraps its input and
 * output streams in buffered layers and charset reader/writer layers, and executeCommand and
 * executeCommandWithAnswer write text through that writer and flush every layer. The port and the
 * six stream fields are shared state that open sets and close releases together, while
 * connectionState records which of the two ran last. open does nothing unless the state is CLOSED,
 * so close must run before the port is reopened with other parameters.
 */
package ru.vallera.pos.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.customerdisplay.PluginState;

public enum SerialPortAdapter {

	INSTANCE;
	
	private final static Logger log = LoggerFactory.getLogger(SerialPortAdapter.class);

    /**
     * Null until the first open; toString checks for null, and close relies on its catch blocks
     * when nothing was opened.
     */
    private SerialPort serialPort;
    
    private InputStream is;
    /**
     * Answers are read straight from this byte layer rather than through the character reader in.
     */
    private BufferedInputStream bis;
    private InputStreamReader in;
    private OutputStream os;
    private BufferedOutputStream bos;
    /**
     * Commands are written through this writer; text stays in it and in bos until flush pushes it
     * to the port.
     */
    private OutputStreamWriter out;
    
    /**
     * Becomes OPEN only after every step of open succeeds, so it stays CLOSED if open throws
     * partway.
     */
    private PluginState connectionState = PluginState.CLOSED;
   
    @Override
    public String toString() {
    	// For an enum, super.toString() is the constant name; port parameters are appended only
    	// after a port has been opened.
    	StringBuilder sb = new StringBuilder(super.toString());
    	if (serialPort != null) {
	    	sb.append(" port: ").append(serialPort.getName())
	    		.append(" baudRate: ").append(serialPort.getBaudRate())
	    		.append(" dataBits: ").append(serialPort.getDataBits())
	    		.append(" stopBits: ").append(serialPort.getStopBits())
	    		.append(" parity: ").append(serialPort.getParity());
    	}
    	return sb.toString();
    }
    
	/**
	 * Defaults are 9600 baud, 8 data bits, 1 stop bit, no parity and cp866 text encoding.
	 */
	public void open(String port) throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException {
		open(port, 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, "cp866");
	}

	public void open(String port, int baudRate) throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException {
		open(port, baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, "cp866");
	}
	
	public void open(String port, int baudRate, String encoding) throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException {
		open(port, baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, encoding);
	}

	public void open(String port, int baudRate, int dataBits, int stopBits, int parity, String encoding)
			throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException {

		if (connectionState == PluginState.CLOSED) {

			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(resolveLinuxSpecificPort(port));

			// Waits up to 2000 ms for the port to become free and throws PortInUseException if it
			// is still held.
			serialPort = (SerialPort) portIdentifier.open(getClass().getName(), 2000);
			serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
			
            is = serialPort.getInputStream();
            bis = new BufferedInputStream(is);
            in = new InputStreamReader(bis, encoding);

			os = serialPort.getOutputStream();
			bos = new BufferedOutputStream(os);
			out = new OutputStreamWriter(bos, encoding);
			
			connectionState = PluginState.OPEN;
			
		}
	}

	/**
	 * The port is closed first, then each group of streams. Each group has its own catch, so a
	 * failure, including a null field when nothing was opened, is ignored and the state still ends
	 * CLOSED. A failure on one stream skips the later streams in the same group.
	 */
	public void close() {
		try {
			serialPort.close();
		} catch (Exception e) {}
		
		try {
			is.close();
			bis.close();
			in.close();
		} catch (Exception e) {}
		
		try {
			os.close();
			bos.close();
			out.close();
		} catch (Exception e) {}
		
		connectionState = PluginState.CLOSED;
	}
	
	public PluginState getState() {
		return connectionState;
	}
	
	/**
	 * Only names starting with /dev/usb on hosts whose os.name does not start with "win" are
	 * resolved. For example, a symlink /dev/usbSLIM0 is replaced by the device path it points to.
	 * On IOException the name is returned unchanged.
	 */
	private String resolveLinuxSpecificPort(String port) {
		
		String result = port;
		
		if (!System.getProperty("os.name").toLowerCase().startsWith("win")) {
			if (port.startsWith("/dev/usb")) {
				try {
					result = new File(port).getCanonicalPath();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		
		return result;
	}
	
	public void executeCommand(String command) throws SerialPortAdapterException {
		
		try {
			out.write(command);
			flush();
		} catch (IOException e) {
			log.error("Error on execute command", e);
			throw new SerialPortAdapterException(e);
		}
	}

	/**
	 * Reads only if at least answerLenght bytes are already available right after the flush and
	 * never waits. A device that has not answered yet, or any exception, which is logged and not
	 * rethrown, leaves the returned array zero-filled.
	 */
	public byte[] executeCommandWithAnswer(String command, int answerLenght) {

		// A negative length throws NegativeArraySizeException here, outside the try.
		byte[] answer = new byte[answerLenght];
		
		try {

			out.write(command);
			flush();
			
			if (bis.available() >= answerLenght) {
				bis.read(answer);
			}
		
		} catch (Exception e) {
			log.error("Error on execute command", e);
		}
		
		return answer;
	}
	
	/**
	 * Flushes from the outermost layer inward: the writer encodes into bos, and bos feeds the port
	 * stream, so any other order would leave bytes buffered.
	 */
	public void flush() throws SerialPortAdapterException {
		try {
			out.flush();
			bos.flush();
			os.flush();
		} catch (IOException e) {
			log.error("Error on flush", e);
			throw new SerialPortAdapterException(e);
		}
	}
}
