package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement of the Firebase Realtime Database client (stand-in), written from the project's callers:
 * the values of the tree and their mapping.
 * <p>
 * A tree value is a HashMap (String keys, never empty, no null values), a String, a Long, a Double
 * (only when not a whole number) or a Boolean; null is "no value". Tree nodes are never changed once
 * built (a write builds new maps along its path), so snapshots share them. A query's result is a
 * LinkedHashMap in the query's order; any other map's children are read in key order.
 * <p>
 * Model classes map as beans: their public getters (getX, isX) write and their public setters (setX)
 * read the property x, leaving out those marked {@link Exclude}.
 */
final class Values {

    private Values() {
    }

    /** The tree form of a value given to setValue: maps and beans become HashMaps, numbers Long or Double. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            boolean whole = value instanceof Long || value instanceof Integer || value instanceof Short
                    || value instanceof Byte || (d == Math.rint(d) && Math.abs(d) < 9.0E18);
            return whole ? (Object) ((Number) value).longValue() : (Object) d;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        // Collections and arrays are refused here, while Firebase stores a List as a map keyed by
        // index and refuses only arrays.
        if (value instanceof Collection || value.getClass().isArray()) {
            throw new IllegalArgumentException("Lists are not supported: " + value.getClass().getName());
        }
        HashMap<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type become strings through String.valueOf, while Firebase refuses
                // maps whose keys are not strings.
                putIfPresent(map, String.valueOf(entry.getKey()), toTree(entry.getValue()));
            }
        } else {
            // Only public getters are read, and fromTree uses only public setters, while Firebase
            // also maps public fields.
            for (Method getter : value.getClass().getMethods()) {
                String property = property(getter, getter.getName().startsWith("is") ? "is" : "get", 0);
                if (property != null && getter.getReturnType() != void.class
                        && (!getter.getName().startsWith("is") || getter.getReturnType() == boolean.class
                        || getter.getReturnType() == Boolean.class) && !getter.getName().equals("getClass")) {
                    putIfPresent(map, property, toTree(invoke(getter, value)));
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    /** The value in the given type: a bean, a map, a String, a number, a Boolean, or (Object) a copy. */
    @SuppressWarnings("unchecked")
    static Object fromTree(Object value, Type type) {
        if (value == null) {
            return null;
        }
        Class<?> cls = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (cls == Object.class) {
            return copy(value);
        }
        if (cls == String.class || cls == Boolean.class || cls == boolean.class) {
            if (!(cls == String.class ? value instanceof String : value instanceof Boolean)) {
                throw cannotConvert(value, cls);
            }
            return value;
        }
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            if (!(value instanceof Number)) {
                throw cannotConvert(value, cls);
            }
            Number n = (Number) value;
            // These narrowing conversions wrap silently when the value does not fit, while
            // Firebase throws for a number outside the 32-bit range when an int is asked for.
            if (cls == int.class || cls == Integer.class) return n.intValue();
            if (cls == long.class || cls == Long.class) return n.longValue();
            if (cls == double.class || cls == Double.class) return n.doubleValue();
            if (cls == float.class || cls == Float.class) return n.floatValue();
            if (cls == short.class || cls == Short.class) return n.shortValue();
            return n.byteValue();
        }
        if (cls.isEnum()) {
            return Enum.valueOf(cls.asSubclass(Enum.class), (String) value);
        }
        if (!(value instanceof Map)) {
            throw cannotConvert(value, cls);
        }
        Map<String, Object> map = (Map<String, Object>) value;
        if (Map.class.isAssignableFrom(cls)) {
            Type valueType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            HashMap<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                result.put(entry.getKey(), fromTree(entry.getValue(), valueType));
            }
            return result;
        }
        Object bean;
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName() + " has no constructor without arguments", e);
        }
        for (Method setter : cls.getMethods()) {
            String property = property(setter, "set", 1);
            if (property != null && map.containsKey(property)) {
                invoke(setter, bean, fromTree(map.get(property), setter.getGenericParameterTypes()[0]));
            }
        }
        return bean;
    }

    /** The property a public, non-static, non-excluded accessor with the prefix and parameter count names. */
    private static String property(Method method, String prefix, int parameters) {
        String name = method.getName();
        if (!name.startsWith(prefix) || name.length() == prefix.length()
                || method.getParameterTypes().length != parameters
                || Modifier.isStatic(method.getModifiers()) || method.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot call " + method, e);
        }
    }

    /**
     * Conversion failures here throw IllegalArgumentException, while Firebase throws its own
     * DatabaseException.
     */
    private static IllegalArgumentException cannotConvert(Object value, Class<?> cls) {
        return new IllegalArgumentException("Failed to convert a value of type "
                + value.getClass().getName() + " to " + cls.getName());
    }

    private static void putIfPresent(HashMap<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /** A copy of a tree value that the caller may change (maps as HashMaps). */
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            result.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }

    /** The value at a path below a tree value, null if none. */
    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** The keys of a map value in its order: a query's order, otherwise key order; none for a leaf. */
    @SuppressWarnings("unchecked")
    static List<String> keys(Object value) {
        if (!(value instanceof Map)) {
            return Collections.emptyList();
        }
        List<String> keys = new ArrayList<>(((Map<String, ?>) value).keySet());
        if (!(value instanceof LinkedHashMap)) {
            keys.sort(Values::compareKeys);
        }
        return keys;
    }

    static boolean same(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /** Order of values: none, false, true, numbers, strings (by UTF-16 units), then maps. */
    static int compare(Object a, Object b) {
        int byType = Integer.compare(rank(a), rank(b));
        if (byType != 0) {
            return byType;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        return value instanceof String ? 4 : 5;
    }

    /** Order of keys: keys that are 32-bit integers first, by number, then the others as strings. */
    static int compareKeys(String a, String b) {
        boolean aInt = a.matches("-?(0|[1-9][0-9]{0,9})") && Long.parseLong(a) == (int) Long.parseLong(a);
        boolean bInt = b.matches("-?(0|[1-9][0-9]{0,9})") && Long.parseLong(b) == (int) Long.parseLong(b);
        if (aInt && bInt) {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
        return aInt != bInt ? (aInt ? -1 : 1) : a.compareTo(b);
    }
}
