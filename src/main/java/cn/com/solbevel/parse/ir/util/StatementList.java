package cn.com.solbevel.parse.ir.util;

import cn.com.solbevel.parse.translator.nodes.STStatement;

import java.util.LinkedList;

public class StatementList implements Cloneable {
	private LinkedList<STStatement> stmtList = new LinkedList<STStatement>();
	/**
	 * Insertion cursor: only prepend advances it. After prepend A and prepend B, the list is [A,B]
	 * and pos is 2. Append C then gives [A,B,C], and append D gives [A,B,D,C].
	 */
	private int pos = 0;

	//This version prepends stuff at the current location, and continues moving forward
	public void prepend(STStatement statement) {
		stmtList.add(pos++, statement);
	}

	//This version inserts the statement at the current location without moving forward
	public void append(STStatement statement) {
		stmtList.add(pos, statement);
	}

	public STStatement[] getStatements() {
		STStatement[] result = new STStatement[stmtList.size()];
		stmtList.toArray(result);
		return result;
	}

	public int getNumStatements() {
		return stmtList.size();
	}

	public int getInsertPosition() {
		return pos;
	}

	@Override
	public Object clone() {
		// Statements are cloned one by one, but pos restarts at 0.
		StatementList newsl = new StatementList();

		for (STStatement st : stmtList) {
			newsl.stmtList.add((STStatement) st.clone());
		}

		return newsl;
	}

	public void prepend(StatementList sl) {
		STStatement[] stmts = sl.getStatements();

		for (int i = 0; i < stmts.length; i++)
			prepend(stmts[i]);
	}

	public void remove(STStatement stmt) {
		stmtList.remove(stmt);
	}

}
