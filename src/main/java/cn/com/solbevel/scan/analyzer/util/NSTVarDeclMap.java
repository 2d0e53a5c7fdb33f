/*
 * Multimap from each basic block to the variable declarations it holds, with blocks kept in
 * insertion order and each block's declarations in a sorted, duplicate-free set. dump() writes it
 * to the log.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.util.collections.GMultiMap;

import java.util.LinkedHashMap;
import java.util.TreeSet;

public class NSTVarDeclMap extends GMultiMap<BasicBlock, IRVarDecl> {

	public NSTVarDeclMap() {
		super(TreeSet.class, new LinkedHashMap());
	}

	/**
	 * Logs the declared variables of each block
	 */
	public void dump() {
		for (BasicBlock bb : keySet()) {
			MessageManager.log("  BB" + bb.id());

			for (IRDecl decl : getList(bb)) {
				MessageManager.log("decl variable " + decl.toString());
			}
		}
	}

}
