package ru.pelraro.mrgservice.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Reflection helpers for optional classes. Failures are logged, or thrown when THROW_EXCEPTIONS is set.
 */
public final class MRGSReflection {
    public static boolean THROW_EXCEPTIONS = false;

    private MRGSReflection() {
    }

    public static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    public static Object getField(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable throwable) {
                handle("getField " + name, throwable);
                return null;
            }
        }
        handle("getField " + name, new NoSuchFieldException(name));
        return null;
    }

    /**
     * Creates an instance through the public no-arg constructor.
     */
    public static Instance createInstance(String className) {
        try {
            return new Instance(Class.forName(className).getConstructor().newInstance());
        } catch (Throwable throwable) {
            handle("createInstance " + className, throwable);
            return new Instance(null);
        }
    }

    /**
     * Creates an instance through the declared no-arg constructor, whatever its access.
     */
    public static Instance createDeclaredInstance(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return new Instance(constructor.newInstance());
        } catch (Throwable throwable) {
            handle("createDeclaredInstance " + className, throwable);
            return new Instance(null);
        }
    }

    private static void handle(String what, Throwable throwable) {
        if (THROW_EXCEPTIONS) {
            throw new RuntimeException("MRGSReflection " + what + " failed", throwable);
        }
        MRGSLog.vp("MRGSReflection " + what + " failed: " + throwable);
    }

    public static final class Instance {
        private final Object instance;

        Instance(Object instance) {
            this.instance = instance;
        }

        public Object invokeMethod(String name, Class<?>[] types, Object... args) {
            if (instance == null) {
                return null;
            }
            try {
                Method method = instance.getClass().getMethod(name, types);
                return method.invoke(instance, args);
            } catch (Throwable throwable) {
                handle("invokeMethod " + name, throwable);
                return null;
            }
        }

        public Object getOriginalInstance() {
            return instance;
        }
    }
}
