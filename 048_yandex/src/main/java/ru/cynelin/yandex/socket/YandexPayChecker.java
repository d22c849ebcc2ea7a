/*
 * Polls the payment status with periodic requests instead of listening on a socket. A TimeWorker
 * is created once with a 2-second interval and runs checkStatus; start adds it to the base
 * TimeManager and stop removes it. Each check sends the sale token through the helper. A true
 * result ends the wait via notifyPayment, and any other reply leaves polling running. The URL and
 * access token passed to start are not used.
 */
package ru.cynelin.yandex.socket;

import java.net.URISyntaxException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.cynelin.yandex.YandexPayServerHelper;
import ru.cynelin.yandex.domain.PaymentStatusRequest;

/**
 * Ждем ответ о проведении оплаты через периодические запросы статуса
 *
 */
public class YandexPayChecker implements PaymentStatusWaiter
{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final Duration INTERVAL = Duration.ofSeconds(2);
    private static final int MAX_REPEAT_COUNT = 10;

    private final TimeWorker worker;

    /**
     * Counts exceptions since the last start; start resets it to 0.
     */
    private final AtomicInteger attemptCounter = new AtomicInteger();
    private final AtomicReference<YandexPayServerHelper> helper = new AtomicReference<>();
    private String saleToken;
    private final AtomicReference<PaymentListener> listener = new AtomicReference<>();

    public YandexPayChecker()
    {
        worker = new TimeWorker(INTERVAL, getClass(), this::checkStatus);
    }

    private void checkStatus()
    {
        try
        {
            // With no helper set, this throws and is counted like any other failed request.
            PaymentEvent response = helper.get().getRequestForObject(new PaymentStatusRequest(saleToken));
            if (response.isResult())
            {
                notifyPayment(response);
            }
            // todo обрабатывать ошибки
        }
        catch (Exception e)
        {
          int attempt = attemptCounter.incrementAndGet();
          // With MAX_REPEAT_COUNT at 10, attempts 1 to 10 only log a warning. Attempt 11 reports a
          // connection error, which also removes the worker.
          if (attempt > MAX_REPEAT_COUNT)
          {
              logger.error("Check status {}: {}", e.getClass().getSimpleName(), e.getMessage());
              notifyConnectionError(new ConnectionErrorEvent(e.getMessage()));
          }
          else
          {
              logger.warn("Check status {}: {}. Attempt: {}", e.getClass().getSimpleName(), e.getMessage(), attempt);
          }
        }
    }

    public void start(String url, String accessToken, String saleToken) throws URISyntaxException
    {
        // Set before the worker is registered, so the first check already has it.
        this.saleToken = saleToken;
        attemptCounter.set(0);

        TimeManager.getBaseManager().addTimeWorker(worker);
    }

    public void stop()
    {
        TimeManager.getBaseManager().removeTimeWorker(worker);
    }

    public PaymentListener getListener()
    {
        return listener.get();
    }

    public void setListener(PaymentListener listener)
    {
        this.listener.set(listener);
    }

    public void setHelper(YandexPayServerHelper helper)
    {
        this.helper.set(helper);
    }
}
