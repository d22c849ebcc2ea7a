/*
 * Answers requests for a fiscal document identified by FD number and FN number, looking first in
 * the local database and then in the fiscal printer's storage. Database entities are turned into
 * purchase, shift or registration payloads tagged with an upper-cased hub method name, while
 * storage documents are parsed by FnDocumentParser. In both cases the result is serialized into a
 * success result. Reading from storage locks the tech process and reports status messages through
 * the event listener. The four service fields are set by bean callbacks registered in the
 * constructor.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseOptionInfo;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.domain.FnDocumentRequestMeta;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseData;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseHolder;
import ru.cynelin.start.server.hub.domain.documents.registration.RegistrationData;
import ru.cynelin.start.server.hub.domain.documents.shifts.ShiftData;
import ru.cynelin.start.server.hub.events.TaskEvent;
import ru.cynelin.start.server.hub.task.StatusMessage;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;
import ru.cynelin.start.server.hub.task.TaskResultType;
import ru.cynelin.start.server.hub.taskprocessor.fn_documents.FnDocumentParser;
import ru.cynelin.start.server.hub.taskprocessor.fn_documents.FnDocumentWithType;

public class FnDocumentRequestProcessor implements TaskProcessor {

  private static final Logger log = LoggerFactory.getLogger(FnDocumentRequestProcessor.class);

  private FiscalPrinter fp;
  private TechProcessInterface techProcess;
  private CheckService checkService;
  private StartLoyalService loyalService;

  public FnDocumentRequestProcessor() {
    VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> techProcess = it);
    VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
    VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
    VikiBundleManager.getBeanWhenAvailable(StartLoyalService.class, ls -> loyalService = ls);
  }

  @Override
  public List<TaskResult> process(List<Task> tasks) {
    // The single-argument variant delegates with a listener that ignores every event.
    return process(tasks, event -> {
    });
  }

  @Override
  public List<TaskResult> process(List<Task> tasks, Consumer<TaskEvent> eventListener) {
    final List<TaskResult> results = new ArrayList<>();
    tasks.forEach(task -> {
      try {
        final FnDocumentRequestMeta fnDocumentRequest = DefaultServerMapper.getInstance().createAnyData(task.getData(), FnDocumentRequestMeta.class);
        // the fiscal storage is queried only when the document is not in the database
        FnDocumentWithType<?> result = searchDocumentInDB(fnDocumentRequest.getFdNumber(), fnDocumentRequest.getFnNumber());
        if (result == null) {
          result = getDocumentFromFn(fnDocumentRequest.getFdNumber(), fnDocumentRequest.getFnNumber(), eventListener);
        }
        results.add(TaskResult.success(task, DefaultServerMapper.getInstance().getMapper().valueToTree(result)));
      } catch (Exception e) {
        // Any failure is logged and turned into an error result with the exception's message, so
        // the remaining tasks still run. This covers mapping errors and the precondition checks in
        // getDocumentFromFn.
        log.error(e.getMessage(), e);
        results.add(TaskResult.error(task, e.getMessage()));
      }
    });
    return results;
  }

  private FnDocumentWithType<?> searchDocumentInDB(Long fdNumber, String fnNumber) {
    DocumentEntity entity = checkService.getDocumentByFD(fdNumber, fnNumber);
    return (entity == null) ? null : entityToDocument(entity);
  }

  /**
   * Any entity that is neither a purchase nor a shift report is cast to RegistrationEntity. A
   * different type would throw ClassCastException, which process reports as an error result.
   */
  private FnDocumentWithType<?> entityToDocument(DocumentEntity document) {
    if (document instanceof PurchaseEntity) {
      PurchaseEntity purchase = (PurchaseEntity) document;
      // The holder combines the purchase with its loyalty transaction and takes the FN number from
      // the purchase's shift.
      PurchaseHolder purchaseHolder = new PurchaseHolder(purchase, loyalService.getLoyTransactionEntity(purchase)).setNumberFn(purchase.getShift().getEklzNum());
      // The activation state of the TRANSFER_MARKCODE_444D license option is passed along; the
      // storage path hands the same flag to the parser.
      PurchaseData purchaseData = new PurchaseData(purchaseHolder, fp.isOptionInfoActivated(LicenseOptionInfo.TRANSFER_MARKCODE_444D));
      return new FnDocumentWithType<>()
          .setType(HubMethodMapping.PURCHASES.getMethod().toUpperCase())
          .setDocument(purchaseData);
    } else if (document instanceof ReportShiftEntity) {
      return new FnDocumentWithType<>()
          .setType(HubMethodMapping.SHIFTS.getMethod().toUpperCase())
          .setDocument(new ShiftData((ReportShiftEntity) document));
    } else {
      return new FnDocumentWithType<>()
          .setType(HubMethodMapping.REGISTRATION.getMethod().toUpperCase())
          .setDocument(new RegistrationData((RegistrationEntity) document));
    }
  }

  private FnDocumentWithType<?> getDocumentFromFn(Long fdNumber, String fnNumber, Consumer<TaskEvent> eventListener) {
    // Three checks run in order before any locking: request support, FN use, then an FN number
    // match. The match uses StringUtils.equals, which treats two nulls as equal. Because these
    // checks throw before the try block, a rejected request neither locks nor emits the completion
    // message.
    if (!fp.allowRequestFnDocument()) {
      throw new CashException("ККТ не поддерживает запрос документа по номеру ФД");
    }
    if (!fp.getInfo().useFN()) {
      throw new CashException("ККТ используется без ФН");
    }
    if (!StringUtils.equals(fp.getInfo().getFnNumber(), fnNumber)) {
      throw new CashException(
          String.format("Запрашиваемый номер ФН %s не соответствует номеру используемого ФН %s", fnNumber, fp.getInfo().getFnNumber())
      );
    }

    try {
      // The tech process is locked for the storage read, and the callback given to lockOperation
      // publishes a WARNING status message to the listener.
      techProcess.lockOperation(
          () -> eventListener.accept(TaskEvent.ofStatusMessage(new StatusMessage(TaskResultType.WARNING, V.L("FnDocumentRequest.Warning"))))
      );
      return FnDocumentParser
          .getByDocument(fp.getFnDocumentByFd(fdNumber),
              fp.isOptionInfoActivated(LicenseOptionInfo.TRANSFER_MARKCODE_444D)
          )
          .parse();
    } catch (Exception e) {
      // The exception is logged here and rethrown, so process logs it again before turning it into
      // an error result.
      log.error(e.getMessage(), e);
      throw e;
    } finally {
      // The tech process is unlocked and the SUCCESS status message is sent whether the read
      // succeeded or failed.
      techProcess.unlockOperation();
      eventListener.accept(
          TaskEvent.ofStatusMessage(new StatusMessage(TaskResultType.SUCCESS, V.L("FnDocumentRequest.Wait.Registration.Complete")))
      );
    }
  }

}
