/*
 * Keeps a list of target-and-method-name pairs and, on each trigger, calls the matching public
 * method by reflection with the trigger's arguments. Every trigger overload funnels into fire,
 * which reuses a handler's cached Method while its parameter types still accept the arguments and
 * otherwise searches the target's public methods again. The copy-on-write list lets a handler add
 * or remove entries during fire without disturbing the loop, which walks the snapshot taken when
 * it began. A missing method or a throwing handler is logged and the loop moves on.
 */
package com.galvarex;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A hub that calls the named public method of each registered target when triggered, with up to
 * four arguments. Handlers may add or remove themselves while a trigger runs.
 */
public class MabEvent<A, B, C, D> {

	private static class Handler {
		final Object target;
		final String method;
		Method found = null; // the last method that fitted, reused while the arguments fit it

		Handler(Object target, String method) {
			this.target = target;
			this.method = method;
		}
	}

	private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

	public void add(Object target, String method) {
		handlers.add(new Handler(target, method));
	}

	/**
	 * Matches the target by identity, not equals, and removes every matching entry, so a pair
	 * added twice and removed once is gone entirely.
	 */
	public void remove(Object target, String method) {
		for (Handler handler : handlers) {
			if (handler.target == target && handler.method.equals(method)) {
				handlers.remove(handler);
			}
		}
	}

	public int listenerCount() {
		return handlers.size();
	}

	public void trigger() { fire(); }
	public void trigger(A a) { fire(a); }
	public void trigger(A a, B b) { fire(a, b); }
	public void trigger(A a, B b, C c) { fire(a, b, c); }
	public void trigger(A a, B b, C c, D d) { fire(a, b, c, d); }

	private void fire(Object... args) {
		for (Handler handler : handlers) {
			Method method = handler.found;
			// The cache is re-checked on each fire because one event may be triggered with
			// different argument counts or runtime types; a handler cached for an Integer argument
			// and then fired with a String looks its method up again.
			if (method == null || !fits(method.getParameterTypes(), args)) {
				method = handler.found = find(handler, args);
			}
			if (method == null) {
				MabLog.err("MabEvent: no method " + handler.method + " on " + handler.target);
				continue;
			}
			try {
				method.invoke(handler.target, args);
			} catch (Exception e) {
				// Reflection wraps a handler's own exception in InvocationTargetException, so
				// getCause logs the handler's error; for access or argument errors the cause may
				// be null.
				MabLog.err("MabEvent: " + handler.method + " failed: " + e.getCause());
			}
		}
	}

	private static Method find(Handler handler, Object[] args) {
		// getMethods lists only public methods, inherited ones included, so a non-public handler
		// method is never found; among overloads that fit, the first one listed wins.
		for (Method method : handler.target.getClass().getMethods()) {
			if (method.getName().equals(handler.method) && fits(method.getParameterTypes(), args)) {
				method.setAccessible(true);
				return method;
			}
		}
		return null;
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
			// A null argument fits any reference parameter but no primitive one, which invoke
			// could not unbox; a non-null argument must be an instance of the boxed type, so an
			// Integer fits int but not long.
			if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> boxed(Class<?> primitive) {
		if (primitive == int.class) return Integer.class;
		if (primitive == boolean.class) return Boolean.class;
		if (primitive == long.class) return Long.class;
		if (primitive == float.class) return Float.class;
		if (primitive == double.class) return Double.class;
		if (primitive == short.class) return Short.class;
		if (primitive == byte.class) return Byte.class;
		// Parameter types are never void, so after the seven checks above only char remains.
		return Character.class;
	}
}
