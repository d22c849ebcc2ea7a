package ru.vallera.pos.bank.smartsale;

import java.time.Duration;

import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

/**
 * Хранит в себе время последнего обращения к терминалу (вызов {@link #reset()}).
 * Терминал не может отвечать на повторные запросы,
 * которые поступили ранее, чем через 5 секунд
 */
public class TerminalDelay {

    private static final Duration TIMEOUT_BETWEEN_COMMANDS = Duration.ofSeconds(5);

    private final Timer terminalSilenceTimeout;

    /**
     * The timer starts expired, so the first command does not wait.
     */
    public TerminalDelay() {
        this.terminalSilenceTimeout = Timer.expired(TIMEOUT_BETWEEN_COMMANDS);
    }

    public TerminalDelay(Duration terminalSilenceTimeout) {
        this.terminalSilenceTimeout = Timer.expired(terminalSilenceTimeout);
    }

    public void reset() {
        terminalSilenceTimeout.restart();
    }

    /**
     * Polls every 100 ms until the interval since the last reset ends. For example, a command 2 s
     * after the previous one waits about 3 s. An interrupt ends the wait early and clears the
     * interrupt flag.
     */
    public void waitForTerminal() {
        if (terminalSilenceTimeout.isExpired()) {
            return;
        }
        while (terminalSilenceTimeout.isNotExpired() && !Thread.interrupted()) {
            ThreadUtils.sleep(100);
        }
    }
}
