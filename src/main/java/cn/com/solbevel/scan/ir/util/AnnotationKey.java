/*
 * Defines typed keys for node annotations: each key pairs an Identifier with a value type T and a
 * default returned by getDefault, which is null when the one-argument constructor is used. The two
 * nested subclasses decide how keys behave under Java serialization: PersistentAnnotationKey
 * inherits normal serialization, while TransientAnnotationKey refuses it. Serializing an object
 * graph that reaches a transient key therefore fails.
 */
package cn.com.solbevel.scan.ir.util;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class AnnotationKey<T> implements Serializable
{
    private final Identifier key;
    private final T dflt;

    /**
     * The fixed set of annotation identifiers a key can name; each key stores exactly one.
     */
    public enum Identifier implements Serializable
    {
        EXEMPT_FROM_SSA,
        PREPROC_IN_PROGRESS,
        PREPROC_RERUN_NEEDED,
        SSA_CANONICAL_DECL,
        SSA_CANONICAL_NODE,
        SSA_VAR,
        SSA_VAR_INFO,
        UNREACHABLE_BASIC_BLOCKS,
        SINGLE_USE_TEMP_INITIALIZER,
        CANONICAL_DECL,
        TYPE_INFERENCE_LOCATION_ID,
        TYPE_INFERENCE_COMPLETE,
        EXPRESSION_TARGETS,
        BUFFER_SPLICE_SSI,
        BUFFER_SPLICE_SSI_PROC,
        NST_EXPANDER_CREAED,
        NULL_ASSIGNMENT,
        MATCH_INFO,
        NST_WRAPPER_CACHE,
        BIG_ARRAY_INIT,
        FORMAT_STRING,
        AUX_SOURCE_INFO,
        FORTIFY_SOURCE_ANNOTATIONS,
        FROM_MACRO,
        LABEL,
        STRING_LENGTH,
        TYPE_CAST,
        GENERATED_TYPE_CAST,
        DOTNET20_IF_GENERATED,
        DOTNET20_LOCK_BEGIN,
        LIST_SPREAD_ARGUMENT,
        MAP_SPREAD_ARGUMENT,
        NAMED_ARGUMENT,
        CALLS_PROP_RULES_FIRED,
        CALLS_GENERATE_RULES_FIRED,
        PYTHON_THIS_TRANSFORMED,
        TRANSFORMER_IN_PROCESS,
        FUNCTION_MODEL_TARGETS,
        FUNCTION_MODEL_PARAMETER_TYPE,
        DISPATCHER_RULE_MATCH_TYPE,
        GETTER_SETTER_TYPE,
        GETTER_SETTER_IGNORE
    }

    public AnnotationKey(Identifier key)
    {
        this.key = key;
        this.dflt = null;
    }

    public AnnotationKey(Identifier key, T dflt)
    {
        this.key = key;
        this.dflt = dflt;
    }

    public Identifier getId()
    {
        return key;
    }

    public T getDefault()
    {
        return dflt;
    }

    /**
     * The only key kind that can be serialized; TransientAnnotationKey is the
     * non-serializable counterpart.
     */
    public static class PersistentAnnotationKey<V> extends AnnotationKey<V>
        implements Serializable
    {
        public PersistentAnnotationKey(Identifier key)
        {
            super(key);
        }

        public PersistentAnnotationKey(Identifier key, V dflt)
        {
            super(key, dflt);
        }
    }

    public static class TransientAnnotationKey<V> extends AnnotationKey<V>
    {
        public TransientAnnotationKey(Identifier key)
        {
            super(key);
        }

        public TransientAnnotationKey(Identifier key, V dflt)
        {
            super(key, dflt);
        }

        /**
         * Java serialization calls this private hook when writing the object, so throwing here
         * makes ObjectOutputStream reject any graph that holds a transient key.
         */
        private void writeObject(ObjectOutputStream out) throws IOException
        {
            throw new NotSerializableException(getClass().getName());
        }
    }
}
