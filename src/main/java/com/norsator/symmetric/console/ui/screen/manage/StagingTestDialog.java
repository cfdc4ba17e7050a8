/*
 * Runs a staging-area performance test inside the shared performance test dialog, giving the
 * parent the engine name, a "-stage-test" suffix and a title.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.IUIController;

import java.util.List;

import org.norsator.symmetric.io.stage.PerfResult;
import org.norsator.symmetric.io.stage.StagingPerf;

public class StagingTestDialog extends PerformanceTestDialog {
    private static final long serialVersionUID = 1L;
    public StagingTestDialog(IUIController controller) {
        super(controller, controller.getSymmetricEngine().getEngineName(), "-stage-test", 
                "Staging Test");
    }
    @Override
    protected List<PerfResult> runTest() {
        // A new StagingPerf is built on each run over the engine's staging manager, and the dialog
        // passes itself in.
        StagingPerf perf = new StagingPerf(controller.getSymmetricEngine().getStagingManager(), this);
        return perf.run(5);
    }
    @Override
    protected List<PerfResult> getEmptyResults() {
        return StagingPerf.getEmptyResults();
    }
}
