package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPath;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.vector.PassthroughNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.ParameterLocation;

import java.util.Iterator;

/**
 *  A TPN that is used to model Map.put and Map.get.
 *
 *  Consider `m.put(k,v)'.
 *  Given an assignment `m[k] = v' where '[]' being passthrough methods like put,
 *  and '=' being passthrough methods like get, `v' can flow to 'm[k]' while k is resolvable but may not. In the latter case,
 *  lazy keys are introduced to deal with the dynamic key.
 *
 *  Example: m[k] = v <=> `m.put(k,v)'
 *  <pre>
  *  m[k] = v
 *
 *  h[m[k]] = 0
 *  ~
 *  h.put(m[k], 0)
 *  h.put(m.get(k), 0)
 *  ~
 *  InOutCallTPN(call=h.put(x,0), in=lazy(m[k]))
 *  ::
 *  InOutCallTPN(call=m.put(k,v), in=v->lazy(m[k]))
 *  ::
 *  InOutCallTPN(call=m.put(k,v), in=v->lazy(m[lazy(k)]))
 *  ::
 *  v
 *  </pre>
 *
 *  Lazy keys can be resolved upon found assignments, namely: m[a]=v ... h[d]=b ... m[c]=x
 *  will result in two MapCallTPNs with respective keys a,c and thus preserve the most of precision.
 */
public class MapCallTPN extends InOutCallTPN{

    // key==null <=> Lazy key
    private final ConstantValue key;
    /**
     * The parent's thisTypeMeta is private, so it is computed again here from the same call site.
     */
    private final TypeMeta thisTypeMeta;

    /**
     * The reason is kept only when subpath is the shared EMPTYPATH instance, checked by reference;
     * any other subpath passes null. isAliasing is always true, and no flag transformation is
     * given.
     */
    public MapCallTPN(TPNFactory fact, CallTarget target, FunMeta context, IRFunCall callSite, Reason<? extends SKYRule> reason, ParameterLocation in, ParameterLocation out, SourceLocation reportingLocation, TaintPath subpath, ConstantValue key){
        super(fact,
                target,
                context,
                callSite,
                subpath==TaintPath.getEMPTYPATH()?reason:null,
                in,
                out,
                reportingLocation,
                subpath,
                true,
                null);

        this.key = key;
        this.thisTypeMeta = TaintNode.getThisTypeMeta(callSite);
    }

    @Override
    public TaintNode getTaintNode() {
        return getTaintNode(key);
    }



    /**
     * resolvedKey is handed down to every nested MapCallTPN, so all lazy keys in the subtree are
     * replaced by the same key. Plain sub nodes build their own node unchanged.
     */
    private TaintNode getTaintNode(ConstantValue resolvedKey) {
        ParameterLocation resIn = eval(in, resolvedKey), resOut = eval(out,resolvedKey);

        FunMeta callee = call!=null? call.getCallee(): null;
        PassthroughNode result = new PassthroughNode(nst, callee, call, callName, getContext(),
                getReason(), resIn, resOut, reportingLocation, secondaryLocation, getTaintFlagSource(), thisTypeMeta, inDescirption, outDescirption);


        TaintPath subpath = getSubPath();

        // With a real subpath, confidence comes from the call target. With the empty path it comes
        // from the key: a null (lazy) key gives DATAFLOW_MAP_KEY_UNRESOLVED, a known key gives
        // UNITY.
        if(subpath != TaintPath.getEMPTYPATH()){
            for (TaintPathNode tn : subpath) {
                if(tn.isVisible()){
                    if(tn instanceof MapCallTPN){
                        result.addSubNode(((MapCallTPN) tn).getTaintNode(resolvedKey));
                    }
                    else result.addSubNode(tn.getTaintNode());
                }
            }
            result.setConfidence(getCallTargetConfidence());
        }
        else result.setConfidence(getKeyConfidence(resolvedKey));

        return result;
    }

    private ConfidenceFactor getCallTargetConfidence(){
        return getNodeConfidence();
    }

    private ConfidenceFactor getKeyConfidence(ConstantValue key){
        return key==null? ConfidenceFactor.DATAFLOW_MAP_KEY_UNRESOLVED: ConfidenceFactor.UNITY;
    }

    /**
     * The key factor is applied once, at this level; nested MapCallTPNs contribute only their
     * context-less value. E.g. call target 0.9, a plain sub node 0.8 and a nested MapCallTPN worth
     * 0.5 give 0.36. That is then multiplied by the unresolved-key factor when key is null.
     */
    @Override
    public float getConfidence() {
        return getContextLessConfidence()*getKeyConfidence(key).getValue();
    }

    private float getContextLessConfidence(){
        float conf = getCallTargetConfidence().getValue();
        for(TaintPathNode tpn: getSubPath()){
            if(tpn instanceof MapCallTPN){
                conf *= ((MapCallTPN) tpn).getContextLessConfidence();
            }
            else{
                conf *= tpn.getConfidence();
            }
        }
        return conf;
    }

    // 用解析出的key替换访问路径中的lazy key
    private static ParameterLocation eval(ParameterLocation pl, ConstantValue resolvedKey){
       // Returns pl itself when there is no lazy key. Otherwise it rebuilds the path from IDENTITY
       // in the same selector order, swapping each LAZY_MAP_KEY for a map key built from
       // resolvedKey.
       if(!containsLazyKey(pl))
           return pl;
       else {
           AccessPath resolved = AccessPath.IDENTITY;
           for(AccessPath.Selector sel: pl.getAccessPath()){
               if(sel != AccessPath.LAZY_MAP_KEY)
                   resolved = resolved.compose(sel);
               else resolved = resolved.compose(AccessPath.getMapKey(resolvedKey));

           }

           return new ParameterLocation(pl.getParameter(), resolved);
       }
    }

    private static boolean containsLazyKey(ParameterLocation pl){
        // Selectors are matched by reference against the LAZY_MAP_KEY singleton, the same test
        // that eval uses.
        Iterator iterator = ((Iterable) pl.getAccessPath()).iterator();
        while(iterator.hasNext()){
            AccessPath.Selector sel = (AccessPath.Selector) iterator.next();
            if(sel==AccessPath.LAZY_MAP_KEY){
                return true;
            }
        }
        return false;
    }
}
