/*
 * Exercises ReflectionHelper from a caller's side: reading and writing private fields by name,
 * including one declared only on a superclass, typed reads and their cast rules, and errors for
 * unknown names. It also checks that field accessors, constructors and per-key lock objects are
 * reused for the same key, and that accessors compose into chains and constant providers. Child
 * and Base supply the private fields, a private constructor and a constructor that always throws.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class ReflectionHelperTest {
    /**
     * Its field is declared only on the superclass, so reading it through a Child shows that
     * lookup walks up the hierarchy.
     */
    static class Base {
        private String inherited = "base";
    }

    static class Child extends Base {
        private int count = 3;
        private Child next;
        private Object nothing;

        /**
         * Private, and reached only reflectively in constructors().
         */
        private Child(int count, Child next) {
            this.count = count;
            this.next = next;
        }

        /**
         * Always throws with its argument as the message, to show how an exception from a
         * reflective constructor call is wrapped.
         */
        Child(String failure) {
            throw new IllegalStateException(failure);
        }
    }

    @Test
    public void fieldsByName() {
        Child child = new Child(3, null);
        assertEquals(3, ReflectionHelper.getFieldValue(child, "count"));
        assertEquals("base", ReflectionHelper.getFieldValue(child, "inherited", String.class));

        ReflectionHelper.setFieldValue(child, "count", 9);
        ReflectionHelper.setFieldValue(child, "inherited", "changed");
        assertEquals(Integer.valueOf(9), ReflectionHelper.getFieldValue(child, "count", Integer.class));
        assertEquals("changed", ReflectionHelper.getFieldValue(child, "inherited"));
    }

    @Test
    public void fieldRulesAndErrors() {
        Child child = new Child(3, null);
        // A null field value passes any requested type, so the typed read returns null instead of
        // throwing.
        assertNull(ReflectionHelper.getFieldValue(child, "nothing", Integer.class));
        assertThrows(ClassCastException.class, () -> ReflectionHelper.getFieldValue(child, "count", String.class));
        // The int field comes back boxed as an Integer, which int.class cannot cast, so a
        // primitive class is refused too.
        assertThrows(ClassCastException.class, () -> ReflectionHelper.getFieldValue(child, "count", int.class));
        assertThrows(RuntimeException.class, () -> ReflectionHelper.getFieldValue(child, "missing"));

        // One accessor per requested class and field.
        assertSame(ReflectionHelper.createFieldAccessor(Child.class, "inherited"),
                ReflectionHelper.createFieldAccessor(Child.class, "inherited"));
        // Asking through Base gives a different accessor, so the cache key includes the requested
        // class and not only the declaring one.
        assertNotSame(ReflectionHelper.createFieldAccessor(Child.class, "inherited"),
                ReflectionHelper.createFieldAccessor(Base.class, "inherited"));
    }

    @Test
    public void composedAccessors() {
        Child inner = new Child(5, null);
        Child outer = new Child(1, inner);
        ReflectionHelper.ChainedAccessor nextCount = ReflectionHelper.createChainedAccessor(
                ReflectionHelper.createFieldAccessor(Child.class, "next"),
                ReflectionHelper.createFieldAccessor(Child.class, "count"));
        assertEquals(5, nextCount.invoke(outer));
        // inner.next is null, so the chain stops and returns null instead of reading count from
        // nothing.
        assertNull(nextCount.invoke(inner));

        ReflectionHelper.ConstantProvider constant = ReflectionHelper.createConstantProvider(Child.class, "fixed");
        assertEquals("fixed", constant.invoke());
        // Any arguments passed to invoke are ignored.
        assertEquals("fixed", constant.invoke(1, "two"));
    }

    @Test
    public void constructors() {
        Child next = new Child(0, null);
        // Parameter types must match the declared ones exactly, with int.class for the primitive;
        // the private constructor is still reached.
        Object built = ReflectionHelper.createConstructorInvoker(Child.class, int.class, Child.class).invoke(4, next);
        assertEquals(4, ReflectionHelper.getFieldValue(built, "count"));
        assertSame(next, ReflectionHelper.getFieldValue(built, "next"));
        // The Constructor is looked up once per class and parameter types.
        ReflectionHelper.ConstructorInvokerImpl first = (ReflectionHelper.ConstructorInvokerImpl)
                ReflectionHelper.createConstructorInvoker(Child.class, int.class, Child.class);
        ReflectionHelper.ConstructorInvokerImpl second = (ReflectionHelper.ConstructorInvokerImpl)
                ReflectionHelper.createConstructorInvoker(Child.class, int.class, Child.class);
        assertSame(first.constructor, second.constructor);
    }

    @Test
    public void constructorErrors() {
        // No constructor takes a long, so the lookup already fails when the invoker is created.
        assertThrows(RuntimeException.class, () -> ReflectionHelper.createConstructorInvoker(Child.class, long.class));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> ReflectionHelper.createConstructorInvoker(Child.class, String.class).invoke("boom"));
        // The exception from inside the constructor is wrapped twice: a RuntimeException around an
        // InvocationTargetException around the original one.
        assertTrue(e.getCause() instanceof InvocationTargetException);
        assertEquals("boom", e.getCause().getCause().getMessage());
    }

    @Test
    public void oneLockPerKey() {
        // The same key returns the same lock object; another key gets another.
        Object lock = ReflectionHelper.getOrCreateLock("single-location");
        assertSame(lock, ReflectionHelper.getOrCreateLock("single-location"));
        assertNotSame(lock, ReflectionHelper.getOrCreateLock("other"));
    }
}
