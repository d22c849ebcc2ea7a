/*
 * Runs the fiscal module's inner diagnostic test on the FM15 port when the device has a printer
 * and FM15 is flagged for diagnostics. Afterwards it marks the diagnostic test complete.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.factory.FactoryModule;

public class FMDiagnosticStep extends AbstractStep {

    private static final Logger log = LoggerFactory.getLogger(FMDiagnosticStep.class);

    public FMDiagnosticStep(String name) {
        super(name);
    }

    @Override
    public boolean isAvailable(StepResult previousStepResult) {
        return DeviceInfo.getInfo().hasPrinter() && previousStepResult.getFM15().isDiagnostic();
    }

    @Override
    public StepResult subAction(StepResult previousStepResult) {
        try {
            // The parameter string depends on whether the fiscal model hasEKLZ. ",2" is appended
            // to it, and progress output is ignored.
            String params = previousStepResult.getProduct().getFiscalModel().hasEKLZ() ? "01111111" : "00011111";
            FactoryModule.processInnerTest(previousStepResult.getFM15().getPort(), params + ",2", s -> {});
        }
        catch (Exception e) {
            log.error("", e);
            throw new RuntimeException(e);
        }

        previousStepResult.setDiagTestComplete();
        return previousStepResult;
    }

    @Override
    public StepResult mergeResult(StepResult previousStepResult, StepResult stepResult) {
        // Ignores the step's own result and marks completion on the previous one.
        return previousStepResult.setDiagTestComplete();
    }
}
