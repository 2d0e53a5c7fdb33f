/*
 * Reports overall scan progress as a logged percentage, using static shared state. Each Proportion
 * stage has a start offset and a weight on a 0..1 scale. start selects a stage. After that, either
 * click (step mode, counts against a total) or change (completed over completed plus remaining)
 * raises the fraction done within that stage. end moves the offset to the stage's end.
 * printProcess adds offset plus fraction times weight and logs only when the result has grown.
 */
package cn.com.solbevel.java.progress;

import cn.com.solbevel.java.util.LoggerUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicLong;

public class ProgressUtil {

	/**
	 * The first constructor argument is the stage's start and the second its weight. Each start
	 * equals the previous start plus its weight, for example NINTH 0.08 + 0.03 = TENTH 0.11, and
	 * RESULT ends at exactly 1.0. The declaration order differs from the ordinal labels in the
	 * comments.
	 */
	public enum Proportion {
		FIRST(0.0, 0.06),					//一、初始化阶段（0.00-0.06）
		FIFTH(0.06, 0.01),					//5、（内部）IR构建（0.06-0.07）
		EIGHTH(0.07, 0.01),					//8、（内部）IR构建（0.07-0.08）
		NINTH(0.08, 0.03),					//9、（内部）IR构建（0.08-0.11）
		TENTH(0.11, 0.06),					//10、（内部）IR构建（0.11-0.17）
		THIRTEENTH(0.17, 0.02),				//13、（内部）IR构建（0.17-0.19）
		FOURTEENTH(0.19, 0.03),				//14、（内部）SSA构建（0.19-0.22）
		FIFTEENTH(0.22, 0.06),				//15、（内部）SSA采用支配树算法构建（0.22-0.28）
		SIXTEENTH(0.28, 0.05),				//16、（内部）SSA构建（0.28-0.33）
		ELEVENTH(0.33, 0.06),				//11、清除并合并表达式（0.33-0.39）
		CONTENT(0.39, 0.03),				//二、内容级扫描引擎（0.03）
		CONFIG(0.42, 0.03),					//三、配置级扫描引擎（0.03）
		SEMANTIC(0.45, 0.01),				//四、语义级扫描引擎初始化（0.01）
		STRUCTURAL(0.46, 0.04),				//结构级扫描引擎（0.04）
		STRUCTURALCOMPLETE(0.50, 0.04),		//结构级完成（0.50-0.54）
		NULLPTR(0.54, 0.01),				//空指针分析（0.01）
		STATEFUL(0.55, 0.08),				//状态级扫描引擎（0.08）
		ENTRYPOINT(0.63, 0.02),				//EP（0.63-0.65）
		TAINTPROPAGATION(0.65, 0.25),		//TP的构建（0.65-0.90）
		TAINTPROPAGATIONCOMPLETE(0.90, 0.09),//TP扫描（0.90-0.99）
		RESULT(0.99, 0.01);					//结果输出（0.01）

		private double proportionValue;

		private double passedStage;

		public double getPassedStage() {
			return passedStage;
		}

		public double getProportionValue() {
			return proportionValue;
		}

		Proportion(double passedStage, double proportionValue) {
			this.passedStage = passedStage;
			this.proportionValue = proportionValue;
		}

	}
	//构成部分：已通过的阶段，当前百分比，当前占比（权重）
	private static volatile double passedStage = 0D;			//已通过的阶段
	private static volatile double currentProcess = 0D;			//当前百分比
	private static volatile Proportion currentProportion;		//当前占比
	private static volatile boolean isStep = true;				//步骤
	private static volatile double currentStepTotalCount = 0D;		//初始化循环次数
	private static volatile AtomicLong currentStepCount = new AtomicLong(0);	//通知的循环次数


	/**
	 * 设置一个总数，显示百分比
	 * @param proportion
	 * @param stepTotalCount
	 */
	public static void start(Proportion proportion, double stepTotalCount) {
		// Step mode: the fraction within the stage becomes clicks divided by stepTotalCount,
		// counted on a fresh counter.
		currentProportion = proportion;
		passedStage = currentProportion.getPassedStage();
		currentProcess = 0D;
		isStep = true;

		currentStepTotalCount = stepTotalCount;
		currentStepCount = new AtomicLong(0);
		printProcess(true);
	}

	/**
	 * +1
	 */
	public static void click() {
		click(1);
	}

	/**
	 * +count
	 * @param count
	 */
	public static void click(int count) {
		// With a total below 1, clicks are still counted but never become a fraction, which avoids
		// dividing by zero.
		if (isStep == false) return;//如果不是步骤模式，直接不管

		currentStepCount.getAndAdd(count);
		if (currentStepTotalCount < 1) return;
		double process = (currentStepCount.get() / currentStepTotalCount);
		// The fraction only moves forward and never above 1. For example, with a total of 200, 50
		// clicks give 0.25; a count past 200 gives more than 1 and is ignored, so the stage stays
		// at its last value.
		if (currentProcess < process && process <= 1) {
			currentProcess = process;
			printProcess();
		}
	}


	/**
	 * 设置好占比
	 * @param proportion
	 */
	public static void start(Proportion proportion) {
		currentProportion = proportion;
		passedStage = currentProportion.getPassedStage();
		currentProcess = 0D;
		isStep = false;
		printProcess(true);
	}

	public static void end() {
		// end must follow a start, because it reads the current stage before clearing it. Once
		// cleared, printProcess uses only the stage's end offset.
		passedStage = currentProportion.getPassedStage() + currentProportion.getProportionValue();
		currentProportion = null;
		printProcess(true);
	}


	/**
	 * 流程百分比依照这个接口更新  change
	 * @param complete 已完成数
	 * @param alive 未处理数
	 */
	public static void change(double alive, double complete) {
		if (isStep) return;		//如果是步骤模式，直接不管
		if (alive < 1) return; 	//未处理数小于1，直接返回
		if (complete < 1) return; //已完成数小于1，直接返回
		// Example: alive 30 and complete 10 give 10 / 40 = 0.25. When nothing is left alive the
		// call returns early, so the stage only reaches its end offset through end.
		double process = (complete / ( complete + alive));
		if (currentProcess < process && process <= 1) {
			currentProcess = process;
			printProcess();
		}
	}


	/**
	 * Holds the last logged percentage on a 0 to 100 scale; both printing paths share it.
	 */
	private static double passedPrintProcess = 0D;//全局变量，控制重复打印
	private static final float PRINT_THRESHOLD =  0.1F;

	private static void printProcess() {
		printProcess(false);
	}
	private static void printProcess(boolean force) {
		double currentRealProcess = 0D;

		//没有当前占比时只取已通过的阶段
		if (currentProportion == null) {
			currentRealProcess = passedStage;
		} else {
			// Example: TENTH (start 0.11, weight 0.06) at fraction 0.5 gives 0.11 + 0.03 = 0.14,
			// which is logged as 14.00%.
			currentRealProcess = passedStage + currentProcess * currentProportion.getProportionValue();
		}

		currentRealProcess *= 100; //计算百分比

		//current > passed
		//百分比防重打印
		if ((force && (currentRealProcess > passedPrintProcess)) //对照上一个进度，如果force == true并且当前的进度还未达到上一个进度，不打印
					||
			(currentRealProcess - passedPrintProcess >= PRINT_THRESHOLD)) {//重复打印阈值
			// The comparison is repeated under the class lock, so logged values strictly increase
			// even when callers run concurrently. FLOOR rounding keeps the shown figure from
			// exceeding the real one, for example 14.999 prints as 14.99.
			synchronized(ProgressUtil.class) {
				if (currentRealProcess > passedPrintProcess) {
					DecimalFormat decimalFormat = new DecimalFormat("0.00");
					decimalFormat.setRoundingMode(RoundingMode.FLOOR);
					LoggerUtil.getLogger().info(("progress:" + decimalFormat.format(currentRealProcess) + "%"));
					passedPrintProcess = currentRealProcess;
				}
			}
		}
	}

}
