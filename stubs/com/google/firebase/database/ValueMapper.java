// Stand-in written for this project, not the real library: part of the in-memory replacement for
// Firebase's Realtime Database (com.google.firebase.database). Turns written values into the stored
// form (whole numbers Long, fractions Double, Boolean, String, HashMap nodes; lists, arrays and project
// objects as maps) and stored nodes back into Java values and project classes.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts values both ways for the in-memory database. toStored turns written values, bean
 * getters and public fields into Long, Double, Boolean, String or HashMap nodes, and drops nulls
 * and empty maps. ordered, toPlain and convert read nodes back; convert chooses its path by the
 * target Type and builds project classes through a no-argument constructor, then setters or
 * fields. KEY_ORDER and compareValues give the child and value orders that Query.apply sorts by.
 */
final class ValueMapper {
    /** Key order: keys that read as 32-bit integers first, numerically, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private ValueMapper() {
    }

    private static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    // ---- writing ----

    /** The stored form of a written value; null when it stores nothing (null, empty map or list). */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return storedNumber((Number) value);
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        Map<String, Object> out = new HashMap<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.equals(ServerValue.TIMESTAMP)) return System.currentTimeMillis();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                putStored(out, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) putStored(out, String.valueOf(index++), item);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) putStored(out, String.valueOf(i), Array.get(value, i));
        } else {
            beanToStored(value, out);
        }
        return out.isEmpty() ? null : out;
    }

    private static void putStored(Map<String, Object> out, String key, Object value) {
        Object stored = toStored(value);
        if (stored != null) out.put(key, stored);
    }

    private static Object storedNumber(Number number) {
        if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
            return number.longValue();
        }
        double d = number.doubleValue();
        boolean whole = d == Math.rint(d) && Math.abs(d) < 0x1p63;
        return whole ? (Object) (long) d : (Object) d;
    }

    /** Bean properties from public getters (getX -> x, boolean isX -> x) and public fields. */
    private static void beanToStored(Object bean, Map<String, Object> out) {
        for (Method method : bean.getClass().getMethods()) {
            String property = getterProperty(method);
            if (property == null) continue;
            try {
                putStored(out, property, method.invoke(bean));
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Could not read " + property + " of " + bean.getClass().getName(), e);
            }
        }
        for (Field field : bean.getClass().getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) continue;
            try {
                putStored(out, field.getName(), field.get(bean));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Could not read " + field.getName() + " of " + bean.getClass().getName(), e);
            }
        }
    }

    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 || method.isBridge()
                || method.isSynthetic() || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        Class<?> type = method.getReturnType();
        if (name.startsWith("get") && name.length() > 3 && type != void.class) return decapitalize(name.substring(3));
        if (name.startsWith("is") && name.length() > 2 && (type == boolean.class || type == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    // ---- reading ----

    /** A deep copy of a stored node whose maps iterate in key order. */
    static Object ordered(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : asMap(node).entrySet()) out.put(entry.getKey(), ordered(entry.getValue()));
        return out;
    }

    /** A deep copy as plain Java values: a map keyed exactly 0..n-1 becomes an ArrayList, others HashMap. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = asMap(node);
        // Here only a map keyed exactly 0..n-1 becomes a list. The real SDK also returns a list,
        // padded with nulls, when every key is an integer and more than half the slots up to the
        // largest key hold values.
        if (isList(map)) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) out.put(entry.getKey(), toPlain(entry.getValue()));
        return out;
    }

    private static boolean isList(Map<String, Object> map) {
        for (int i = 0; i < map.size(); i++) {
            if (!map.containsKey(String.valueOf(i))) return false;
        }
        return !map.isEmpty();
    }

    /** A stored node as the given type: String, Boolean, numbers, Map, List, enums or a project class. */
    static Object convert(Object node, Type type) {
        if (node == null) return null;
        Class<?> target = rawClass(type);
        if (target == Object.class) return toPlain(node);
        if (target == String.class) return expect(node, String.class, target);
        if (target == Boolean.class || target == boolean.class) return expect(node, Boolean.class, target);
        if (target == Long.class || target == long.class) return whole(node, target, Long.MIN_VALUE, Long.MAX_VALUE).longValue();
        if (target == Integer.class || target == int.class) {
            return whole(node, target, Integer.MIN_VALUE, Integer.MAX_VALUE).intValue();
        }
        if (target == Double.class || target == double.class) return expect(node, Number.class, target).doubleValue();
        if (target == Float.class || target == float.class) return expect(node, Number.class, target).floatValue();
        if (target.isEnum()) return enumValue(target, expect(node, String.class, target));
        if (target.isAssignableFrom(HashMap.class)) {
            Type valueType = typeArgument(type, 1);
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> entry : asMap(expect(node, Map.class, target)).entrySet()) {
                out.put(entry.getKey(), convert(entry.getValue(), valueType));
            }
            return out;
        }
        if (target.isAssignableFrom(ArrayList.class)) {
            Map<String, Object> map = asMap(expect(node, Map.class, target));
            if (!isList(map)) throw cannotConvert(node, target);
            Type itemType = typeArgument(type, 0);
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) out.add(convert(map.get(String.valueOf(i)), itemType));
            return out;
        }
        return toBean(asMap(expect(node, Map.class, target)), target);
    }

    /** Project classes: no-argument constructor, then a setter or field per key; unknown keys ignored. */
    private static Object toBean(Map<String, Object> node, Class<?> target) {
        Object bean;
        try {
            Constructor<?> constructor = target.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(target.getName() + " has no no-argument constructor", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + target.getName(), e);
        }
        for (Map.Entry<String, Object> entry : node.entrySet()) setProperty(bean, entry.getKey(), entry.getValue());
        return bean;
    }

    private static void setProperty(Object bean, String property, Object node) {
        String capitalized = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            for (Method method : bean.getClass().getMethods()) {
                if (method.getName().equals("set" + capitalized) && method.getParameterCount() == 1
                        && !Modifier.isStatic(method.getModifiers())) {
                    Object value = convert(node, method.getGenericParameterTypes()[0]);
                    if (value != null || !method.getParameterTypes()[0].isPrimitive()) method.invoke(bean, value);
                    return;
                }
            }
            Field field = findField(bean.getClass(), property);
            if (field == null) field = findField(bean.getClass(), "is" + capitalized);
            if (field == null) return;
            Object value = convert(node, field.getGenericType());
            if (value == null && field.getType().isPrimitive()) return;
            field.setAccessible(true);
            field.set(bean, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Could not set " + property + " of " + bean.getClass().getName(), e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) return field;
            }
        }
        return null;
    }

    /** Order of values for orderByChild: missing first, then false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    private static <T> T expect(Object node, Class<T> kind, Class<?> target) {
        if (!kind.isInstance(node)) throw cannotConvert(node, target);
        return kind.cast(node);
    }

    private static Number whole(Object node, Class<?> target, double min, double max) {
        Number number = expect(node, Number.class, target);
        double d = number.doubleValue();
        if (d < min || d > max) throw new IllegalArgumentException("Numeric value " + number + " is out of range for " + target.getName());
        return number;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> target, String name) {
        return Enum.valueOf((Class<? extends Enum>) target, name);
    }

    private static IllegalArgumentException cannotConvert(Object node, Class<?> target) {
        return new IllegalArgumentException("Failed to convert a value of type " + node.getClass().getName()
                + " to " + target.getName());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) return arguments[index];
        }
        return Object.class;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
