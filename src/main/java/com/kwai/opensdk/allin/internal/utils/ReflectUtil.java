/*
 * Calls a method by name through reflection. It picks the first declared method whose parameter
 * count and types fit the runtime classes of the given arguments, and primitive parameters accept
 * only their exact wrapper class. Return values are overloaded: the method's non-null result; true
 * when the call returned null or void or no method matched; false when the invoker is null or the
 * call throws an access or invocation exception.
 */
package com.kwai.opensdk.allin.internal.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {

    public static Object invokeMethod(Object invoker, String methodName, Object... params){
        if(invoker == null) return false;
        return invokeMethodOnClass(invoker.getClass(), invoker, methodName, params);
    }

    /**
     * Only methods declared on clazz itself are searched, not inherited ones, and the first match
     * in getDeclaredMethods order wins; that order is unspecified. Every element of params must be
     * non-null, since its runtime class is read.
     */
    public static Object invokeMethodOnClass(Class clazz, Object invoker, String methodName, Object... params){
        // A null varargs array is treated as no arguments.
        if(params == null) params = new Object[0];
        Class[] paramsClazz = new Class[params.length];
        for (int i = 0; i < params.length; i++){
            paramsClazz[i] = params[i].getClass();
        }

        Method matchedMethod = null;
        try{
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    Class<?>[] paramTypes = method.getParameterTypes();
                    if (paramTypes.length != paramsClazz.length) {
                        continue;
                    }
                    boolean match = true;
                    for (int i = 0; i < paramTypes.length; i++) {
                        if (paramTypes[i].isPrimitive()) {
                            if (!isParamAssignable(paramTypes[i], paramsClazz[i])) {
                                match = false;
                                break;
                            }
                        } else {
                            // A reference parameter accepts the argument's class or any of its
                            // supertypes, e.g. an Object parameter matches a String argument.
                            if (!paramTypes[i].isAssignableFrom(paramsClazz[i])) {
                                match = false;
                                break;
                            }
                        }
                    }
                    if (match) {
                        matchedMethod = method;
                        break;
                    }
                }
            }
            if (matchedMethod != null) {
                    // Lets private and protected methods be called.
                    matchedMethod.setAccessible(true);
                    Object object = matchedMethod.invoke(invoker, params);
                    if(object != null){
                        return object;
                    }
            }
            return true;
        }catch (IllegalAccessException | InvocationTargetException exception){
            return false;
        }
    }

    /**
     * Only the exact wrapper matches, with no widening, so Integer does not match long.
     */
    private static boolean isParamAssignable(Class<?> paramType, Class<?> argClass) {
        // Accepts an argument class identical to the primitive type itself.
        if (argClass.isAssignableFrom(paramType)) {
            return true;
        }

        String type = paramType.getName();
        if ("int".equals(type)) {
            return Integer.class.equals(argClass);
        } else if ("boolean".equals(type)) {
            return Boolean.class.equals(argClass);
        } else if ("char".equals(type)) {
            return Character.class.equals(argClass);
        } else if ("byte".equals(type)) {
            return Byte.class.equals(argClass);
        } else if ("short".equals(type)) {
            return Short.class.equals(argClass);
        } else if ("float".equals(type)) {
            return Float.class.equals(argClass);
        } else if ("long".equals(type)) {
            return Long.class.equals(argClass);
        } else if ("double".equals(type)) {
            return Double.class.equals(argClass);
        } else {
            return false;
        }
    }

}
