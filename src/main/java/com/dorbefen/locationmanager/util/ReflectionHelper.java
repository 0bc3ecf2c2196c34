/*
 * Wraps Java reflection in small functional interfaces for reading and writing fields, chaining
 * field reads and invoking constructors, and memoizes lookups in static concurrent maps. Field
 * lookups walk up the superclass chain, and accessors and invokers call setAccessible when they
 * are built. Checked reflection failures are rethrown as RuntimeException so lookups can run
 * inside computeIfAbsent. getFieldValue and setFieldValue resolve accessors from the target's
 * runtime class through the same cache that the createFieldAccessor overloads fill.
 * getOrCreateLock hands out one shared Object per string key.
 */
package com.dorbefen.locationmanager.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionHelper {
    /**
     * Holds the per-key Object from getOrCreateLock; computeIfAbsent gives concurrent callers with
     * the same key the same instance.
     */
    public static final ConcurrentHashMap<String, Object> valueCache = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Field> fieldCache = new ConcurrentHashMap<>();
    /**
     * Keys are class name + "." + Arrays.toString(types), e.g. "java.lang.StringBuilder.[class
     * java.lang.String]"; a no-argument lookup ends in ".[]".
     */
    public static final ConcurrentHashMap<String, Constructor<?>> constructorCache = new ConcurrentHashMap<>();
    /**
     * Shared by both createFieldAccessor overloads, so an entry stored by one is returned by the
     * other when their keys match.
     */
    public static final ConcurrentHashMap<String, FieldAccessor> fieldAccessorCache = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface FieldAccessor {
        Object get(Object target);

        /**
         * Only FieldAccessorImpl overrides this, so accessors written as lambdas are read-only.
         */
        default void set(Object target, Object value) {
            throw new UnsupportedOperationException("set not supported");
        }
    }

    @FunctionalInterface
    public interface ConstructorInvoker {
        Object invoke(Object... args);
    }

    @FunctionalInterface
    public interface ChainedAccessor {
        Object invoke(Object target);
    }

    @FunctionalInterface
    public interface ConstantProvider {
        Object invoke(Object... args);
    }

    public static class FieldAccessorImpl implements FieldAccessor {
        public final Field field;

        public FieldAccessorImpl(Field field) {
            this.field = field;
            // Done once here so that later get and set calls can reach private and protected
            // members.
            field.setAccessible(true);
        }

        @Override
        public Object get(Object target) {
            try {
                return field.get(target);
            } catch (IllegalAccessException e) {
                // Only the checked IllegalAccessException is wrapped; unchecked errors from
                // Field.get pass through unchanged.
                throw new RuntimeException("Field get failed: " + field.getName(), e);
            }
        }

        @Override
        public void set(Object target, Object value) {
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Field set failed: " + field.getName(), e);
            }
        }
    }

    public static class ConstructorInvokerImpl implements ConstructorInvoker {
        public final Constructor<?> constructor;

        public ConstructorInvokerImpl(Constructor<?> constructor) {
            this.constructor = constructor;
            constructor.setAccessible(true);
        }

        @Override
        public Object invoke(Object... args) {
            try {
                return constructor.newInstance(args);
            } catch (Exception e) {
                throw new RuntimeException(
                        "Constructor invocation failed: " + constructor + " with "
                                + (args != null ? args.length : 0) + " args", e
                );
            }
        }
    }

    public static class ChainedAccessorImpl implements ChainedAccessor {
        public final FieldAccessor first;
        public final FieldAccessor second;

        public ChainedAccessorImpl(FieldAccessor first, FieldAccessor second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public Object invoke(Object target) {
            Object intermediate = first.get(target);
            // Stops at a null intermediate, because calling Field.get(null) on an instance field
            // would throw NullPointerException.
            if (intermediate == null) return null;
            return second.get(intermediate);
        }
    }

    public static class ConstantProviderImpl implements ConstantProvider {
        public final Object value;

        public ConstantProviderImpl(Object value) {
            this.value = value;
        }

        @Override
        public Object invoke(Object... args) {
            return value;
        }
    }

    // Searches the class and its superclasses for a declared field.
    public static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        // The first class that declares the name wins, so a subclass field hides a same-named
        // superclass field. Interfaces are not searched. For C extends B, the order tried is C, B,
        // Object, and the exception is thrown once the chain reaches null.
        Class<?> current = clazz;
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(
                "Field " + fieldName + " not found in " + clazz.getName() + " hierarchy"
        );
    }

    public static Constructor<?> findConstructor(Class<?> clazz, Class<?>[] parameterTypes, String logKey) {
        try {
            // Needs the exact parameter types; a subtype of a declared parameter type does not
            // match.
            return clazz.getDeclaredConstructor(parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Constructor not found in " + clazz.getName(), e);
        }
    }

    public static FieldAccessor findFieldAccessor(Class<?> clazz, String fieldName, String logKey) {
        try {
            Field field = findField(clazz, fieldName);
            return new FieldAccessorImpl(field);
        } catch (NoSuchFieldException e) {
            // Unchecked so the lookup can run as a computeIfAbsent mapping function.
            throw new RuntimeException("Field not found: " + fieldName + " in " + clazz.getName(), e);
        }
    }

    public static ChainedAccessor nullChainedAccessor() {
        return target -> null;
    }

    public static <K, V> V computeCached(ConcurrentHashMap<K, V> cache, K key, ValueComputer<K, V> computer) {
        // Under concurrency the computer runs at most once per absent key; if it throws, nothing
        // is stored and the exception reaches the caller.
        return cache.computeIfAbsent(key, computer::apply);
    }

    public interface ValueComputer<T, R> {
        R apply(T key);
    }

    public static Object createPlaceholder(String key) {
        // Each call returns a new instance, so only identity distinguishes the values.
        return new Object();
    }

    public static Object returnNull(Object target) {
        return null;
    }

    public static Object readField(FieldAccessor accessor, Object target) {
        return accessor.get(target);
    }

    public static FieldAccessor wrapField(Field field, String key) {
        return new FieldAccessorImpl(field);
    }

    public static Object chainGet(ChainedAccessor chainedAccessor, FieldAccessor secondField, Object target) {
        // Works like ChainedAccessorImpl but starts from a ChainedAccessor, so chains can be
        // extended one field at a time.
        Object intermediate = chainedAccessor.invoke(target);
        if (intermediate == null) return null;
        return secondField.get(intermediate);
    }

    public static ChainedAccessor lift(FieldAccessor accessor) {
        // Adapts a plain field read so it can begin a chain.
        return accessor::get;
    }

    public static ConstructorInvoker createConstructorInvoker(Class<?> clazz, Class<?>... parameterTypes) {
        // parameterTypes is Class<?>[] converted to String for cache key via Arrays.toString
        String cacheKey = clazz.getName() + "." + Arrays.toString(parameterTypes);
        // Only the Constructor is cached; every call still builds a new invoker and calls
        // setAccessible again.
        Constructor<?> constructor = computeCached(
                constructorCache,
                cacheKey,
                key -> findConstructor(clazz, parameterTypes, cacheKey)
        );
        return new ConstructorInvokerImpl(constructor);
    }

    public static ConstructorInvoker createConstructorInvoker(Constructor<?> constructor) {
        return new ConstructorInvokerImpl(constructor);
    }

    public static FieldAccessor createFieldAccessor(Class<?> clazz, String fieldName) {
        // Uses the requested class, not the declaring one, so a field found in Base through Sub is
        // cached under "Sub.name".
        String cacheKey = clazz.getName() + "." + fieldName;
        return computeCached(fieldAccessorCache, cacheKey, key -> findFieldAccessor(clazz, fieldName, cacheKey));
    }

    public static FieldAccessor createFieldAccessor(Field field) {
        // Keyed by the declaring class, so for an inherited field this entry differs from one
        // created through a subclass name.
        String cacheKey = field.getDeclaringClass().getName() + "." + field.getName();
        return computeCached(fieldAccessorCache, cacheKey, key -> wrapField(field, key));
    }

    public static ChainedAccessor createChainedAccessor(ChainedAccessor firstAccessor, FieldAccessor secondAccessor) {
        // Returns null as soon as any step yields null, so a longer chain never dereferences a
        // missing link.
        return target -> {
            Object intermediate = firstAccessor.invoke(target);
            if (intermediate == null) return null;
            return secondAccessor.get(intermediate);
        };
    }

    public static ChainedAccessor createChainedAccessor(FieldAccessor firstField, FieldAccessor secondField) {
        return new ChainedAccessorImpl(firstField, secondField);
    }

    public static ConstantProvider createConstantProvider(Class<?> clazz, Object constantValue) {
        return new ConstantProviderImpl(constantValue);
    }

    public static Object getFieldValue(Object target, String fieldName) {
        // Throws NullPointerException for a null target because getClass() is called on it.
        FieldAccessor accessor = createFieldAccessor(target.getClass(), fieldName);
        return accessor.get(target);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(Object target, String fieldName, Class<T> expectedType) {
        Object value = getFieldValue(target, fieldName);
        if (value == null) return null;
        // A primitive field comes back boxed, so an int field needs Integer.class here;
        // int.class.isInstance is false for every value.
        if (!expectedType.isInstance(value)) {
            throw new ClassCastException(
                    "Field " + fieldName + " value is not of type " + expectedType.getName()
            );
        }
        return (T) value;
    }

    public static void setFieldValue(Object target, String fieldName, Object value) {
        FieldAccessor accessor = createFieldAccessor(target.getClass(), fieldName);
        accessor.set(target, value);
    }

    public static Object getOrCreateLock(String key) {
        // The first caller for a key stores a new Object; later callers get that same object.
        return valueCache.computeIfAbsent(key, ReflectionHelper::createPlaceholder);
    }

    public static class Replacements {}
}
