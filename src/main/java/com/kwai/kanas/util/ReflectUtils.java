/*
 * Calls a public method by name on an object, matching overloads by argument count and runtime
 * types, and folds every failure into a null result.
 */
package com.kwai.kanas.util;

import java.lang.reflect.Method;

public class ReflectUtils {

    /**
     * Calls the public method name on target whose parameters take args (a boxed argument matches
     * its primitive parameter), so getDeviceId(int) is found beside getDeviceId(). Returns the
     * result, or null for a null target, no matching method or a failed call.
     */
    public static Object invokeMethod(Object target, String name, Object... args) {
        if (target == null) {
            return null;
        }
        // getMethods lists public methods, inherited ones included, in no fixed order; the first
        // one that accepts the arguments is called.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                try {
                    // A void method, a null return and a thrown exception all come back as null,
                    // so null alone does not tell them apart.
                    return method.invoke(target, args);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        // Arity first: args (0) never match getDeviceId(), since 0 parameters is not 1.
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A primitive parameter is compared as its box, so an Integer fits int; there is no
            // widening, so an Integer does not fit long.
            Class<?> type = types[i].isPrimitive() ? box(types[i]) : types[i];
            // A null argument fits any reference parameter but no primitive one, since invoke
            // cannot unbox null.
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * void.class is primitive too but is never a parameter type, so char is the only case left
     * after the seven checks.
     */
    private static Class<?> box(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        if (primitive == short.class) return Short.class;
        if (primitive == byte.class) return Byte.class;
        return Character.class;
    }
}
