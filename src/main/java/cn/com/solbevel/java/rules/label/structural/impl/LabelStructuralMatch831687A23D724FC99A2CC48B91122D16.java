/*
 * Labels a service method and the contract method it overrides as "WCF_Validation" when an
 * annotation on the contract method has a type whose own functions build an IParameterInspector.
 * match first requires a supertype marked with ServiceContractAttribute. It then pairs each local
 * function with each supertype function it overrides and inspects that function's annotations. For
 * each function of an annotation's type, it runs a fresh inner visitor over the declaration and
 * reads the visitor's flag.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.LabelAccess;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;

import java.util.Set;

public class LabelStructuralMatch831687A23D724FC99A2CC48B91122D16 extends LabelStructuralMatch {

    public LabelStructuralMatch831687A23D724FC99A2CC48B91122D16() {
        this.labelRule = new LabelRule("831687A2-3D72-4FC9-9A2C-C48B91122D16");
    }

    @Override
    public void match(TypeMeta typeMeta, LabelAccess labelAccess) {

        FSet<TypeMeta> supers = typeMeta.getSupers();
        if (!supers.stream().anyMatch(t -> typeMetaAnnotationsContains(t, "System.ServiceModel.ServiceContractAttribute"))) {
            return;
        }

        FList<FunMeta> localFunctions = typeMeta.getLocalFunctions();

        for (FunMeta function : localFunctions) {

            for (TypeMeta aSuper : supers) {
                FList<FunMeta> localFunctions1 = aSuper.getLocalFunctions();
                for (FunMeta localFunc : localFunctions1) {
                    // Only pairs where this function overrides the supertype function go on, and
                    // the annotations read below belong to the overridden function.
                    if (!function.overrides(localFunc))
                        continue;

                    Set<Annotation> annotations = localFunc.getAnnotations();
                    for (Annotation annotation : annotations) {
                        Type annotationType = annotation.getAnnotationType();
                        if (annotationType == null)
                            continue;

                        TypeMeta typeTypeMeta = annotationType.getTypeMeta();
                        if (typeTypeMeta == null)
                            continue;

                        FList<FunMeta> metaLocalFunctions = typeTypeMeta.getLocalFunctions();
                        for (FunMeta metaLocalFunction : metaLocalFunctions) {
                            IRFunDecl decl = metaLocalFunction.getDecl();

                            // A new visitor per declaration keeps one function's flag from
                            // carrying over to the next.
                            LabelStructuralMatch831687A23D724FC99A2CC48B91122D16.MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
                            // Null is passed as data because the visitor only sets its own flag.
                            decl.accept(myNSTVisitorAdapter, null);

                            if (!myNSTVisitorAdapter.isMatch()) {
                                continue;
                            }

                            // Both ends of the override pair are labelled once for each qualifying
                            // function of each annotation type, so the same pair can be labelled
                            // repeatedly.
                            setLabel(labelRule, labelAccess, function, "WCF_Validation");
                            setLabel(labelRule, labelAccess, localFunc, "WCF_Validation");
                        }

                    }


                }
            }


        }
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Starts false, is only ever set to true, and is read through isMatch after the walk.
         */
        private boolean match;

        @Override
        public Object visit(IRFunCall node, Object data) {

            FunMeta primaryFunResolution = node.getPrimaryFunResolution();
            // Accepts constructors and calls named "init^". For any other call only its
            // children are visited.
            if (primaryFunResolution == null || !primaryFunResolution.isConstructor() && !"init^".equals(primaryFunResolution.getSimpleName())) {
                super.defaultVisit(node, data);
                return null;
            }

            // The constructed or initialised type must list IParameterInspector among its
            // supertypes.
            if (!superTypeMetasContains(primaryFunResolution.getEnclosingType(), "System.ServiceModel.Dispatcher.IParameterInspector")) {
                super.defaultVisit(node, data);
                return null;
            }

            match = true;

            // Every branch still descends into children, so a qualifying call nested inside other
            // calls is found as well.
            super.defaultVisit(node, data);
            return null;
        }

        public boolean isMatch() {
            return match;
        }
    }
}
