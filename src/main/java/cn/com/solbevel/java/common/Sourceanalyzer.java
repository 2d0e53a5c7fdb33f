/*
 * Runs one analysis pass over a list of IR files and renders the results. Each file is wrapped in
 * a loader reference, the back end is initialized with the rule set registered on its dispatcher,
 * and analysis runs. The result phase is then timed and reported. Any failure escaping this
 * sequence is reported and turned into an ExitError with a generic failure code.
 */
package cn.com.solbevel.java.common;

import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.progress.TimeUtil;
import cn.com.solbevel.java.results.ResultsRender;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.cmd.ExitError;
import cn.com.solbevel.scan.cmd.SCAExitCode;
import cn.com.solbevel.scan.ir.util.memory.IRFileLoader;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.Util;

import java.util.Arrays;
import java.util.List;

public class Sourceanalyzer {

	public void runSourceanalyzer(List<IRFile> nstFiles) {

		try {
			try (Timer.Handle ignored = Timer.push("Sourceanalyzer.Run")) {

				IRRef[] frontEndCompilationUnits = Util.cast(new IRRef[nstFiles.size()]);
				int i = 0;
				for (IRFile nstFile : nstFiles) {
					frontEndCompilationUnits[i++] = new IRFileLoader(nstFile);
				}

				BackEnd.initialize();
				// Registration has to come after initialize and before analyze so the rules are in
				// place when analysis starts.
				BackEnd.getInstance().getDispatcher().registerListener(Rules.getRuleSet());

				{
					BackEnd be = BackEnd.getInstance();
					try {
						// An analysis exception is reported here and not rethrown, so result
						// rendering below still runs.
						be.analyze(Arrays.asList(frontEndCompilationUnits));
					} catch (Exception t) {
						MessageManager.error(1, t, t);
					}
				}

				// Timing and progress bracket the result phase; if report throws, the end calls
				// are skipped and the outer handlers convert the failure into ExitError.
				TimeUtil.start(TimeUtil.Part.RESULT);
				ProgressUtil.start(ProgressUtil.Proportion.RESULT);
				// 结果输出
				ResultsRender rr = new ResultsRender();
				rr.report();

				ProgressUtil.end();
				TimeUtil.end();
			}
		} catch (Exception e) {
			MessageManager.error(1, e, e.toString());
			throw new ExitError(SCAExitCode.GENERIC_FAILURE);
		} catch (Throwable e) {
			MessageManager.error(1, e, e.toString());
			throw new ExitError(SCAExitCode.GENERIC_FAILURE);
		}
	}
}
