/*
 * Models a phi function at the start of a block, either for a variable declaration or for a field
 * phi key; the constructor sets exactly one of the two and leaves the other null. Arguments are
 * kept as a map from each SSA variable to its supplying positions in the block's predecessor list.
 * One variable arriving from several predecessors therefore has a single entry. The defined
 * variable is set separately after construction.
 */
package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FieldMeta;

import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SSAPhi {

	private final BasicBlock block;
	private final IRVarDecl decl;
	private final SSAGen.PhiKey declssa;
	/**
	 * Insertion order is kept, so arguments print in the order they were first added.
	 */
	private final Map<SSAVar, BitSet> vars;
	private SSAVar def;

	public SSAPhi(BasicBlock block, IRVarDecl varDecl, int numArgs) {
		this.block = block;
		this.decl = varDecl;
		this.declssa = null;
		this.vars = new LinkedHashMap<>(numArgs);
	}

	public SSAPhi(BasicBlock block, SSAGen.PhiKey key, int numArgs) {
		this.block = block;
		this.decl = null;
		this.declssa = key;
		this.vars = new LinkedHashMap<>(numArgs);
	}

	public BasicBlock getBasicBlock() {
		return block;
	}

	public IRVarDecl getDecl() {
		return decl;
	}

	public FieldMeta getFieldMeta() {
		return declssa != null ? declssa.getMeta() : null;
	}

	public SSAVar getFieldInstance() {
		return declssa != null ? declssa.getVar() : null;
	}

	public SSADeclHolder getDeclObject() {
		return decl != null ? decl : declssa;
	}

	public Collection<SSAVar> getVars() {
		return vars.keySet();
	}

	public void setArg(int index) {
		// The argument recorded is whatever SSAVar.getVar yields for this phi and block at call
		// time. Example: calls with 0 and then 2 for the same variable give that variable the bits
		// {0, 2}.
		SSAVar var = SSAVar.getVar(this, block);
		BitSet args = vars.get(var);
		if (args == null) {
			vars.put(var, args = new BitSet());
		}
		args.set(index);
	}

	public boolean isArgFromPred(SSAVar arg, BasicBlock pred) {
		BitSet args = vars.get(arg);
		// The position is looked up with indexOf in the predecessor list, matching the bit
		// positions that setArg uses.
		int index = block.getPreds().indexOf(pred);
		assert index != -1;
		if (args != null && args.get(index)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns null for a variable that is not an argument; the returned bit set is the stored one,
	 * so changing it changes this phi.
	 */
	public BitSet getPredsForArg(SSAVar arg) {
		return vars.get(arg);
	}

	public void setDef(SSAVar def) {
		this.def = def;
	}

	public SSAVar getDef() {
		return def;
	}

	@Override
	public String toString() {
		// Each argument is printed followed by its predecessor bit set, for example "v{0, 2}".
		StringBuilder sb = new StringBuilder(def + " = PHI(");
		String delim = "";
		for (Map.Entry<SSAVar, BitSet> entry : vars.entrySet()) {
			SSAVar var = entry.getKey();
			BitSet args = entry.getValue();
			sb.append(delim);
			delim = ", ";
			sb.append(var != null ? var.toString() : "null");
			sb.append(args.toString());
		}
		sb.append(")");
		return sb.toString();
	}

}
