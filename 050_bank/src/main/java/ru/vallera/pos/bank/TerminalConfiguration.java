/*
 * Mutable holder for bank terminal connection settings: serial port parameters, TCP address,
 * terminal ID, charset and two ID flags. Setters return this so calls can be chained. The
 * connection type starts as UNKNOWN and can be set from a string through
 * TerminalConnectionType.getByName. toString lists only the fields that are set.
 */
package ru.vallera.pos.bank;

public class TerminalConfiguration {

	private String port;
	/**
	 * Kept boxed so that toString can skip an unset value.
	 */
	private Integer baudRate;
	private String terminalIP;
	private Integer terminalTcpPort;
	private String parity;
	private String dataBits;
	private String stopBits;
	
	private TerminalConnectionType connectionType = TerminalConnectionType.UNKNOWN;
	private String terminalID;
	
	private String charset;
	
	private boolean useTerminalIDAutoDetection;

	private boolean useCashNumberAsTerminalID;
	
	public String getPort() {
		return port;
	}

	/**
	 * Unboxes the stored Integer, so calling this before setBaudRate throws NullPointerException;
	 * getTerminalTcpPort behaves the same way.
	 */
	public int getBaudRate() {
		return baudRate;
	}

	public String getTerminalIP() {
		return terminalIP;
	}
	
	public int getTerminalTcpPort() {
		return terminalTcpPort;
	}

	public boolean isUseTerminalIDAutoDetection() {
		return useTerminalIDAutoDetection;
	}

	public boolean isUseCashNumberAsTerminalID() {
		return useCashNumberAsTerminalID;
	}

	public TerminalConfiguration setPort(String port) {
		this.port = port;
		return this;
	}

	public TerminalConfiguration setBaudRate(int baudRate) {
		this.baudRate = baudRate;
		return this;
	}

	public TerminalConfiguration setTerminalIP(String terminalIP) {
		this.terminalIP = terminalIP;
		return this;
	}

	public TerminalConfiguration setTerminalTcpPort(int terminalTcpPort) {
		this.terminalTcpPort = terminalTcpPort;
		return this;
	}
	
	public TerminalConfiguration setParity(String parity) {
		this.parity = parity;
		return this;
	}
	
	public TerminalConfiguration setStopBits(String stopBits) {
		this.stopBits = stopBits;
		return this;
	}
	
	public TerminalConfiguration setDataBits(String dataBits) {
		this.dataBits = dataBits;
		return this;
	}

	public TerminalConfiguration setUseCashNumberAsTerminalID(boolean useCashNumberAsTerminalID) {
		this.useCashNumberAsTerminalID = useCashNumberAsTerminalID;
		return this;
	}

	public TerminalConfiguration setUseTerminalIDAutoDetection(boolean useTerminalIDAutoDetection) {
		this.useTerminalIDAutoDetection = useTerminalIDAutoDetection;
		return this;
	}

	public TerminalConnectionType getConnectionType() {
		return connectionType;
	}
	
	/**
	 * Case-insensitive mapping; any unrecognised or null name yields UNKNOWN rather than an
	 * exception.
	 */
	public TerminalConfiguration setConnectionType(String connectionType) {
		this.connectionType = TerminalConnectionType.getByName(connectionType);
		return this;
	}
	
	public TerminalConfiguration setConnectionType(TerminalConnectionType connectionType) {
		this.connectionType = connectionType;
		return this;
	}

	public String getTerminalID() {
		return terminalID;
	}

	public TerminalConfiguration setTerminalID(String terminalID) {
		this.terminalID = terminalID;
		return this;
	}

	public String getCharset() {
		return charset;
	}

	public TerminalConfiguration setCharset(String charset) {
		this.charset = charset;
		return this;
	}

	/**
	 * Example: connection type COM, port "COM3" and baud rate 9600 give "Terminal configuration:
	 * connectionType = COM, port = COM3, baudRate = 9600, isUseCashNumberAsTerminalID = false,
	 * isUseTerminalIDAutoDetection = false, " with the trailing separator kept. The two boolean
	 * flags are autoboxed, so they are never null and always appear.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("Terminal configuration: ");
		appendIfNotNull(result, connectionType.name(), "connectionType");
		appendIfNotNull(result, port, "port");
		appendIfNotNull(result, baudRate, "baudRate");
		appendIfNotNull(result, parity, "parity");
		appendIfNotNull(result, dataBits, "dataBits");
		appendIfNotNull(result, stopBits, "stopBits");

		appendIfNotNull(result, terminalIP, "terminalIP");
		appendIfNotNull(result, terminalTcpPort, "terminalTcpPort");
		
		appendIfNotNull(result, terminalID, "terminalID");
		appendIfNotNull(result, charset, "charset");
		appendIfNotNull(result, isUseCashNumberAsTerminalID(), "isUseCashNumberAsTerminalID");
		appendIfNotNull(result, isUseTerminalIDAutoDetection(), "isUseTerminalIDAutoDetection");
		return result.toString();
	}
	
	private void appendIfNotNull(StringBuilder sb, Object value, String name) {
		if (value != null) {
			sb.append(name);
			sb.append(" = ");
			sb.append(value);
			sb.append(", ");
		}
	}
	
	public enum TerminalConnectionType {
		TCP, COM, UNKNOWN;
		
		/**
		 * Example: "tcp" gives TCP and "serial" gives UNKNOWN. A null name throws
		 * NullPointerException in toUpperCase, which is caught and also gives UNKNOWN.
		 */
		public static TerminalConnectionType getByName(String name) {
			try {
				return TerminalConnectionType.valueOf(name.toUpperCase());
			} catch (Exception e) {
				return UNKNOWN;
			}
		}
	}

}
