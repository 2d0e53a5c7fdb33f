/*
 * Runs every registered transformer over a function's IR, one function at a time and at most once
 * per function. process(FunMeta) brackets the work in beginAllowDirty/endAllowDirty, and
 * process(IRFunDecl) does the real work while holding the function's own lock. For each
 * transformer that agrees to visit, SSA is built, the transformer runs, and a successful change is
 * checked for well-formedness before resetAfterTransforms is called. Listeners hear about
 * functions that changed. A function whose FunMeta no transformer changed goes into
 * NO_NEED_TO_TRANSFORM and is skipped on later calls.
 */
package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.java.common.SkyException;
import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransformerProcessor {

    /*
     * Transformer annotations
     */
    /**
     * Annotation data indicating that the method is currently being transformed.
     */
    private static final AnnotationKey.TransientAnnotationKey<Boolean> IN_PROCESS = new AnnotationKey.TransientAnnotationKey<>(
            AnnotationKey.Identifier.TRANSFORMER_IN_PROCESS);


    /**
     * Transformers run in registration order, so each one sees the IR as left by the ones before
     * it.
     */
    private static final List<IRTransformer> TRANSFORMERS = new ArrayList<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();
    /**
     * Methods which no transformer may possibly apply to.
     */
    private static final Set<FunMeta> NO_NEED_TO_TRANSFORM = Collections.synchronizedSet(new HashSet<FunMeta>());

    static {
        // This runs during class initialisation, before any static method can be called, so this
        // rewriter is always first in the list.
        registerTransformer(new LambdaCallRewriter());
    }

    public static void registerTransformer(IRTransformer transformer){
        TRANSFORMERS.add(transformer);
    }

    public static void registerListener(Listener listener){
        LISTENERS.add(listener);
    }

    public interface Listener {

        void transformed(IRFunDecl function);

    }

    /**
     * True only while process(IRFunDecl) is running on this declaration, since IN_PROCESS is set
     * before the transformers run and removed in its finally block.
     */
    public static boolean isInTransformers(IRFunDecl decl){
        if (decl.getAnnotation(IN_PROCESS)!=null){
            return true;
        }
        return false;
    }

    public static void process(FunMeta fm) {
        ProgressUtil.click();
        IRFunDecl decl = fm.getDecl();
        if (decl !=null) {
            // The finally block makes sure endAllowDirty is called even if processing throws; a
            // FunMeta with no declaration is skipped, but progress is still counted.
            decl.beginAllowDirty();
            try {
                process(decl);
            } finally {
                decl.endAllowDirty();
            }
        }
    }

    public static void process(IRFunDecl function) {
        // Returning here does not mark the function as transformed, so a later call can still
        // process it once the backend is complete.
        if (!NameTable.getBACKEND().isComplete()) {
            return;
        }
          // Locking on the function makes concurrent callers wait; the second one then sees
          // isTransformed and returns at once.
          synchronized (function){
            if (function.isTransformed()){
                return;
            }
            boolean delta = false;
            function.annotate(IN_PROCESS, Boolean.TRUE);

            try {
                // This return still goes through the finally block, so the function is marked
                // transformed.
                if (NO_NEED_TO_TRANSFORM.contains(function.findFunMeta())){
                    return;
                }
                for (IRTransformer t : TRANSFORMERS){
                    if (!t.willVisit(function)){
                        continue;
                    }
                    try {
                        //we must ensure the transformers only run while the SSA is present
                        function.getGenericSsi();
                        // SSA is built again before each transformer, so each one runs with SSA
                        // present even after an earlier transformer's reset.
                        function.buildSSA();
                        boolean transformOK = t.transformFunction(function);
                        if (!transformOK){
                            //transformer was not able to do anything, next one will try
                            continue;
                        }
                        //do sanity check:
                        String checkResults = function.isWellFormed();
                        // A malformed result is reported as error 1389 but still counts as a
                        // change.
                        if (checkResults!=null && !checkResults.isEmpty()) {
                            MessageManager.error(1389, new Object[]{t.getName(), function.getQualifiedName(), checkResults});
                        }
                        delta = true; //indicate there was successful transform

                        function.resetAfterTransforms();

                        //we give the next transformer a chance to run
                    } catch (SkyException fe){
                        MessageManager.handleException(fe);
                    } catch (RuntimeException re){
                        //report and continue with the next transformer
                        MessageManager.warnInternal("Unexpected exception running transformer "+ t.getClass().getName()+" on "+function.getName(), re);
                    } catch (OutOfMemoryError oom){
                        // Out-of-memory is rethrown; any other Throwable is only logged, so the
                        // remaining transformers still run.
                        throw oom;
                    } catch (Throwable t1){
                        LoggerUtil.getLogger().error("Unexpected exception running transformer "+ t.getClass().getName()+" on "+function.getName(), t1);
                    }
                }

            } finally {
                function.removeAnnotation(IN_PROCESS);
                function.setTransformed(true);
                if (delta) {
                    for(Listener l: LISTENERS) {
                        l.transformed(function);
                    }
                } else {
                    NO_NEED_TO_TRANSFORM.add(function.findFunMeta());
                }
            }
        }
    }
}
