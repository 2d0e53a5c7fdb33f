/*
 * Records wall-clock start and end times for each pipeline Part in static maps and logs them
 * together with durations. start pushes a part onto a stack, and end pops the most recent one, so
 * nested parts must end in reverse order of their starts. A put overwrites any earlier entry, so a
 * part that runs twice reports only its latest times.
 */
package cn.com.solbevel.java.progress;

import cn.com.solbevel.java.util.LoggerUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class TimeUtil {

	public enum Part{
		JSP, 	//整体解析JSP
		RULE, 	//整体解析RULE

		FIRST, 	//第一部分：A.EP；B.Import
		FOURTH, //第四部分 语义标签
		FIFTH, //第五部分 构建IR
		SIXTH,
		SEVENTH,
		EIGHTH, //整体解析，预处理阶段
		NINTH,
		MIDSCRIPT,
		TENTH,
		TWELFTH, //整体解析，第十阶段
		THIRTEENTH, //variable方式
		FOURTEENTH, //SSA
		FIFTEENTH, //支配树算法
		SIXTEENTH,
		ELEVENTH, //十一、整个数据流分析阶段
		SEVENTEENTH,
		CONTENT, //内部分析
		CONFIG, //配置文件解析
		EIGHTEENTH,
		NINETEENTH,
		RESULT, //Result#eval()
		RESULT_FIRST, //第一次分析，数据流分析
		RESULT_SECOND //第二次分析，条件判断
	};

	private static Map<Part, Long> startPartTime = new HashMap<>();
	private static Map<Part, Long> endPartTime = new HashMap<>();

	private static LinkedList<Part> linkedList = new LinkedList<>();

	public static void start(Part currentPart) {
		linkedList.push(currentPart);
		long currentTimeMillis = System.currentTimeMillis();
		startPartTime.put(currentPart, currentTimeMillis);
	}

	public static void end() {
		// Calling end with no open part throws NoSuchElementException from pop.
		Part currentPart = linkedList.pop();
		long currentTimeMillis = System.currentTimeMillis();
		endPartTime.put(currentPart, currentTimeMillis);
	}

	/**
	 * 统计效率
	 */
	public static void record() {
		LoggerUtil.getLogger().info("开始时间记录:");
		for(Map.Entry<Part, Long> entry: startPartTime.entrySet()) {
			Part part = entry.getKey();
			Long time = entry.getValue();
			LoggerUtil.getLogger().info(part.name()+":"+time);
		}
		LoggerUtil.getLogger().info("结束时间记录:");
		for(Map.Entry<Part, Long> entry: endPartTime.entrySet()) {
			Part part = entry.getKey();
			Long time = entry.getValue();
			LoggerUtil.getLogger().info(part.name()+":"+time);
		}

		LoggerUtil.getLogger().info("间隔时间记录:");
		// Durations are listed in enum declaration order, while the raw start and end lists above
		// follow HashMap order. A part with only one of its two times logs a fixed message instead
		// of a duration.
		for(Part part: Part.values()) {
			Long startTime = startPartTime.get(part);
			Long endTime = endPartTime.get(part);
			if(startTime == null && endTime == null) {
				//未记录的部分不输出
			}else if(startTime != null && endTime != null) {
				Long elapsedTime = endTime - startTime;
				LoggerUtil.getLogger().info(part.name()+":"+elapsedTime);
			}else {
				LoggerUtil.getLogger().info("TimeUtil调用对应部分");
			}
		}
	}

	public static String getCurrentTime() {
		// Formats the current local time, to the second, in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

}
