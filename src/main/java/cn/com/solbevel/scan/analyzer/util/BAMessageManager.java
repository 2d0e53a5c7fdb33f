/*
 * Prefixes diagnostic messages with a running sequence number and an indentation depth, then
 * passes them to MessageManager. The plain entry points log only when their static enable flag is
 * set, while the force variants log unconditionally. push and pop adjust a shared depth, so
 * callers must pair them to keep nesting aligned. Every tag produced advances the counter, so
 * messages are numbered in the order their tags were built.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.messaging.MessageManager;

public class BAMessageManager {
	private static int count = 0;
	private static boolean ENABLE_LOG=false;
	private static boolean ENABLE_GATHER_TRACE_LOG=false;
	/**
	 * Zero-pads to five digits by checking how many digits the value has. For example, 7 becomes
	 * 00007 and 123 becomes 00123. Values of 10000 or more are left unpadded.
	 */
	public static String prettyInt2String(int origInt){
		if(origInt/10==0){
			return "0000"+origInt;
		}else if(origInt/100==0){
			return "000"+origInt;
		}else if(origInt/1000==0){
			return "00"+origInt;
		}else if(origInt/10000==0){
			return "0"+origInt;
		}else{
			return origInt+"";
		}
	}
	/**
	 * Works the same way with three digits: 5 becomes 005 and 42 becomes 042.
	 */
	public static String prettySmallInt2String(int origInt){
		if(origInt/10==0){
			return "00"+origInt;
		}else if(origInt/100==0){
			return "0"+origInt;
		}else{
			return origInt+"";
		}
	}
	
	private static int indent = 0;
	private static int threshold = 16;
	private static final int STEP = 1;
	
	public static void push(){
		indent+=STEP;
	}
	
	public static void pop(){
		indent-=STEP;
	}
	
	/**
	 * Emits one space per level, capped at threshold (16), followed by the padded depth. For
	 * example, depth 3 gives three spaces then 003>.
	 */
	private static String indent(){
		StringBuilder stringBuilder=new StringBuilder("");
		for(int i=0;i<indent;i++){
			if(i>=threshold){
				break;
			}
			stringBuilder.append(" ");
		}
		return stringBuilder.toString()+prettySmallInt2String(indent)+">";
	}
	
	public static String getTag(){
		String tag = "BA_TAG["+prettyInt2String(count)+"]"+indent();
		count++;
		return tag;
	}

	public static synchronized  void forceLog(String message){
		MessageManager.log(getTag()+":>"+message);
	}
	public static synchronized void log(String message){
		if(ENABLE_LOG){
			forceLog(message);
		}
	}
	public static synchronized void gatherTraceLog(int traceID,String message){
		if(ENABLE_GATHER_TRACE_LOG){
			MessageManager.log(getTag()+"[gather]@"+traceID+":"+message);
		}
	}

	public static synchronized <T> void gatherTraceLog(T traceID,
			String message) {
		if (ENABLE_GATHER_TRACE_LOG) {
			MessageManager.log(getTag() + "[gather]@" + traceID + ":" + message);
		}
	}
	
	public static synchronized void forceWarnInternal(String message,final Throwable t){
		MessageManager.warnInternal(getTag()+":>"+message,t);
	}
	public static synchronized void warnInternal(String message,final Throwable t){
		if(ENABLE_LOG){
			forceWarnInternal(message,t);
		}
	}
	
	public static synchronized void forceWarnInternal(String message){
		// This variant passes the tag and the text as separate arguments to a numbered message
		// instead of concatenating them.
		MessageManager.warnInternal(20380, new Object[]{getTag(), message});
	}
	public static synchronized void warnInternal(String message){
		if(ENABLE_LOG){
			forceWarnInternal(message);
		}
	}
	
	public static synchronized void newline(int lineCount){
		if(ENABLE_LOG){
			for(int index=0;index<lineCount;index++){
				MessageManager.log("BA_TAG[SPACE]");
			}
		}
	}
}
