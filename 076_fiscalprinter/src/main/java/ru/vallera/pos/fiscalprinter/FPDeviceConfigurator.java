package ru.vallera.pos.fiscalprinter;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.start.BlockWorkDueToTimeDifferenceException;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.NeedCloseShiftToSyncTimeException;
import ru.vallera.pos.start.NeedSetTimeException;
import ru.vallera.pos.start.VikiDevice;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.cynelin.start.services.time.TimeService;
import ru.cynelin.utils.time.Now;

/**
 * Compares the fiscal printer clock with the cash clock, tolerating differences under
 * MAX_RUNTIME_DIFFERENCE_MINUTES. It then corrects the printer, corrects the system clock, or
 * raises an exception that stops work.
 */
class FPDeviceConfigurator {

    private static final Logger log = LoggerFactory.getLogger( FPDeviceConfigurator.class );
    private static final int MAX_RUNTIME_DIFFERENCE_MINUTES = 8; // допустимая разница времени между микросистемой и ФР
    private final FiscalPrinter fp;
    private final TimeService timeService;

    FPDeviceConfigurator( FiscalPrinter fp, TimeService timeService )
    {
        this.fp = fp;
        this.timeService = timeService;
    }

    /**
     * проверяем валидность временного диапазона микроса и ФР и в случае не валидности - генерим одно из исключений
     */
    void checkDateAndConfigure( boolean onStart ) throws FiscalPrinterException {
        LocalDateTime fpDateTime = fp.getDate();
        if (fpDateTime == null) {
            log.warn( "Unable to get date from fiscal printer -> no date configuration performed" );
            return;
        }
        LocalDateTime now = Now.localDateTime();
        // Positive when the printer is behind. Whole minutes are truncated, so a gap under one
        // minute counts as 0 and ends the check.
        long fpDateTimeDiff = ChronoUnit.MINUTES.between( fpDateTime, now );
        if (fpDateTimeDiff == 0) {
            // даты совпадают - дальше можно не анализировать ситуацию
            return;
        }

        // при старте ПО на микросистеме синхронизируемся с сервером времени
        if (onStart && isMicro()) {
            trySynchronizeTimeOnMicro( fpDateTime );
            // Re-read because synchronization may have moved the system clock; the printer time is
            // still the value read before the sync.
            now = Now.localDateTime();
            if (Math.abs( ChronoUnit.MINUTES.between( fpDateTime, now ) ) < MAX_RUNTIME_DIFFERENCE_MINUTES) {
                // здесь вышли в случае успешной синхронизации микросистемы
                log.debug( "Time on micro synchronized successfully in checkDateInner" );
                return;
            }
        }

        LocalDateTime lastFPDocDateTime = fp.getLastFiscalOperationDate();
        if (lastFPDocDateTime == null) {
            // если время последней фискальной операции пока не определилось, то выходим
            return;
        }

        long lastFPDocDateTimeDiff = ChronoUnit.MINUTES.between( lastFPDocDateTime, now );

        // Uses the difference measured before any synchronization attempt.
        if (Math.abs( fpDateTimeDiff ) < MAX_RUNTIME_DIFFERENCE_MINUTES) {
            // разница дат не выходит за границы условия
            setCurrentDateOrLastFiscalOrBlockWork( lastFPDocDateTime, lastFPDocDateTimeDiff );
            return;
        }

        if (timeService.isNeedSetTime()) {
            // The printer clock is written directly only with a closed shift and one of these
            // models; otherwise the caller must set the time.
            if (!fp.isShiftOpen() && (fp.getInfo().getFiscalModel().isCynelinPrinter() || fp.getInfo().getFiscalModel() == VikiFiscalModel.ATOL || fp.getInfo().getFiscalModel() == VikiFiscalModel.SHTRIH)) {

                fp.setDate( now );
            } else {
                throw new NeedSetTimeException();
            }

        } else {
            setCurrentDateOrLastFiscalOrBlockWork( lastFPDocDateTime, lastFPDocDateTimeDiff );
        }

    }

    /**
     * Returns only when the clocks are within tolerance or were synchronized. Every other path
     * either sets the printer clock or throws.
     */
    private void checkDateInner( boolean onStart ) throws FiscalPrinterException {
        LocalDateTime fpDateTime = fp.getDate();
        if (fpDateTime == null) {
            log.warn( "Unable to get date from fiscal printer -> no date configuration performed" );
            return;
        }

        LocalDateTime now = Now.localDateTime();
        long fpDateTimeDiff = ChronoUnit.MINUTES.between( fpDateTime, now );

        if (Math.abs( fpDateTimeDiff ) < MAX_RUNTIME_DIFFERENCE_MINUTES) {
            log.trace( "Time difference between fiscal printer date ({}) and current cash time ({}) behind {} minutes", fpDateTime, now, MAX_RUNTIME_DIFFERENCE_MINUTES );
            return;
        }

        // синхронизируемся с сервером времени, если разница превышает 8 минут, только при старте ПО
        if (onStart && isMicro()) {
            trySynchronizeTimeOnMicro( fpDateTime );
            now = Now.localDateTime();
            if (Math.abs( ChronoUnit.MINUTES.between( fpDateTime, now ) ) < MAX_RUNTIME_DIFFERENCE_MINUTES) {
                log.trace( "Time on micro synchronized successfully in checkDateInner" );
                return;
            }
        }

        // установка текущего времени в ФР происходит только если подходит модель ФР
        if (timeService.isNeedSetTime()) {
            // Cynelin printers are never written here; the caller must set the time instead.
            if (fp.getInfo().getFiscalModel().isCynelinPrinter()) {
                throw new NeedSetTimeException();
            }

            fp.setDate( now );
        }

        LocalDateTime lastFPOperationDate = fp.getLastFiscalOperationDate();

        // дата последней фискальной операции больше текущей даты ПО на 8 минут (и более) - закрываем работу ПО
        if (ChronoUnit.MINUTES.between( now, lastFPOperationDate ) >= MAX_RUNTIME_DIFFERENCE_MINUTES) {
            log.warn( "Last fiscal printer operation date ({}) is after current cash time ({}) - work is blocked", lastFPOperationDate, now );

            throw new BlockWorkDueToTimeDifferenceException( lastFPOperationDate );
        }

        // Reaching this point means the clocks differ by at least MAX_RUNTIME_DIFFERENCE_MINUTES.
        if (fpDateTime.isBefore( now )) {
            // дата ФР НИЖЕ текущей даты ПО
            log.warn( "Fiscal printer date ({}) is before current cash time ({}) - need close shift to sync time", fpDateTime, now );
            // нужно закрывать смену
            throw new NeedCloseShiftToSyncTimeException();
        }

        // дата ФР ВЫШЕ текущей даты ПО - устанавливаем в ФР большую из текущей даты и даты последней фискальной операции

        LocalDateTime dateToBeSet = now;
        if (lastFPOperationDate.isAfter( now )) {
            dateToBeSet = lastFPOperationDate;
        }

        // пытаемся выставить дату при открытой смене
        try {
            // Even when this succeeds, the method still ends with
            // NeedCloseShiftToSyncTimeException.
            fp.setDateOnOpenShift( dateToBeSet );
        } catch (FiscalPrinterException e) {
            try {
                // Re-read so the exception carries the printer's current date; if the read fails,
                // the earlier value is kept.
                fpDateTime = fp.getDate();
            } catch (FiscalPrinterException fpe) {
                // просто скипаем через warn
                log.warn( "Error in checkDateInner", fpe );
            }
            // дату выставить не удалось - блокируем работу
            throw new BlockWorkDueToTimeDifferenceException( fpDateTime );
        }

        // нужно закрывать смену
        throw new NeedCloseShiftToSyncTimeException();
    }

    /**
     * Server synchronization comes first; only if it fails is the system clock set from the
     * printer.
     */
    private void trySynchronizeTimeOnMicro( LocalDateTime fpDateTime ) {
        log.debug( "Micro system time lower than fp time on, will try synchronize it" );
        boolean syncResult = timeService.forceTimeSync();
        if (syncResult) {
            log.debug( "Time sync completes successfully, time now is {}", Now.localDateTime() );
            return;
        }
        log.debug( "Try set time from fiscal printer" );
        timeService.setSystemDateTime( fpDateTime );
    }

    /**
     * The printer never gets a date earlier than its last fiscal operation. A last operation 8 or
     * more minutes in the future blocks work instead.
     */
    private void setCurrentDateOrLastFiscalOrBlockWork( LocalDateTime lastFPDocDateTime, long lastFPDocDateTimeDiff ) throws FiscalPrinterException {
        // устанавливаем большую из текущей даты и даты последней фискальной операции
        if (lastFPDocDateTime.isAfter( Now.localDateTime() )) {
            if (Math.abs( lastFPDocDateTimeDiff ) >= MAX_RUNTIME_DIFFERENCE_MINUTES) {
                throw new BlockWorkDueToTimeDifferenceException( lastFPDocDateTime );
            }
            log.info( "Setting last fiscal operation date to FP" );
            fp.setDate( lastFPDocDateTime );

        } else {
            log.info( "Setting current date to FP" );
            fp.setDate( Now.localDateTime() );
        }
    }

    /**
     * Returns false only when a shift must be closed. Block and set-time exceptions propagate; any
     * other exception, including printer errors, counts as allowed.
     */
    boolean isFiscalPrinterDateAllowToWork( boolean onStart ) throws FiscalPrinterException {

        try {
            checkDateInner( onStart );
        } catch (NeedCloseShiftToSyncTimeException ignore) {
            return false;
        } catch (BlockWorkDueToTimeDifferenceException | NeedSetTimeException e) {
            throw e; // эти исключения пробрасываем выше
        } catch (Exception ignore) {
            // остальные эксепшены пропускаем
        }
        return true;
    }

    boolean isMicro() {
        return DeviceInfo.getInfo().getVikiDevice() == VikiDevice.MICRO_WIN;
    }
}
