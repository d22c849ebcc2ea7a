/*
 * Drives a text customer display over a serial port and can pass most check and lifecycle events
 * to a second, primary display plugin as well. open() opens the primary plugin first, then takes
 * the serial adapter's shared INSTANCE, connects it to the first customer-display port that opens
 * at baudRate if it is still closed, and sends a fixed setup sequence. All output ends in
 * executeCommand, which writes only while the port state is OPEN and logs rather than throws on
 * failure. Each event override passes the event to the primary plugin first and then to the
 * superclass text handling, so an exception from the primary means this display skips that event.
 */
package ru.vallera.pos.customerdisplay.viki;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.customerdisplay.JuristicPerson;
import ru.vallera.pos.customerdisplay.LineDisplayConfig;
import ru.vallera.pos.customerdisplay.PluginState;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayException;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayPluginException;
import ru.vallera.pos.customerdisplay.plugin.CustomerDisplayPluginAbstract;
import ru.vallera.pos.customerdisplay.plugin.TextCustomerDisplayPluginAbstract;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.serial.SerialPortAdapter;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.start.DeviceInfo;
import ru.cynelin.start.services.mission_control.Constants;

public class CustomerDisplayVikiPlugin extends TextCustomerDisplayPluginAbstract {

	private final Logger log = LoggerFactory.getLogger(CustomerDisplayVikiPlugin.class);

   /**
    * ESC begins two of the setup commands; CLR is sent on its own by clearText.
    */
   private static final byte ESC = 0x1B;
   private static final byte CLR = 0x0C;

   /**
    * Assigned in open from SerialPortAdapter.INSTANCE and null until then, which getState and
    * close both treat as closed.
    */
   private SerialPortAdapter serialPort;

   /**
    * Optional second plugin; while it is null every forwarding step is skipped and only this
    * display is driven.
    */
   private CustomerDisplayPluginAbstract primaryPlugin = null;

   /**
    * The rate used for every candidate port in tryConnectDisplay.
    */
   private int baudRate = 9600;

   /**
    * config is the inherited display configuration; executeCommand takes its encoding name for the
    * logged byte dump.
    */
   public CustomerDisplayVikiPlugin(){
      this.config = new LineDisplayConfig();
   }

   @Override
   public void open() throws CustomerDisplayPluginException {
      // The primary plugin is opened before the serial port is touched, so it is ready even when
      // no serial port can be found.
      if(primaryPlugin != null){
         primaryPlugin.open();
      }
      // open takes the same adapter object each time, so a port left open by an earlier open is
      // reused as it is and no port search is made.
      this.serialPort = SerialPortAdapter.INSTANCE;

      if(serialPort.getState() == PluginState.CLOSED) {
    	  tryConnectDisplay();
      } else {
    	  log.debug("serialPort = " +serialPort.toString());
      }
      
      // Runs whether or not a port was found; with the port closed, each setup command is only
      // logged as not opened.
      configureDisplay();
      verifyDevice();
   }
   
	/**
	 * Tries the listed customer-display ports in order and keeps the first that opens without an
	 * exception, marking it as used under the name viki. A port that fails is closed before the
	 * next is tried. With an empty list or no working port the adapter stays closed and nothing is
	 * thrown.
	 */
	private void tryConnectDisplay() {
		List<String> availablePorts = SerialPortBridge.getAvailablePorts(Constants.CUSTOMER_DISPLAY);
		for (String port : availablePorts) {
			try {
				log.debug("Try to open {} on {}", port, baudRate);
				serialPort.open(port, baudRate);
				SerialPortBridge.markPortAsUsed(port, Constants.CUSTOMER_DISPLAY, "viki");
				log.debug("serialPort = " +serialPort.toString());
				return;

			} catch (Exception e) {
				log.warn("Customer display on port {} is disconnected or not compatible", port, e);
				serialPort.close();
			}

		}
	}

	/**
	 * The primary plugin is closed first; the serial port is closed only while it is open, so
	 * close before open, or a second close, leaves the adapter alone.
	 */
	@Override
	public void close() throws CustomerDisplayPluginException {
		if (primaryPlugin != null) {
			primaryPlugin.close();
		}
		if (serialPort != null && serialPort.getState() == PluginState.OPEN) {
			serialPort.close();
		}
	}

	@Override
	protected void setPort(String port) {
		// Ничего не делаем, порт выбирается при вызове open
	}

   /**
    * Reports CLOSED until open has assigned the adapter.
    */
   public PluginState getState() {
      return serialPort != null ? serialPort.getState() : PluginState.CLOSED;
   }

   /**
    * Also configures the primary plugin, so open does not have to. The four commands go out in
    * this fixed order and end with a clear; a failing command is only logged, so the later ones
    * are still sent.
    */
   @Override
   public void configureDisplay() throws CustomerDisplayPluginException {
      if(primaryPlugin != null){
         primaryPlugin.configureDisplay();
      }

      setDisplayMode();
      setCharSet();
      setCodeTable();
      clearText();
   }

   private void setDisplayMode() throws CustomerDisplayPluginException {
      // The fixed bytes become a String through the platform default charset before they reach
      // executeCommand.
      byte[] hex = {0x02, 0x05, 0x52, 0x31, 0x03};
      executeCommand(new String(hex));
   }

   private void setCharSet() throws CustomerDisplayPluginException {
      byte[] hex = {ESC, 0x52, 0x0C};
      executeCommand(new String(hex));
   }

   private void setCodeTable() throws CustomerDisplayPluginException {
      byte[] hex = {ESC, 0x74, 0x02};
      executeCommand(new String(hex));
   }

   @Override
   public void clearText() throws CustomerDisplayPluginException {
      byte[] hex = {CLR};
      executeCommand(new String(hex));
   }

   @Override
   protected void displayTextAt(int row, int column, String text) throws CustomerDisplayPluginException {
      // Pads with column spaces, then cuts to the line length. With column 2, text ABC and 20
      // chars per line the result is two spaces plus ABC; with column 3 and a 20-char text only
      // the first 17 chars of the text remain. Column 0 adds no padding.
      String s = StringUtils.left(StringUtils.repeat(' ', column) + text, this.getMaxCharPerLine());
      executeCommand(s);
   }

   @Override
   protected int getMaxCharPerLine() {
      // Read from DeviceInfo on each call, so a changed line length applies to the next text
      // shown.
      return DeviceInfo.getInfo().getCustomerDisplayLineLength();
   }

   @Override
   public void verifyDevice() throws CustomerDisplayPluginException {
   }

   /** отправить комманду и получить ответ */
   public byte[] executeCommandWithAnswer(String command, int answerLenght) throws CustomerDisplayPluginException {
      // These bytes use the platform default charset and only feed the log line.
      byte[] bytes = command.getBytes();
      log.debug("executeCommandWithAnswer: "+command+" ["+Stream.of(ArrayUtils.toObject(bytes))
				.map(b->"0x" + String.format("%02X", b))
				.collect(Collectors.joining(" "))+"]");

      // The zero-filled array is what the caller gets when the port is not open; a negative
      // answerLenght throws NegativeArraySizeException here.
      byte[] result = new byte[answerLenght];
      if(getState() == PluginState.OPEN){
         // The adapter's answer replaces the zero-filled array.
         result = serialPort.executeCommandWithAnswer(command, answerLenght);
      }else{
         log.warn("Port not opened");
      }

      log.debug("executeCommandWithAnswer RESULT: ["+Stream.of(ArrayUtils.toObject(result))
				.map(b->"0x" + String.format("%02X", b))
				.collect(Collectors.joining(" "))+"]");
      return result;
   }

   @Override
   public void executeCommand(String command) throws CustomerDisplayPluginException {
      if(getState() == PluginState.OPEN){
         try{
            // The encoded bytes are only logged; the String itself is what goes to the adapter.
            byte[] bytes = command.getBytes(config.getEncoding());
            log.debug("executeCommand: "+command+" ["+Stream.of(ArrayUtils.toObject(bytes))
					.map(b->"0x" + String.format("%02X", b))
					.collect(Collectors.joining(" "))+"]");
            serialPort.executeCommand(command);
         }catch(Exception e){
            // An exception from encoding or writing is logged by its message and not rethrown, so
            // callers are not told that a write failed.
            log.warn(e.getMessage());
         }
      }else{
         log.warn("Port not opened");
      }
   }

   /**
    * Устанавливает основной плагин для дисплея покупателя.
    * События передаются ему до обработки этим плагином.
    *
    * @param primaryPlugin основной плагин для дисплея покупателя
    */
   public void setPrimaryPlugin(CustomerDisplayPluginAbstract primaryPlugin){
      // Passing null turns forwarding off; set it before open so that open and configureDisplay
      // reach the primary plugin too.
      this.primaryPlugin = primaryPlugin;
   }

   @Override
   public void addPositionStart(PositionEntity position, PurchaseEntity purchase, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      // Primary first, then the superclass; if the primary throws, the exception propagates and
      // this display skips the event. Each event override below keeps this same order.
      if(primaryPlugin != null){
         primaryPlugin.addPositionStart(position, purchase, extData);
      }
      super.addPositionStart(position, purchase, extData);
   }

   @Override
   public void addPositionEnd(PositionEntity position, PurchaseEntity purchase, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.addPositionEnd(position, purchase, extData);
      }
      super.addPositionEnd(position, purchase, extData);
   }

   @Override
   public void weightPosition(String productName, Long productPrice, WeightInfo weightInfo)
         throws CustomerDisplayException {
      // productPrice and weightInfo reach both handlers unchanged, null included.
      if(primaryPlugin != null){
         primaryPlugin.weightPosition(productName, productPrice, weightInfo);
      }
      super.weightPosition(productName, productPrice, weightInfo);
   }

   @Override
   public void addPositionReturnStart(PositionEntity position, Integer baseProductId, String baseCheck,
         PurchaseEntity purchase, HashMap<String, Object> extData) throws CustomerDisplayException {
      if(primaryPlugin != null){
         // baseProductId and baseCheck are handed on unchanged to both handlers.
         primaryPlugin.addPositionReturnStart(position, baseProductId, baseCheck, purchase, extData);
      }
      super.addPositionReturnStart(position, baseProductId, baseCheck, purchase, extData);
   }

   @Override
   public void addPositionReturnEnd(PositionEntity position, Integer baseProductId, String baseCheck,
         PurchaseEntity purchase, HashMap<String, Object> extData) throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.addPositionReturnEnd(position, baseProductId, baseCheck, purchase, extData);
      }
      super.addPositionReturnEnd(position, baseProductId, baseCheck, purchase, extData);
   }

   @Override
   public void addPositionReturnByPos(PositionEntity position, Integer baseProductId, String baseCheck,
         PurchaseEntity purchase, HashMap<String, Object> extData) throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.addPositionReturnByPos(position, baseProductId, baseCheck, purchase, extData);
      }
      super.addPositionReturnByPos(position, baseProductId, baseCheck, purchase, extData);
   }

   @Override
   public void deletePosition(PositionEntity position, PurchaseEntity purchase, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      if(primaryPlugin != null){
         // Deletion is shown on the primary display before this one.
         primaryPlugin.deletePosition(position, purchase, extData);
      }
      super.deletePosition(position, purchase, extData);
   }

   @Override
   public void deletePositionReturn(PositionEntity position, Integer baseProductId, String baseCheck,
         PurchaseEntity purchase, HashMap<String, Object> extData) throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.deletePositionReturn(position, baseProductId, baseCheck, purchase, extData);
      }
      super.deletePositionReturn(position, baseProductId, baseCheck, purchase, extData);
   }

   @Override
   public void addPaymentStart(PaymentEntity payment, PurchaseEntity purchase, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.addPaymentStart(payment, purchase, extData);
      }
      super.addPaymentStart(payment, purchase, extData);
   }

   @Override
   public void addPaymentEnd(PaymentEntity payment, PurchaseEntity purchase, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.addPaymentEnd(payment, purchase, extData);
      }
      super.addPaymentEnd(payment, purchase, extData);
   }

   @Override
   public void addPaymentReturnStart(PaymentEntity payment, Integer basePaymentId, String baseCheck,
         PurchaseEntity purchase, HashMap<String, Object> extData) throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.addPaymentReturnStart(payment, basePaymentId, baseCheck, purchase, extData);
      }
      super.addPaymentReturnStart(payment, basePaymentId, baseCheck, purchase, extData);
   }

   @Override
   public void addPaymentReturnEnd(PaymentEntity payment, PurchaseEntity purchase, Integer basePaymentId,
         PurchaseEntity basePurchase, HashMap<String, Object> extData) throws CustomerDisplayException {
      // The arguments here run payment, purchase, basePaymentId, basePurchase, unlike
      // addPaymentReturnStart, and both handlers get them in that order.
      if(primaryPlugin != null){
         primaryPlugin.addPaymentReturnEnd(payment, purchase, basePaymentId, basePurchase, extData);
      }
      super.addPaymentReturnEnd(payment, purchase, basePaymentId, basePurchase, extData);
   }

   @Override
   public void productInformation(ProductEntity product, HashMap<String, Object> extData) throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.productInformation(product, extData);
      }
      super.productInformation(product, extData);
   }

   @Override
   public void addProductNotification(ProductEntity product, Integer type, String message,
         HashMap<String, Object> extData) throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.addProductNotification(product, type, message, extData);
      }
      super.addProductNotification(product, type, message, extData);
   }

   @Override
   public void addPaymentNotification(PaymentEntity payment, Boolean isInterrupted, String message,
         HashMap<String, Object> extData) throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.addPaymentNotification(payment, isInterrupted, message, extData);
      }
      super.addPaymentNotification(payment, isInterrupted, message, extData);
   }

   @Override
   public void discountNotification(PurchaseEntity purchase, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.discountNotification(purchase, extData);
      }
      super.discountNotification(purchase, extData);
   }

   @Override
   public void checkTotalNotification(Long changeSum, PurchaseEntity purchase, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      if(primaryPlugin != null){
         // changeSum goes to both handlers unchanged.
         primaryPlugin.checkTotalNotification(changeSum, purchase, extData);
      }
      super.checkTotalNotification(changeSum, purchase, extData);
   }

   @Override
   public void checkTotalReturnNotification(PurchaseEntity purchase, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.checkTotalReturnNotification(purchase, extData);
      }
      super.checkTotalReturnNotification(purchase, extData);
   }

   @Override
   public void checkCanceledNotification(PurchaseEntity purchase, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      if(primaryPlugin != null){
         // A cancelled check reaches the primary plugin before the superclass handles it here.
         primaryPlugin.checkCanceledNotification(purchase, extData);
      }
      super.checkCanceledNotification(purchase, extData);
   }

   @Override
   public void checkDeferredNotification(PurchaseEntity purchase, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.checkDeferredNotification(purchase, extData);
      }
      super.checkDeferredNotification(purchase, extData);
   }

   @Override
   public void welcomeNotification(JuristicPerson juristicPerson, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      if(primaryPlugin != null){
         // The primary plugin gets the welcome before the superclass handles it for this display.
         primaryPlugin.welcomeNotification(juristicPerson, extData);
      }
      super.welcomeNotification(juristicPerson, extData);
   }

   @Override
   public void serviceNotification(JuristicPerson juristicPerson, HashMap<String, Object> extData)
         throws CustomerDisplayException {
      if(primaryPlugin != null){
         primaryPlugin.serviceNotification(juristicPerson, extData);
      }
      super.serviceNotification(juristicPerson, extData);
   }

   @Override
   public void textNotification(HashMap<String, Object> extData) throws CustomerDisplayException {
      if(primaryPlugin != null){
         // extData is passed as the same map object to both handlers, so a change the primary
         // makes to it is seen by the superclass.
         primaryPlugin.textNotification(extData);
      }
      super.textNotification(extData);
   }

   @Override
   public void displayFactoryTestMessage(String firstLine, String secondLine) throws CustomerDisplayException {
      // Not forwarded to the primary plugin, so only this display shows the test. After the clear
      // both lines go through displayTextAt at column 0, so each is sent without padding and cut
      // to the line length, the second straight after the first.
      clearText();
      displayTextAt(0, 0, firstLine);
      displayTextAt(0, 0, secondLine);
   }
}
