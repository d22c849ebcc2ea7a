/*
 * Base class for bank terminal plugins that holds their shared settings and default behaviour:
 * stop does nothing, no operations are offered, and the terminal-state request flags return true
 * for both online and offline. Connection setters write into the current TerminalConfiguration
 * rather than keeping their own copy. Replacing it through setTerminalConfiguration drops any
 * values set earlier, so the whole object should be set before the individual setters are called.
 * Check intervals are set in seconds but stored and returned in milliseconds.
 */
package ru.vallera.pos.bank;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.datastruct.BankOperation;

public abstract class AbstractBankPluginImpl implements BankPlugin {
	/**
	 * Defaults in milliseconds: 10*60*1000 = 600000 online, 10*1000 = 10000 offline. They apply
	 * until the matching setter is called.
	 */
	private static final long TERMINAL_STATE_CHECK_INTERVAL_WHEN_ONLINE = 10 * 60 * 1000; // 10 минут онлайн
	private static final long TERMINAL_STATE_CHECK_INTERVAL_WHEN_OFFLINE = 10 * 1000; // 10 секунд офлайн

	/**
	 * Both flags stay false unless set.
	 */
	private boolean isPrintNegativeSlip;
	private boolean usePartialReversal;
	private long responseTimeout;
	/**
	 * Created up front so the delegating setters and getters work without a prior
	 * setTerminalConfiguration. Passing null makes every delegating method throw
	 * NullPointerException.
	 */
	private TerminalConfiguration terminalConfiguration = new TerminalConfiguration();

	/**
	 * Held in milliseconds, so passing a getter's value back to its setter multiplies it by 1000 a
	 * second time.
	 */
	private long checkIntervalWhenOnline = TERMINAL_STATE_CHECK_INTERVAL_WHEN_ONLINE;
	private long checkIntervalWhenOffline = TERMINAL_STATE_CHECK_INTERVAL_WHEN_OFFLINE;

	@Override
	public void stop() throws CashException {
		// по умолчанию ничего не делает
	}

	/**
	 * Both return true unless a subclass overrides them.
	 */
	public boolean requestTerminalStateIfOnline() {
		return true;
	}

	public boolean requestTerminalStateIfOffline() {
		return true;
	}

	@Override
	public List<? extends BankOperation> getAvailableOperations() {
		// Collections.emptyList is immutable, so callers cannot add operations to the returned
		// list.
		return Collections.emptyList();
	}

	public TerminalConfiguration getTerminalConfiguration() {
		return terminalConfiguration;
	}

	public void setTerminalConfiguration(TerminalConfiguration terminalConfiguration) {
		this.terminalConfiguration = terminalConfiguration;
	}

	public void setPort(String port) {
		terminalConfiguration.setPort(port);
	}

	public void setBaudRate(int baudRate) {
		terminalConfiguration.setBaudRate(baudRate);
	}

	public void setDataBits(String dataBits) {
		terminalConfiguration.setDataBits(dataBits);
	}

	public void setStopBits(String stopBits) {
		terminalConfiguration.setStopBits(stopBits);
	}

	public void setParity(String parity) {
		terminalConfiguration.setParity(parity);
	}

	public void setTerminalIP(String terminalIP) {
		terminalConfiguration.setTerminalIP(terminalIP);
	}

	// то же, что setTerminalIP
	public void setTerminalIp(String terminalIP) {
		terminalConfiguration.setTerminalIP(terminalIP);
	}

	public void setTerminalTcpPort(int terminalTcpPort) {
		terminalConfiguration.setTerminalTcpPort(terminalTcpPort);
	}

	// то же, что setTerminalTcpPort
	public void setTerminalPort(int terminalTcpPort) {
		terminalConfiguration.setTerminalTcpPort(terminalTcpPort);
	}

	public void setConnectionType(String connectionType) {
		terminalConfiguration.setConnectionType(connectionType);
	}

	public void setUseTerminalIDAutoDetection(boolean useTerminalIDAutoDetection) {
		terminalConfiguration.setUseTerminalIDAutoDetection(useTerminalIDAutoDetection);
	}

	public void setUseCashNumberAsTerminalID(boolean useCashNumberAsTerminalID) {
		terminalConfiguration.setUseCashNumberAsTerminalID(useCashNumberAsTerminalID);
	}

	public boolean isUseTerminalIDAutoDetection() {
		return terminalConfiguration.isUseTerminalIDAutoDetection();
	}

	public boolean isUseCashNumberAsTerminalID() {
		return terminalConfiguration.isUseCashNumberAsTerminalID();
	}

	public void setCharset(String charset) {
		terminalConfiguration.setCharset(charset);
	}

	public String getCharset() {
		return terminalConfiguration.getCharset();
	}

	/**
	 * defaultString substitutes defaultCharset only when the configured charset is null; an empty
	 * configured charset is returned unchanged.
	 */
	public String getCharset(String defaultCharset) {
		return StringUtils.defaultString(terminalConfiguration.getCharset(), defaultCharset);
	}

	public String getTerminalID() {
		return terminalConfiguration.getTerminalID();
	}

	/**
	 * @return печатать ли чек по неуспешной транзакции
	 */
	public boolean isPrintNegativeSlip() {
		return isPrintNegativeSlip;
	}

	public void setPrintNegativeSlip(boolean isPrintNegativeSlip) {
		this.isPrintNegativeSlip = isPrintNegativeSlip;
	}

	public long getResponseTimeout() {
		return responseTimeout;
	}

	/**
	 * Stored exactly as given, unlike the check intervals, which are converted from seconds.
	 */
	public void setResponseTimeout(long responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	public void setTerminalID(String terminalID) {
		terminalConfiguration.setTerminalID(terminalID);
	}

	public boolean isUsePartialReversal() {
		return usePartialReversal;
	}

	public void setUsePartialReversal(boolean usePartialReversal) {
		this.usePartialReversal = usePartialReversal;
	}

	public long getCheckIntervalWhenOnline() {
		return checkIntervalWhenOnline;
	}

	/**
	 * @param checkIntervalWhenOnline ПЕРЕДАЕТСЯ В СЕКУНДАХ!!
	 */
	public void setCheckIntervalWhenOnline(long checkIntervalWhenOnline) {
		// Seconds are converted to milliseconds, e.g. 600 becomes 600000, the same as the online
		// default. Zero or negative input is stored without any check.
		this.checkIntervalWhenOnline = checkIntervalWhenOnline * 1000;
	}

	public long getCheckIntervalWhenOffline() {
		return checkIntervalWhenOffline;
	}

	/**
	 * @param checkIntervalWhenOffline ПЕРЕДАЕТСЯ В СЕКУНДАХ!!
	 */
	public void setCheckIntervalWhenOffline(long checkIntervalWhenOffline) {
		this.checkIntervalWhenOffline = checkIntervalWhenOffline * 1000;
	}
}
