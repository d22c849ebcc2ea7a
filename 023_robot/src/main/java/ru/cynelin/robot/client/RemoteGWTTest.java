/*
 * Swing window that repeatedly drives a remote sales screen over RMI to ring up test receipts and
 * logs how long each step takes. The Start button hands buttonClick to CoreExecutor. buttonClick
 * connects if needed, then either stops a running loop or starts runTest. The shared started flag
 * is what ends the loop. The device choice and IP are saved and restored through RetentiveFrame
 * properties.
 */
package ru.cynelin.robot.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.robot.CheckColorException;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.swing.RetentiveFrame;
import ru.cynelin.utils.time.StopTimer;

public class RemoteGWTTest extends RetentiveFrame {

	private static final long serialVersionUID = 5233981906667072002L;

	public static void main(String[] args) {
		new RemoteGWTTest();
	}

	/**
	 * A press while runTest is looping reaches buttonClick again; it finds started set and calls
	 * stop, so the same button toggles the run.
	 */
	private final Action actTest = new AbstractAction("Старт") {
		private static final long serialVersionUID = -7136867315884287453L;

		@Override
		public void actionPerformed(ActionEvent e) {
			CoreExecutor.runAsync(RemoteGWTTest.this::buttonClick, getClass());
		}
	};
	
	private final JLabel currentCheck;
	private final JTextArea log;
	private final JScrollPane scrollPane;
	private final JComboBox<Device> selectDevice;
	private JTextField hostEdit = null;
	private final RMIConnector connector;
	/**
	 * Loop flag for runTest. It is set at the start of a run and cleared by stop, which may run
	 * from another button press.
	 */
	private final AtomicBoolean started = new AtomicBoolean();

	/**
	 * Filled by loadParameters from the saved "selectedDevice" and "lastIp" properties.
	 */
	private int deviceIndex;
	private String hostIp;


	private RemoteGWTTest() {
		this.connector = new RMIConnector();
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setAlwaysOnTop(true);

		var pane = new JPanel(new BorderLayout());

		var buttonsPanel = new JPanel();
		buttonsPanel.add(new JButton(actTest));
		pane.add(buttonsPanel, BorderLayout.SOUTH);

		currentCheck = new JLabel();
		currentCheck.setHorizontalAlignment(SwingConstants.CENTER);
		pane.add(currentCheck, BorderLayout.NORTH);

		final var panel = new JPanel(new BorderLayout());
		final var pnl = new JPanel(new BorderLayout(10, 10));
		selectDevice = new JComboBox<>(Device.values());
		selectDevice.setSelectedIndex(deviceIndex);
		// Each new selection overwrites the IP field with that device's default host. hostEdit is
		// assigned only a few lines below, hence the null guard.
		selectDevice.addActionListener(e -> {
			if(hostEdit != null)
				hostEdit.setText(Device.values()[selectDevice.getSelectedIndex()].getDefaultHost());
		});
		pnl.add(selectDevice, BorderLayout.WEST);

		final var hostPanel = new JPanel(new BorderLayout(5, 0));
		final var hostLabel = new JLabel("IP");
		hostEdit = new JTextField(hostIp);
		
		hostPanel.add(hostLabel, BorderLayout.WEST);
		hostPanel.add(hostEdit, BorderLayout.CENTER);
		
		pnl.add(hostPanel, BorderLayout.CENTER);
		panel.add(pnl, BorderLayout.SOUTH);

		log = new JTextArea();
		log.setEditable(false);
		log.setOpaque(false);

		scrollPane = new JScrollPane(log);

		panel.add(scrollPane, BorderLayout.CENTER);

		pane.add(panel, BorderLayout.CENTER);

		setContentPane(pane);
		loadParameters();
		setVisible(true);
	}

	protected Dimension getDefaultDimension() {
		return new Dimension(400, 500);
	}

	/**
	 * A non-numeric saved index throws NumberFormatException, and an index past the last Device
	 * throws ArrayIndexOutOfBoundsException. The lastIp fallback is the default host of the saved
	 * device.
	 */
	@Override
	protected void loadParameters() {
		super.loadParameters();
		deviceIndex = Integer.parseInt(getProperties().getProperty("selectedDevice", "0"));
		hostIp = getProperties().getProperty("lastIp", Device.values()[deviceIndex].getDefaultHost());
	}

	@Override
	protected void saveParameters() {
		// The properties must be written before super.saveParameters so they are included when it
		// saves.
		getProperties().setProperty("selectedDevice", String.valueOf(selectDevice.getSelectedIndex()));
		getProperties().setProperty("lastIp", hostEdit.getText());
		super.saveParameters();
	}

	/**
	 * Clearing connected forces the next Start to look the stub up again. Clearing started makes
	 * runTest's loop exit at its next condition check.
	 */
	private void stop() {
		connector.setConnected(false);
		started.set(false);
		actTest.putValue(Action.NAME, "Старт");
		setTitle("");
	}

	/**
	 * If the first runTest fails with any exception, it reconnects and retries once. A second
	 * failure is shown in a dialog using the message, or the class name when the message is blank.
	 * A RemoteException from the initial reconnect goes to the outer dialog.
	 */
	private void buttonClick() {
		var device = selectDevice.getModel().getElementAt(selectDevice.getSelectedIndex());
		try {
			if(!connector.isConnected()) {
				connector.reconnect(hostEdit.getText());
			}
			if(started.get()) {
				stop();
			}
			else {
				try {
					runTest();
				}
				catch(Exception e) {
					try {
						connector.reconnect(hostEdit.getText());
						runTest();
					}
					catch(Exception e1) {
						JOptionPane.showMessageDialog(null, StringUtils.defaultIfBlank(e1.getMessage(), e1.getClass().getSimpleName()), "Ошибка", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
		catch(RemoteException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void writeLogLn(final String value) {
		writeLog(value + "\n");
	}

	/**
	 * Trims from the front one character at a time while the text has more than 100 lines. For
	 * example, with 101 lines whose first is "abc\n", four removals bring it to 100.
	 */
	private void writeLog(final String value) {
		while(log.getLineCount() > 100)
			try {
				log.getDocument().remove(0, 1);
			}
			catch(BadLocationException e) {
				e.printStackTrace();
			}
		log.append(value);
		// Moves the caret to the end so the scroll pane follows the newest line.
		log.setCaretPosition(log.getDocument().getLength());
	}

	/**
	 * Each iteration rings up one receipt: two price items, one searched item, subtotal, exact
	 * payment, then completion. The colour checks gate the steps whose screens must have appeared.
	 * A CheckColorException ends the run. Other remote errors propagate to buttonClick, whose
	 * retry restarts runTest with the counter back at zero.
	 */
	private void runTest() throws RemoteException {
		var device = selectDevice.getModel().getElementAt(selectDevice.getSelectedIndex());
		connector.setWindowHeaderHeight(device.getWindowHeaderHeight());
		
		started.set(true);
		actTest.putValue(Action.NAME, "Стоп");
		log.setText("");

		StopTimer totalTimer = new StopTimer();
		StopTimer timer = new StopTimer();
		int counter = 0;
		while(started.get()) {
			try {
				currentCheck.setText(String.format("Пробиваем чек № %d", ++counter));
				setTitle(String.format("Чек № %d", counter));

				// Добавляем в сумму два по цене
				connector.click(device.getSummaraize());
				// Each pass clicks the price button and then the add-to-receipt button, adding one
				// item per pass.
				for (int i = 0; i < 2; i++) {
					writeLogLn("Добавляем товар по цене");
					connector.click(device.getSummarizeOne());
					connector.click(device.getSummarizeToCheck());
				}

				// Добавляем в сумму молоко
				writeLog("Добавляем товар из поиска");
				connector.click(device.getSearch());
				// Each letter is typed by clicking the point the device's Keyboard returns for it.
				for (char c : "молоко".toCharArray()) { // Набираем букву
					connector.click(device.getKeyboard().getPoint(c));
				}
				connector.click(device.getSearchFirstPos());
				// The step timer is restarted after each logged step, so each printed time covers
				// that step alone; totalTimer, restarted at the end, gives the whole receipt.
				writeLogLn(" " + timer.getElapsedTimeAsStringAndRestart());

				// Переходим на экран оплаты
				writeLog("Переходим к оплате");
				// The first-search-result point is clicked again and the subtotal screen checked.
				// On a colour mismatch clickAndCheckColor clicks once more and continues without
				// checking again.
				connector.clickAndCheckColor(device.getSearchFirstPos(), device.getSubtotalColorPoint());
				connector.click(device.getSubtotal());
				writeLogLn(" " + timer.getElapsedTimeAsStringAndRestart());

				// Продаем
				writeLog("Оплата без сдачи");
				// This and the later checks are not retried, so a mismatch here jumps to the catch
				// below and ends the run.
				connector.checkColor(device.getPaymentDialogColorPoint());
				connector.click(device.getWithoutPayback());
				writeLogLn(" " + timer.getElapsedTimeAsStringAndRestart());

				// Печать чека
				writeLog("Печать чека № " + counter);
				connector.checkColor(device.getStartPayColorPoint());
				connector.click(device.getStartPay());
				connector.checkColor(device.getCheckCompleteColorPoint());
				connector.click(device.getCheckComplete());
				writeLogLn(" " + timer.getElapsedTimeAsStringAndRestart());

				writeLogLn("Чека № " + counter + " зарегистрирован. " + totalTimer.getElapsedTimeAsStringAndRestart() + "\n");
			}
			catch(RemoteException e) {
				// Only a colour failure stops cleanly here. stop resets the button label and
				// connection flag before the break.
				if (e.detail instanceof CheckColorException) {
					writeLog("!!!!! Ошибка регистрации чека № " + counter);
					stop();
					break;
				}
				else
					throw e;
			}

			// One-second pause between receipts. started is tested only after it, so a stop takes
			// effect once the current receipt and this pause finish.
			ThreadUtils.sleep(Duration.ofSeconds(1));
		}
	}

}
