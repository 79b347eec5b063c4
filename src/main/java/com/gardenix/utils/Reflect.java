/*
 * Looks up methods, fields, constructors and interfaces by name at runtime and uses them through
 * reflection, printing or logging failures and returning null instead of throwing. callMethod
 * relies on findMethod, which walks the class chain and then the public methods, and on matches,
 * which checks each argument against a parameter type. matches uses wrap so that boxed values fit
 * primitive parameters. getValue walks the superclass chain the same way for fields. newInstance
 * and createProxy first load the named class through the given class loader, so callers need no
 * compile-time reference to it.
 */
package com.gardenix.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 按名字反射调用方法、读字段、建对象和接口代理，用于可能不在的类(第三方SDK)或按名字分发的调用。
 * 出错时返回 null。
 */
public class Reflect {

	/**
	 * 调用 obj 上名为 name、参数与 args 相容的方法(含父类和非公开的)，返回其结果。
	 */
	public static Object callMethod(Object obj, String name, Object... args) {
		if (obj == null) {
			return null;
		}
		// Passing a single null as args makes the array itself null, so it is treated as no
		// arguments and matched against zero-parameter methods.
		if (args == null) {
			args = new Object[0];
		}
		Method method = findMethod(obj.getClass(), name, args);
		if (method == null) {
			PLog.out("Reflect: no method " + name + " in " + obj.getClass().getName());
			return null;
		}
		try {
			// This is needed for private or protected methods found through getDeclaredMethods.
			// Exceptions, including those thrown by the target method, are printed and turned into
			// null, so a null result can also mean the method returned null.
			method.setAccessible(true);
			return method.invoke(obj, args);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读 obj 的字段 name(含父类和非公开的)。
	 */
	public static Object getValue(Object obj, String name) {
		if (obj == null) {
			return null;
		}
		// Searches from the runtime class upward, and NoSuchFieldException just moves on to the
		// superclass. A field declared in a subclass therefore wins over one of the same name
		// higher up.
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(obj);
			} catch (NoSuchFieldException e) {
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * 用 classLoader 载入 className，按参数类型 types 找构造函数并以 args 建对象。
	 */
	public static Object newInstance(ClassLoader classLoader, String className, Object[] args, Class<?>... types) {
		try {
			Class<?> c = Class.forName(className, true, classLoader);
			// types must equal the declared parameter types exactly, and args are passed as they
			// are, so their count must match types.length.
			Constructor<?> constructor = c.getDeclaredConstructor(types);
			constructor.setAccessible(true);
			return constructor.newInstance(args);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 建一个实现接口 interfaceName 的代理，调用都交给 handler。
	 */
	public static Object createProxy(ClassLoader classLoader, String interfaceName, InvocationHandler handler) {
		try {
			Class<?> c = Class.forName(interfaceName, true, classLoader);
			// The proxy class is defined in the same loader used to load the interface.
			return Proxy.newProxyInstance(classLoader, new Class<?>[]{c}, handler);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the first method, in the class and then its superclasses, whose name matches and
	 * whose parameters accept args. With overloads, the one picked follows getDeclaredMethods
	 * order, not the most specific match.
	 */
	private static Method findMethod(Class<?> cls, String name, Object[] args) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && matches(m.getParameterTypes(), args)) {
					return m;
				}
			}
		}
		// 接口上的默认方法等
		for (Method m : cls.getMethods()) {
			// Falls back to public methods, which include ones inherited from interfaces that the
			// superclass walk never visits.
			if (m.getName().equals(name) && matches(m.getParameterTypes(), args)) {
				return m;
			}
		}
		return null;
	}

	private static boolean matches(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			// A null argument fits any reference parameter but not a primitive one, since null
			// cannot be unboxed.
			if (args[i] == null) {
				if (t.isPrimitive()) {
					return false;
				}
			} else if (!wrap(t).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> t) {
		if (!t.isPrimitive()) return t;
		if (t == int.class) return Integer.class;
		if (t == long.class) return Long.class;
		if (t == boolean.class) return Boolean.class;
		if (t == double.class) return Double.class;
		if (t == float.class) return Float.class;
		if (t == short.class) return Short.class;
		if (t == byte.class) return Byte.class;
		if (t == char.class) return Character.class;
		return Void.class;
	}
}
