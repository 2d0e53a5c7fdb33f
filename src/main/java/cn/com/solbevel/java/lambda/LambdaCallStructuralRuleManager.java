/*
 * load returns a new mutable map from rule ID to lambda-call matcher, but as written nothing is
 * put into it, so callers receive an empty map.
 */
package cn.com.solbevel.java.lambda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LambdaCallStructuralRuleManager {

	public static Map<String, LambdaCallStructuralMatch> load() {

		Map<String, LambdaCallStructuralMatch> idAndStructuralMatchMaps =
				new HashMap<>();

		List<Class<? extends LambdaCallStructuralMatch>> lambdaCallStructuralMatchClasses =
				new ArrayList<Class<? extends LambdaCallStructuralMatch>>();
		return idAndStructuralMatchMaps;
	}

}
