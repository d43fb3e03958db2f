/*
 * Reflection helpers that read a declared field or call a no-argument static method by name,
 * returning null on any failure. initFinishersField loads android.app.QueuedWork and looks up its
 * finishers field under the name the running API level uses. It then makes the field accessible
 * and clears its FINAL flag by writing the runtime's internal access-flag field, caching the
 * result in finishersField. The two Discarding collections accept add without storing anything and
 * always return null from poll.
 */
package com.norsalix.game.colorfy.framework.utils;

import android.annotation.SuppressLint;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ReflectionUtils {

    /**
     * Looks only at fields declared on the object's own runtime class, not inherited ones. A
     * missing field or any exception yields null, so callers cannot tell a null value from a
     * failed lookup.
     */
    static Object getFieldValue(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Calls the method with a null receiver, so it must be static and take no arguments. Any
     * failure, including an exception thrown by the method itself, returns null.
     */
    public static Object invokeStaticMethod(String className, String methodName) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method.invoke(null);
        } catch (Exception ignored) {
        }
        return null;
    }

    private static Class queuedWorkClass;
    public static Field finishersField;

    @SuppressLint("PrivateApi")
    public static void loadQueuedWorkClass() throws ClassNotFoundException {
        // Make sure we can access the android.app.QueuedWork class
        if (queuedWorkClass == null) {
            // Cached after the first successful lookup. A missing class throws
            // ClassNotFoundException and leaves the cache null.
            queuedWorkClass = Class.forName("android.app.QueuedWork");
        }
    }

    /**
     * API 23 and later edit Field.accessFlags directly, and 21 and 22 go through the ArtField
     * behind the Field. Older levels leave the modifier unchanged.
     */
    private static void removeFinalModifier(Field f) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 23) {
            removeFinalModifierDefault(f);
        } else if (sdkInt >= 21) {
            removeFinalModifierArt(f);
        }
    }

    /**
     * Needs loadQueuedWorkClass to succeed first. A failure before the assignment leaves
     * finishersField null, so the next call retries. If removeFinalModifier throws, finishersField
     * is already cached and later calls skip this block.
     */
    public static void initFinishersField() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        loadQueuedWorkClass();

        if (finishersField == null) {
            finishersField = queuedWorkClass.getDeclaredField(getFinishersFieldName());
            finishersField.setAccessible(true);

            removeFinalModifier(finishersField);
        }

    }

    /**
     * Clears only the FINAL bit and keeps the other modifiers, storing the result in the Field's
     * own flag word.
     */
    private static void removeFinalModifierDefault(Field f) throws IllegalAccessException, NoSuchFieldException {
        Field accessFlagsField = Field.class.getDeclaredField("accessFlags");
        accessFlagsField.setAccessible(true);
        accessFlagsField.setInt(f, f.getModifiers() & ~Modifier.FINAL);
    }

    private static String getFinishersFieldName() {
        String finishersFieldname = "sFinishers";
        // API 26 and later name the field sFinishers; earlier levels name it
        // sPendingWorkFinishers.
        if (Build.VERSION.SDK_INT < 26) {
            finishersFieldname = "sPendingWorkFinishers";
        }
        return finishersFieldname;
    }

    private static void removeFinalModifierArt(Field field) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // Get the Field to write
        Field artFieldField = Field.class.getDeclaredField("artField");
        artFieldField.setAccessible(true);
        // Reads the ArtField instance behind this Field on those API levels; its accessFlags, not
        // the Field's, are rewritten.
        Object artField = artFieldField.get(field);

        // Get ArtField.accessFlags
        Class artFieldClass = Class.forName("java.lang.reflect.ArtField");
        Field artFieldAccessFlagsField = artFieldClass.getDeclaredField("accessFlags");
        artFieldAccessFlagsField.setAccessible(true);

        // Set new value
        artFieldAccessFlagsField.set(artField, field.getModifiers() & ~Modifier.FINAL);
    }

    /**
     * Only add and poll are overridden: add reports success without storing, and poll always
     * returns null. Other inherited methods, such as offer, still use the real storage. The
     * private constructor limits creation to code inside ReflectionUtils.
     */
    public static final class DiscardingQueue<E> extends ConcurrentLinkedQueue<E> {

        private DiscardingQueue() {
        }

        @Override public final boolean add(E e) {
            return true;
        }

        @Override public final E poll() {
            return null;
        }
    }

    /**
     * Same add and poll behaviour as DiscardingQueue, but over a LinkedList; addFirst, addLast,
     * push and the indexed add are inherited and still store elements.
     */
    public static final class DiscardingLinkedList<E> extends LinkedList<E> {

        private DiscardingLinkedList() {
        }

        @Override public final boolean add(E e) {
            return true;
        }

        @Override public final E poll() {
            return null;
        }
    }


}
