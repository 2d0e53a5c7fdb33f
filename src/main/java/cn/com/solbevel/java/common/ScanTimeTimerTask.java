/*
 * A timer task that enforces a scan-time budget by writing end flags into the shared reloading
 * configuration and marking the project. Each run counts up. Once runs divided by four reach two
 * thirds of ScanTime, analysis is flagged as ended; once they reach the full ScanTime, data-flow
 * result analysis is flagged as ended. A per-build skip key can end either phase early. After a
 * phase is flagged, a second counter sets the matching Force flag 40 runs later, and the task
 * cancels itself after the data-flow result force.
 */
package cn.com.solbevel.java.common;

import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ScanTimeTimerTask extends TimerTask {
    private String buildId;
    private AtomicInteger runTimes;
    private AtomicInteger analysisEndTimes;
    private AtomicInteger dataFlowResultEndTimes;

    public ScanTimeTimerTask(String buildId) {
        this.buildId = buildId;
        this.runTimes = new AtomicInteger(0);
        // A value of -1 means the post-timeout counter is idle; run starts it at 0 and advances it
        // only while it is non-negative.
        this.analysisEndTimes = new AtomicInteger(-1);
        this.dataFlowResultEndTimes = new AtomicInteger(-1);

    }

    /**
     * Written from another thread, hence volatile; while true, the analysis timeout is no longer
     * checked.
     */
    private volatile boolean beginDataFlowResult = false;

    public void setBeginDataFlowResult(boolean beginDataFlowResult) {
        this.beginDataFlowResult = beginDataFlowResult;
    }

    @Override
    public void run() {
        runTimes.addAndGet(1);

        // -1 means not counting; once set to 0 the counter keeps growing each run
        if (analysisEndTimes.get() >= 0) {
            analysisEndTimes.addAndGet(1);
        }

        if (dataFlowResultEndTimes.get() >= 0) {
            dataFlowResultEndTimes.addAndGet(1);
        }

        try {
            // 数据流耗时太满
            if (!beginDataFlowResult
                    && !ReloadingConfigHolder.getScanConfiguration()
                            .getBoolean("AnalysisEnd", false)
                    && (runTimes.get() / 4 >= ReloadingConfigHolder
                            .getScanConfiguration().getLong("ScanTime", SkyCSharpConfig.DEFAULT_SCAN_TIME)
                            * 2 / 3
                            || ReloadingConfigHolder.getScanConfiguration()
                                    .getBoolean("AnalysisSkip_" + buildId,
                                            false))) {
                // With ScanTime 60 this fires once runTimes reaches 160, since 160/4 = 40 = 60*2/3
                // in integer arithmetic. It also fires at once if AnalysisSkip_<buildId> is true.
                // The AnalysisEnd check keeps it from firing again while that flag holds.
                ReloadingConfigHolder.getScanConfiguration().setProperty(
                        "AnalysisEnd", true);
                ProjectUtil.getProject().setAnalysisEnd(true);
                ProjectUtil.getProject().addEngineError(
                        "Dataflow Analysis TimeOut", "数据流分析超时");
                analysisEndTimes.set(0);
            }

            // Counting from 0 at the timeout run, this reaches 40 forty runs later (40/4 = 10).
            // Resetting to -1 stops further counting, so the force flag is set once.
            if (analysisEndTimes.get() / 4 >= 10) {
                ReloadingConfigHolder.getScanConfiguration().setProperty(
                        "AnalysisEndForce", true);
                analysisEndTimes.set(-1);
            }

            if (dataFlowResultEndTimes.get() / 4 >= 10) {
                ReloadingConfigHolder.getScanConfiguration().setProperty(
                        "DataFlowResultEndForce", true);
                dataFlowResultEndTimes.set(-1);

                // Cancelling stops all future runs, so the analysis-side counter no longer
                // advances either.
                this.cancel();
            }

            // 数据流耗时太满
            if (!ReloadingConfigHolder.getScanConfiguration().getBoolean(
                    "DataFlowResultEnd", false)
                    && (runTimes.get() / 4 >= ReloadingConfigHolder
                            .getScanConfiguration().getLong("ScanTime", SkyCSharpConfig.DEFAULT_SCAN_TIME)
                            || ReloadingConfigHolder.getScanConfiguration()
                                    .getBoolean(
                                            "DataFlowResultSkip_" + buildId,
                                            false))) {
                // With ScanTime 60 this fires at runTimes 240, or at once if
                // DataFlowResultSkip_<buildId> is true.
                ReloadingConfigHolder.getScanConfiguration().setProperty(
                        "DataFlowResultEnd", true);
                ProjectUtil.getProject().setDataFlowResultEnd(true);
                ProjectUtil.getProject().addEngineError(
                        "Dataflow Result Analysis TimeOut", "数据流结果分析超时");
                dataFlowResultEndTimes.set(0);
            }
        } catch (Exception e) {
            // Any failure, such as a null configuration before init, is logged without its stack
            // trace, and the next run tries again.
            LoggerUtil.getLogger().error("扫描配置错误");
        }
    }
}
