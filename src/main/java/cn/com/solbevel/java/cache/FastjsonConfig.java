/*
 * Sets up fastjson process-wide by registering NodeHandleSerializer for IRVarDecl and
 * IRCompilationUnit in the global SerializeConfig and enabling auto-type on the global parser. It
 * then converts function declarations to and from JSON. WriteClassName embeds type names, which
 * parseObject relies on through auto-type to rebuild concrete node classes.
 */
package cn.com.solbevel.java.cache;

import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class FastjsonConfig {

	public FastjsonConfig(BackEnd world) {
		SerializeConfig serializeConfig = SerializeConfig.getGlobalInstance();
		NodeHandleSerializer nodeHandleSerializer = new NodeHandleSerializer();
		serializeConfig.put(IRVarDecl.class, nodeHandleSerializer);
		serializeConfig.put(IRCompilationUnit.class, nodeHandleSerializer);
		ParserConfig parserConfig = ParserConfig.getGlobalInstance();
		parserConfig.setAutoTypeSupport(true);
	}

	/**
	 * Any exception is logged and the initial empty value is returned, so callers get no exception
	 * on failure.
	 */
	public String toJSONString(IRFunDecl funDecl) {
		String test = "";
		try {
			test = JSON.toJSONString(funDecl, SerializerFeature.WriteClassName, SerializerFeature.SortField,
					SerializerFeature.PrettyFormat);
		} catch (Exception e) {
			LoggerUtil.getLogger().error("语法树节点序列化异常", e);
		}

		return test;
	}

	public IRFunDecl parseObject(String text) {
		return JSON.parseObject(text, IRFunDecl.class, Feature.OrderedField);
	}
}
