/*
 * Writes IR objects to fastjson as small Handle objects instead of their full object graphs.
 * Compilation units, function references, name-table data and namespaces each map to their own
 * handle type, and a variable declared directly in a compilation unit becomes a GlobalVarHandle of
 * its name and unit. Any other IRVarDecl is written field by field through a bean serializer built
 * once in the constructor. Objects of any other type leave the handle null, and that null is
 * passed to serializer.write.
 */
package cn.com.solbevel.java.cache;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.memory.FunDeclRef;
import cn.com.solbevel.scan.metadata.NameTableData;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.util.serialization.CuHandle;
import cn.com.solbevel.scan.util.serialization.FunDeclRefHandle;
import cn.com.solbevel.scan.util.serialization.GlobalVarHandle;
import cn.com.solbevel.scan.util.serialization.Handle;
import cn.com.solbevel.scan.util.serialization.NameTableDataHandle;
import cn.com.solbevel.scan.util.serialization.NamespaceHandle;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.io.IOException;
import java.lang.reflect.Type;

public class NodeHandleSerializer implements ObjectSerializer {

	/**
	 * The bean serializer comes straight from createJavaBeanSerializer instead of the global
	 * lookup, where FastjsonConfig maps IRVarDecl to this class. Writing a local variable
	 * therefore does not route back into this method.
	 */
	public NodeHandleSerializer() {
		SerializeConfig global = SerializeConfig.getGlobalInstance();
		varDeclSerializer = global.createJavaBeanSerializer(IRVarDecl.class);
	}

	private ObjectSerializer varDeclSerializer;
	/**
	 * Captured when the serializer is constructed, so all handles it builds use that BackEnd
	 * instance.
	 */
	private BackEnd world = BackEnd.getInstance();

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
			throws IOException {
		Handle handle = null;
		if (object instanceof IRCompilationUnit) {
			CuHandle cuHandle = new CuHandle((IRCompilationUnit) object, world);
			handle = cuHandle;
		} else if (object instanceof FunDeclRef) {
			FunDeclRefHandle refHandle = new FunDeclRefHandle((FunDeclRef) object, world);
			handle = refHandle;
		} else if (object instanceof NameTableData) {
			NameTableDataHandle dataHandle = new NameTableDataHandle((NameTableData) object, world);
			handle = dataHandle;
		} else if (object instanceof Namespace) {
			NamespaceHandle namespaceHandle = new NamespaceHandle((Namespace) object, world);
			handle = namespaceHandle;
		} else if (object instanceof IRVarDecl) {
			IRVarDecl idref = (IRVarDecl) object;
			IRNode parent = idref.getParent();
			// only globals (declared directly in a compilation unit) are written as handles
			if (!(parent instanceof IRCompilationUnit)) {
				varDeclSerializer.write(serializer, object, fieldName, fieldType, features);
				return;
			}
			IRCompilationUnit cu = (IRCompilationUnit) parent;
			GlobalVarHandle varHandle = new GlobalVarHandle(idref.getName(), cu);
			handle = varHandle;
		}
		serializer.write(handle);
	}

}
