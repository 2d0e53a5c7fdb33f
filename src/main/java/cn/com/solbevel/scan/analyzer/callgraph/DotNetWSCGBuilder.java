package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles missing inheritance for DotNet web services.
 * <p/>
 * {@link IndirectCallGraphBuilder}
 * <ul>
 * <li> checks if we are trying to resolve a method call on a WS proxy class that looks like
 * a service method.
 * <li> attempts to find the codebehind file for the class, and if it finds something, it determines
 * which class it is from (the class whose source file name ends with the service file name plus cs or vb).
 * <li> Attempts to find the method on the real class.
 * <li> returns that method if it is found.
 * </ul>
 */
public class DotNetWSCGBuilder implements IndirectCallGraphBuilder.Target {

  @Override
  public void addTargetsForCall(List<CallTarget> targets, CallTarget callTarget) {
    FunMeta fm = callTarget.getTarget();
    // Unresolved or unknown targets have no enclosing proxy type to map, so they add nothing.
    if (fm == null || fm instanceof UnknownFunMeta) {
      return;
    }

    TypeMeta tm = fm.getEnclosingType();
    if (tm == null) {
      return;
    }

    // Builds the proxy-to-real-class map on the first call only; later calls return at once.
    buildWsMap();

    TypeMeta wsTm = wsClassMap.get(tm);
    if (wsTm == null) {
      return;
    }

    FunMeta wsFm;
    MessageManager.log("Trying to locate: " + fm + "; in WS type: " + wsTm);
    wsFm = getMatchingWSMethod(fm, wsTm);
    if (wsFm != null) {
      MessageManager.log("Resolved WS method: " + wsFm);
      // The edge is recorded as index 0 of a family of size 1 with unity confidence, since at most
      // one WS method is added per call.
      targets.add(new IndirectCallTarget(callTarget.getCallSite(), wsFm, 0, 1, DOT_NET_WS_CALL_CONFIDENCE, IndirectCallTarget.Type.DOTNET_WEBSERVICE));
    }
  }

  /**
   * Matches a method by its simple name plus the part of its unique name from the first '^' on.
   * For example,
   * "System~Web~Services~Protocols~WebClientProtocol~~set_Url~System~Web~Services~Protocols~WebClientProtocol^System~String^"
   * yields the suffix "^System~String^". A candidate matches only when its suffix is the same
   * string. The first matching candidate is returned, or null if none matches.
   */
  private FunMeta getMatchingWSMethod(FunMeta fm, TypeMeta wsTm) {

    String name = fm.getSimpleName();
    String toMatch = fm.getUniqueName();
    // Cutting at "~~name~" first means the '^' search starts after the method name.
    int idx = toMatch.indexOf("~~" + name + "~");
    toMatch = toMatch.substring(idx);
    idx = toMatch.indexOf("^");
    toMatch = toMatch.substring(idx);

    MessageManager.log("Suffix: " + toMatch);

    for (FunMeta choice : wsTm.getLocalFunctions(name)) {
      String choiceSuffix = choice.getUniqueName();
      idx = choiceSuffix.indexOf("~~" + name + "~");
      idx = choiceSuffix.indexOf("^");
      // Candidates whose unique name has no '^' cannot be compared and are skipped.
      if (idx == -1) {
        continue;
      }
      choiceSuffix = choiceSuffix.substring(idx);
      MessageManager.log("trying suffix: " + choiceSuffix);
      if (
          choiceSuffix.equals(toMatch)
          ) {
        return choice;
      }
    }
    return null;
  }

  /**
   * Looks up the SoapHttpClientProtocol type lazily and retries the lookup on each call while it
   * is still unknown, so declarations seen before that type is available are simply not recorded.
   * The method is synchronized because it updates static state shared by all callers.
   */
  static synchronized void checkWSProxyConstructor(IRFunDecl fd) {
    if (
        soapHttpClientProtocol == null
        || soapHttpClientProtocol instanceof UnknownTypeMeta) {
      soapHttpClientProtocol = NameTable.getBACKEND().getType("System.Web.Services.Protocols.SoapHttpClientProtocol", Language.CSHARP);
    }

    if (soapHttpClientProtocol instanceof UnknownTypeMeta) {
      return;
    }
    
    // Declarations without a body cannot contain a set_Url call, so they are not recorded.
    if (fd.getBody() == null) {
      return;
    }

    FunMeta fm = fd.findFunMeta();
    if (
        fm.isConstructor() &&
        fm.getEnclosingType() != null &&
        fm.getEnclosingType().isA(soapHttpClientProtocol)
        ) {
      wsProxyInits.add(fm);
    }
  }

  /**
   * Synchronized with checkWSProxyConstructor on the class lock, so the set of proxy constructors
   * cannot change while the map is being built.
   */
  private static synchronized void buildWsMap() {
    if (wsClassMap != null) { return; } // already initialized

    wsClassMap = new HashMap<TypeMeta, TypeMeta>();

    for (FunMeta fm : wsProxyInits) {
      IRFunDecl fd = fm.getDecl();
      final List<String> codeBehindFiles = new ArrayList<String>();
      IRVisitorAdapter visitor = new IRVisitorAdapter() {
        @Override
        public Object visit(IRFunCall fc, Object data) {
          if (fc.getParent() instanceof IRCallStmt && fc.getUniqueName().equals("System~Web~Services~Protocols~WebClientProtocol~~set_Url~System~Web~Services~Protocols~WebClientProtocol^System~String^")) {
            fc.getArg(1);
            ConstantValue arg1Val = fc.getArg(1).getConstantValue();
            if (arg1Val != null) {
              String url = arg1Val.toString();
              int idx = url.indexOf("http://");
              if (idx != -1) {
                String file = url.substring(url.lastIndexOf("/"));
                file += ".";
                codeBehindFiles.add(file);
              }
            }
          }
          return null;
        }
      };

      fd.getBody().accept(visitor, null);
      if (codeBehindFiles.isEmpty()) {
        continue;
      }
      // Only the first URL found in a constructor is used; any later set_Url constants are
      // ignored.
      String codeBehind = codeBehindFiles.get(0);
      MessageManager.log("Found codebehind file: " + codeBehind + "; for: " + fm.getEnclosingType());

      if (codeBehind == null) {
        continue;
      }

      // The name is lowercased, and backslashes become slashes, to line up with the lowercased
      // source file names compared in locateTypeInFile.
      TypeMeta tm = locateTypeInFile(codeBehind.toLowerCase().replace('\\', '/'));

      MessageManager.log("*** Found realClass: " + tm + "; for: " + fm.getEnclosingType());
      if (tm == null) {
        continue;
      }

      wsClassMap.put(fm.getEnclosingType(), tm);
    }
  }

  /**
   * Scans every type in the backend, taking as its source file the first local function
   * declaration whose file's last component ends in ".cs" or ".vb". Types without such a function
   * are skipped. The method returns the first type whose file ends with fileName plus "cs" or
   * "vb", or null if none does.
   */
  private static TypeMeta locateTypeInFile(String fileName) {
    for (TypeMeta tm : NameTable.getBACKEND().getAllTypes()) {
      String srcFile = null;
      IRFunDecl someFunc = null;
      for (FunMeta fm : tm.getLocalFunctions()) {
        if (fm.getDecl() == null) {
          continue;
        }

        someFunc = fm.getDecl();
        srcFile = someFunc.getSourceInfo().getFile().getLastComponent().toLowerCase();
        if (
            srcFile.endsWith(".cs")
            || srcFile.endsWith(".vb")
           ) {
          break;
        }
        // Resets the name so that a function from some other kind of file does not count as the
        // type's source.
        srcFile = null;
      }

      if (someFunc == null || srcFile == null) {
        continue;
      }

      MessageManager.log("*** looking for type: " + tm + " in file: " + srcFile);
      if (
        srcFile.replace('\\', '/').endsWith(fileName + "cs")
        || srcFile.endsWith(fileName + "vb")
        ) {
        MessageManager.log("*** Found class: " + tm + " for: " + fileName);
        return tm;
      }
    }

    return null;
  }

  private static TypeMeta soapHttpClientProtocol = null;
  private static Set<FunMeta> wsProxyInits = new HashSet<FunMeta>();
  /**
   * Stays null until buildWsMap runs; after that, a non-null value marks the map as final.
   */
  private static Map<TypeMeta, TypeMeta> wsClassMap;

  private static final ConfidenceFactor DOT_NET_WS_CALL_CONFIDENCE = ConfidenceFactor.UNITY;
}
