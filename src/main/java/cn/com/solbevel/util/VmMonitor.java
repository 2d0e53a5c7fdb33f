/*
 * Renders a text report of JVM management beans, choosing which kinds to include from an EnumSet
 * of MXBeanType. printMXBeans visits the bean kinds in a fixed order and hands each single bean,
 * or each element of a bean list, to writeMXBean. writeMXBean turns the bean into a name-to-string
 * map through listBean and storeAttribute, strips keys excluded for that kind unless full output
 * is on, and prints the rest sorted by key. Beans implementing DynamicMBean are read through their
 * attribute metadata; others are read by reflectively calling their public no-argument get and is
 * methods. One IndentPrinter is shared through every call, and on normal paths each indent is
 * matched by a dedent.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.messaging.MessageManager;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;

/**
 * Prints out the state of the JVM per mx beans.
 *
 */
public class VmMonitor {

    /**
     * Each constant selects one kind of platform bean and carries the attribute names dropped from
     * its output when full data is off; for example a MEMORY_POOL entry loses Valid and the two
     * threshold-support flags, while constants built with no arguments drop nothing.
     */
    public static enum MXBeanType {
        CLASS_LOADING,
        COMPILATION,
        GARBAGE_COLLECTOR,
        MEMORY_MANAGER,
        MEMORY,
        MEMORY_POOL("CollectionUsageThresholdSupported", "UsageThresholdSupported", "Valid"),
        OPERATING_SYSTEM,
        RUNTIME,
        THREAD("AllThreadIds", "CurrentThreadCpuTimeSupported", "ThreadContentionMonitoringEnabled",
               "ThreadContentionMonitoringSupported", "ThreadCpuTimeEnabled", "ThreadCpuTimeSupported");

        private final Set<String> excludedKeys;

        MXBeanType(final String... excludedKeys) {
            // The varargs array is copied into a HashSet and wrapped unmodifiable, so
            // getExcludedStrings can hand out the set without callers changing it; a constant with
            // no arguments gets an empty set.
            this.excludedKeys = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(excludedKeys)));
        }

        public Set<String> getExcludedStrings() {
            return excludedKeys;
        }
    }

    /**
     * Whether mx data output is disabled; it currently always is.
     */
    public static boolean disableMxData() {
        // Any value other than a case-insensitive "false" counts as disabled, so "TRUE" or "yes"
        // would disable output and only "false" or "False" would enable it.
        final String value = "true";
        return value != null && !"false".equalsIgnoreCase(value);
    }

    private static boolean printFullMxData() {
        // Parsed the same way as disableMxData: any value other than a case-insensitive "false"
        // would turn on full output, which keeps excluded keys and adds per-thread ThreadInfo
        // details.
        final String value = "false";
        return value != null && !"false".equalsIgnoreCase(value);
    }

    /**
     * Prints out the internal state of the JVM according to the values contained in {@code include}.
     *
     * @param include the types of info to print, see {@link MXBeanType} for information.
     * @return the printed mx data
     */
    public static String printMXBeans(final EnumSet<MXBeanType> include) {
        // Buffers the report in memory; the result is an empty string whenever the Writer overload
        // returns early because output is disabled.
        final StringWriter sw = new StringWriter();
        printMXBeans(include, sw);
        return sw.toString();
    }

    /**
     * Prints out the internal state of the JVM to {@code out} according to the values contained in {@code include}
     * <p/>
     * This is off by default.
     *
     * @param include the types of info to print, see {@link MXBeanType} for information.
     * @param out the stream to receive the mx data
     */
    public static void printMXBeans(final EnumSet<MXBeanType> include, final Writer out) {
        boolean disableMxData = disableMxData();

        // Checked before any printer is built, so when disabled nothing is written to out, not
        // even a flush.
        if (disableMxData) {
            return;
        }

        // Kinds are written in this fixed order regardless of how include was built; each helper
        // skips a kind that is not in the set.
        final IndentPrinter printer = new IndentPrinter(out);
        writeMXBean(include, MXBeanType.CLASS_LOADING, ManagementFactory.getClassLoadingMXBean(), ClassLoadingMXBean.class, printer);
        writeMXBean(include, MXBeanType.COMPILATION, ManagementFactory.getCompilationMXBean(), CompilationMXBean.class, printer);
        writeMXBeanList(include, MXBeanType.GARBAGE_COLLECTOR, ManagementFactory.getGarbageCollectorMXBeans(), GarbageCollectorMXBean.class, printer);
        writeMXBeanList(include, MXBeanType.MEMORY_MANAGER, ManagementFactory.getMemoryManagerMXBeans(), MemoryManagerMXBean.class, printer);
        writeMXBean(include, MXBeanType.MEMORY, ManagementFactory.getMemoryMXBean(), MemoryMXBean.class, printer);
        writeMXBeanList(include, MXBeanType.MEMORY_POOL, ManagementFactory.getMemoryPoolMXBeans(), MemoryPoolMXBean.class, printer);
        writeMXBean(include, MXBeanType.OPERATING_SYSTEM, ManagementFactory.getOperatingSystemMXBean(), OperatingSystemMXBean.class, printer);
        writeMXBean(include, MXBeanType.RUNTIME, ManagementFactory.getRuntimeMXBean(), RuntimeMXBean.class, printer);
        writeMXBean(include, MXBeanType.THREAD, ManagementFactory.getThreadMXBean(), ThreadMXBean.class, printer);

        // Flushes the shared printer once after all kinds are written; out itself is not closed
        // here.
        printer.flush();
    }

    private static <T> void writeMXBeanList(final EnumSet<MXBeanType> include, final MXBeanType type,
            final List<T> mxBeans, Class<T> mxInterface, final IndentPrinter printer) {
        // The header and indent come only after this check, so an excluded list kind prints
        // nothing, while an included kind with an empty list still prints a header such as
        // [GarbageCollectorMXBeans].
        if (!include.contains(type)) {
            return;
        }
        printer.println("[" + mxInterface.getSimpleName() + "s]");
        printer.indent();
        for (T mxBean: mxBeans) {
            // Each element repeats the include check, which always passes here because the list's
            // kind was just tested.
            writeMXBean(include, type, mxBean, mxInterface, printer);
        }
        printer.dedent();
    }

    private static <T> void writeMXBean(final EnumSet<MXBeanType> include, final MXBeanType type,
            final T mxBean, Class<T> mxInterface, final IndentPrinter printer) {
        if (!include.contains(type)) {
            return;
        }

        // ManagementFactory.getCompilationMXBean returns null on a JVM without a compilation
        // system, so a null bean is skipped without even a heading.
        if (mxBean == null) {
            return;
        }

        boolean printFullMxData = printFullMxData();

        printer.print(mxInterface.getSimpleName() + ": ");
        final Map<String, String> beanContents = listBean(mxBean);
        // Name is removed from the map and printed on the heading line, so it does not repeat
        // among the sorted keys, giving for example "GarbageCollectorMXBean: " followed by the
        // collector's name.
        if (beanContents.containsKey("Name")) {
            final String name = beanContents.remove("Name");
            printer.print(name);
        }
        if (!printFullMxData) {
            // Removing through keySet edits the map itself, so the kind's excluded attributes are
            // gone before keys are sorted and printed.
            beanContents.keySet().removeAll(type.getExcludedStrings());
        }
        printer.println();
        printer.indent();
        // HashMap order is unspecified, so keys are copied and sorted to keep the output in a
        // stable order between runs.
        final ArrayList<String> keys = new ArrayList<>(beanContents.keySet());
        Collections.sort(keys);
        for (final String key: keys) {
            printer.println(key + ": " + beanContents.get(key));
        }

        // Thread beans also get one block per thread id; a maxDepth of 0 asks getThreadInfo for no
        // stack trace.
        if (mxBean instanceof ThreadMXBean) {
            final ThreadMXBean threadMx = Util.cast(mxBean);
            for (long tid: threadMx.getAllThreadIds()) {
                final ThreadInfo threadInfo = threadMx.getThreadInfo(tid, 0);
                // A thread may end between listing its id and reading its info, in which case no
                // block is printed for it.
                if (threadInfo == null) {
                    // happens, according to javadoc
                    continue;
                }
                printer.println("Thread " + tid + " [" + threadInfo.getThreadName() + "]");
                printer.indent();
                try {
                    // CPU and user times throw UnsupportedOperationException on JVMs without
                    // thread CPU timing, and that line is then omitted; when timing is merely
                    // disabled, -1 is printed instead.
                    printer.println("ThreadCpuTime: " + threadMx.getThreadCpuTime(tid));
                } catch (UnsupportedOperationException e) {}
                try {
                    printer.println("ThreadUserTime: " + threadMx.getThreadUserTime(tid));
                } catch (UnsupportedOperationException e) {}

                if (printFullMxData) {
                    final Map<String, String> tiContents = listBean(threadInfo);
                    // ThreadName is removed because it already appears in the thread's heading
                    // line.
                    tiContents.remove("ThreadName");
                    final ArrayList<String> tikeys = new ArrayList<>(tiContents.keySet());
                    Collections.sort(tikeys);
                    for (final String key: tikeys) {
                        printer.println(key + ": " + tiContents.get(key));
                    }
                }
                printer.dedent();
            }
        }
        printer.dedent();
    }

    /**
     * Adds one attribute as a string only when it can be shown flatly; nulls, other object types
     * and arrays of non-printable components leave no entry.
     */
    private static void storeAttribute(final Map<String, String> data, final String name, final Object value) {
        if (value == null) {
            return;
        }
        final Class<?> valueType = value.getClass();
        if (valueType.isPrimitive() || isPrintableType(valueType)) {
            data.put(name, value.toString());
        }
        else if (valueType.isArray()) {
            // Primitive arrays cannot be cast to Object[], so each gets the matching
            // Arrays.toString overload; for example a long[] holding 1 and 2 becomes "[1, 2]".
            final Class<?> componentType = valueType.getComponentType();
            String valString = null;
            if (isPrintableType(componentType)) {
                Object[] val = Util.cast(value);
                valString = Arrays.toString(val);
            }
            else if (componentType == long.class) {
                long[] val = Util.cast(value);
                valString = Arrays.toString(val);
            }
            else if (componentType == int.class) {
                int[] val = Util.cast(value);
                valString = Arrays.toString(val);
            }
            else if (componentType == boolean.class) {
                boolean[] val = Util.cast(value);
                valString = Arrays.toString(val);
            }
            else if (componentType == short.class) {
                short[] val = Util.cast(value);
                valString = Arrays.toString(val);
            }
            else if (componentType == char.class) {
                char[] val = Util.cast(value);
                valString = Arrays.toString(val);
            }
            else if (componentType == byte.class) {
                byte[] val = Util.cast(value);
                valString = Arrays.toString(val);
            }
            else if (componentType == double.class) {
                double[] val = Util.cast(value);
                valString = Arrays.toString(val);
            }
            else if (componentType == float.class) {
                float[] val = Util.cast(value);
                valString = Arrays.toString(val);
            }
            // valString stays null for other component types, such as nested arrays or beans, and
            // then nothing is stored.
            if (valString != null) {
                data.put(name, valString);
            }
        }
        else if (value instanceof CompositeData) {
            // Only printable items are joined as "key = value " pairs, each followed by a space;
            // for example items committed 10 and used 4 give "committed = 10 used = 4 ".
            final CompositeData composite = Util.cast(value);
            final CompositeType compositeType = composite.getCompositeType();
            final StringBuilder sb = new StringBuilder();
            for (final String k: compositeType.keySet()) {
                final String key;
                final Object v;
                if (!(k instanceof String)) {
                    continue;
                }
                key = k;
                if ((v = composite.get(k)) == null || !isPrintableType(v.getClass())) {
                    // nested types are not printed
                    continue;
                }
                sb.append(key);
                sb.append(" = ");
                sb.append(v.toString());
                sb.append(' ');
            }

            // A composite with no printable items stores no entry rather than an empty string.
            if (sb.length() > 0) {
                data.put(name, sb.toString());
            }
        }
    }

    /**
     * Lists attributes for Mx beans
     */
    private static Map<String, String> listBean(final Object mxBean) {
        final HashMap<String, String> result = new HashMap<>();

        // Every attribute named in the bean's metadata is fetched by name, and a failing attribute
        // is skipped without stopping the rest.
        if (mxBean instanceof DynamicMBean) {
            final DynamicMBean dmxBean = Util.cast(mxBean);
            final MBeanInfo info = dmxBean.getMBeanInfo();
            for (MBeanAttributeInfo attribute: info.getAttributes()) {
                try {
                    storeAttribute(result, attribute.getName(), dmxBean.getAttribute(attribute.getName()));
                } catch (Exception ignored) {
                    // ignore exceptions
                    continue;
                }
            }

            // Returning here skips the reflective getter scan, so dynamic beans are read through
            // their metadata only.
            return result;
        }

        // we want to loop over the interface(s) implemented by the MBean
        final Class<?> mxClass = mxBean.getClass();
        // Methods of a non-public implementation class cannot be invoked from here, so its
        // directly implemented interfaces are scanned instead; a public class is scanned directly.
        final Class[] mxClassUse = Modifier.isPublic(mxClass.getModifiers())
                ? new Class[]{mxClass}
                : mxClass.getInterfaces();

        for (Class<?> cls: mxClassUse) {
            for (Method method: cls.getMethods()) {
                final String key;
                // Keys are getter names with the prefix cut, so getHeapMemoryUsage gives
                // HeapMemoryUsage and isVerbose gives Verbose; getClass gives Class, whose value
                // is not printable and is dropped, and a key already stored from an earlier
                // interface is not read again.
                if ((method.getName().startsWith("get") || method.getName().startsWith("is"))
                        && method.getParameterTypes().length == 0
                        && !Modifier.isStatic(method.getModifiers())
                        && !result.containsKey(key = method.getName().substring(method.getName().startsWith("is") ? 2 : 3))) {
                    storeAttribute(result, key, runGetter(mxBean, method));
                }
            }
        }

        return result;
    }

    /**
     * Allowed value classes whose toString is printed as is; MemoryUsage is listed for its
     * one-line summary, while other object types are left out.
     */
    private static boolean isPrintableType(final Class c) {
        return c == String.class || c == MemoryType.class || c == MemoryUsage.class || c == Integer.class ||
                c == Long.class || c == Short.class || c == Byte.class ||
                c == Double.class || c == Float.class ||
                c == Character.class || c == Boolean.class;
    }

    /**
     * Returns null when the call fails, which storeAttribute treats as absent; an access failure
     * is reported through MessageManager, while an exception thrown by the getter itself is
     * dropped.
     */
    private static Object runGetter(final Object o, final Method getter) {
        try {
            return getter.invoke(o);
        } catch (IllegalAccessException ie) {
            MessageManager.warnInternal("Unexpected exception invoking method " + getter, ie);
        } catch (InvocationTargetException ignored) {
            // a failing getter yields no value
        }
        return null;
    }

    private VmMonitor() {}
}
