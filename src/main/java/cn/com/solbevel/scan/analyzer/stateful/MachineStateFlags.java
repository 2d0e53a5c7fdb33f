package cn.com.solbevel.scan.analyzer.stateful;

/**
 * Bit flags for machine states. Each constant is a distinct power of two, so flags can be OR-ed
 * together and tested independently.
 */
@SuppressWarnings("unused")
public interface MachineStateFlags {
	/** Marks the start state of a machine.
	 */ 
	long FLAG_START_STATE = 1L; //bit:0
	/** An error was discovered by transitioning to this state.  Generally, this model can be simplified
	 * if the transition is the TO part of the machine (i.e., it doesn't contain a later FROM).
	 */	
	long FLAG_ERROR_STATE = 2L; //bit:1
	/** If we transition into a state marked with this tag, we end the path there for all states 
	 * which are in this binding map.  This is used in cases where we ASSUME memory is allocated, because
	 * while we're not sure of that, it's better to stop reporting potential memory leaks.
	 */ 
	long FLAG_DO_NOT_PROPAGATE = 4L; //bit:2
}
