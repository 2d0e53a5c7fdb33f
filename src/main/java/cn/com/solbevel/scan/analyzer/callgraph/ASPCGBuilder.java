/*
 * Resolves calls made from ASP or VBScript on a type in a namespace starting with "~ffy~extern~"
 * to VB6 methods of the same name, in classes that share the type's simple name. After the prefix
 * is stripped, the rest of the namespace is matched as a suffix against each candidate's
 * namespace. Matching candidates outrank those where either namespace is empty. All chosen methods
 * become one family of indirect targets with equal confidence. The family is sorted and indexed
 * before it is appended to the caller's list.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.BackEndNameTable;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.util.fset.FList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ASPCGBuilder implements IndirectCallGraphBuilder.Target {
  
  public void addTargetsForCall(List<CallTarget> targets, CallTarget callTarget) {
    
    FunMeta f = callTarget.getTarget();
    if (f.getSourceLanguage() != Language.ASP && f.getSourceLanguage() != Language.VBSCRIPT) {
      return;
    }
    String methodName = f.getSimpleName();
    TypeMeta tm = f.getEnclosingType();
    
    // Only calls on a known enclosing type are handled
    if (tm == null || tm instanceof UnknownTypeMeta) {
      return;
    }
    
    String namespace = tm.getNamespace().getNamespaceName();
    if (!namespace.startsWith("~ffy~extern~")) {
      return;
    }
    
    namespace = namespace.substring("~ffy~extern~".length());
    if (!namespace.isEmpty()) {
      if (namespace.charAt(0) != '.') {
        return;
      }
      namespace = namespace.substring(1);
    }
    
    String classname = tm.getSimpleName();
    BackEndNameTable symbolTable = BackEnd.getInstance().getNameTable();
    FList<TypeMeta> candidates = symbolTable.getTypesByLocalName(classname);
    int bestMetric = -1;
    boolean suffixMatch = false;
    TypeMeta bestMatch = null;
    ArrayList<FunMeta> likelyTargets = new ArrayList<FunMeta>();
    for (TypeMeta candidate : candidates) {
      if (candidate.getSourceLanguage() != Language.VB6) {
        continue;
      }
      Collection<FunMeta> methods = candidate.getFunctions(methodName);
      if (methods == null || methods.isEmpty()) {
        continue;
      }
      int metric = 0;
      String candidateNamespace = candidate.getNamespace().getNamespaceName();
      // A suffix test runs only when both namespaces are non-empty. Otherwise the candidate joins
      // the fallback group.
      if (!namespace.isEmpty() && !candidateNamespace.isEmpty()) {
        if (!candidateNamespace.endsWith(namespace)) {
          continue;
        }
        
        // The first suffix match discards every fallback method gathered so far. From then on,
        // only suffix matches are added.
        if (!suffixMatch) {
          suffixMatch = true;
          // clear all previously found and reset likelyTargets
          likelyTargets = new ArrayList<FunMeta>();
        }
        
        for (FunMeta fm : methods) {
          likelyTargets.add(fm);
        }
      } else {
        // Once a suffix match exists, later fallback candidates are skipped, so the result never
        // mixes the two groups.
        if (suffixMatch) {
          continue;
        }
        
        for (FunMeta fm : methods) {
          likelyTargets.add(fm);
        }
      }
    }
    
    ArrayList<IndirectCallTarget> newTargets = new ArrayList<IndirectCallTarget>();
    for (FunMeta destFm : likelyTargets) {
      // Each target records the whole family size. For example, three likely methods each get size
      // 3 and confidence UNITY.
      newTargets.add(new IndirectCallTarget(callTarget.getCallSite(), destFm, likelyTargets.size(), ConfidenceFactor.UNITY, IndirectCallTarget.Type.ASP_DLL));
    }
    
    // Sorting comes before numbering, so the family indexes 0..n-1 follow CallTargetComparator
    // order rather than discovery order.
    Collections.sort(newTargets, new CallTargetComparator());
    int i = 0;
    for (IndirectCallTarget newTarget : newTargets) {
      newTarget.setFamilyIndex(i++);
    }
    
    targets.addAll(newTargets);
  }
}
