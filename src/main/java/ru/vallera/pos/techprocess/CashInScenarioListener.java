package ru.vallera.pos.techprocess;

import ru.vallera.pos.check.IntroductionEntity;

/**
 * Callback of a cash-in; supplies the cash-in document to print.
 */
public interface CashInScenarioListener extends DefaultScenarioListener {

	IntroductionEntity requireIntroduction();
}
