package cn.drasalio.android.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a method found at run time, for APIs that are missing on some platform versions.
 */
public final class JavaCalls {

    private JavaCalls() {
    }

    /**
     * Calls the public method called methodName of receiver (or of its supertypes) whose
     * parameters take args; a null arg fits any non-primitive parameter.
     *
     * @return what the method returned
     * @throws NoSuchMethodException when no such method exists
     * @throws Exception whatever the method itself throws
     */
    public static Object callMethodOrThrow(Object receiver, String methodName, Object... args) throws Exception {
        if (args == null) {
            args = new Object[0];
        }
        for (Method method : receiver.getClass().getMethods()) {
            if (method.getName().equals(methodName) && fits(method.getParameterTypes(), args)
                    && !Modifier.isStatic(method.getModifiers())) {
                try {
                    return method.invoke(receiver, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof Exception) {
                        throw (Exception) cause;
                    }
                    throw e;
                }
            }
        }
        throw new NoSuchMethodException(receiver.getClass().getName() + "." + methodName);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(arg)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }
}
