/*
 * Adapts the close-shift listener calls to three handlers given by the caller. Status text and
 * progress are forwarded, and finish runs onFinish whatever documents were created. On error, the
 * retry decision depends on whether a "z_report" document already exists.
 */
package ru.vallera.viki.touch.scenarios.shifts;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import ru.vallera.pos.techprocess.CloseShiftListener;
import ru.vallera.viki.core.scenarios.common.BankErrorScenario;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenario;

public class SimplifiedCloseShift implements CloseShiftListener {
	private final Consumer<String> messageConsumer;
	private final Consumer<Double> percentDone;
	private final Runnable onFinish;

	SimplifiedCloseShift(Runnable onFinish, Consumer<String> messageConsumer, Consumer<Double> percentDone) {
		this.onFinish = onFinish;
		this.messageConsumer = messageConsumer;
		this.percentDone = percentDone;
	}

	@Override
	public boolean errorTryRepeat(Set<String> createdDocuments, Exception e) {
		// Before the z_report exists, the print error is shown and a retry is always requested.
		// After that, the result starts true and turns false only if BankErrorScenario runs its
		// second callback before returning.
		if (!createdDocuments.contains("z_report")) {
			PrintErrorScenario.run(e);
			return true;
		}

		AtomicBoolean result = new AtomicBoolean(true);
		BankErrorScenario.run(e, () -> result.set(true), () -> result.set(false));

		return result.get();
	}

	@Override
	public void showStatus(String status) {
		messageConsumer.accept(status);
	}

	@Override
	public void percentDone(Double percent) {
		percentDone.accept(percent);
	}

	@Override
	public void finish(Set<String> createdDocuments) {
		onFinish.run();
	}
}
