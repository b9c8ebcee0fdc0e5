package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The boundary to the native engine: calls into the engine, and the registry of Java methods
 * (functors) the engine calls by name through callFunctor.
 */
public final class AndroidGo {
	private static final String logname = "AndroidGo";

	private static AndroidGo instance = null;

	/** functor name -> { target object, method name } */
	private final Map<String, Object[]> mFunctors = new HashMap<String, Object[]>();

	private AndroidGo() {
	}

	public static synchronized AndroidGo getInstance() {
		if (instance == null)
			instance = new AndroidGo();
		return instance;
	}

	/** Drops the registry; functors registered so far are no longer found. */
	public static synchronized void destroy() {
		instance = null;
	}

	public void registerFunctor(String name, Object target, String methodName) {
		DebugLogger.D5(logname, "registerFunctor " + name + " -> " + methodName);
		synchronized (mFunctors) {
			mFunctors.put(name, new Object[] { target, methodName });
		}
	}

	/** Hands a call to the engine's thread. */
	public Object callIgo(String name, OutArgs out, Object... args) {
		return nativeCallIgo(name, out, args);
	}

	/** Calls the engine and waits for its answer. */
	public Object callIgoSync(String name, Object... args) {
		return nativeCallIgoSync(name, args);
	}

	/** Hands a call to the engine's user interface. */
	public Object callUI(String name, OutArgs out, Object... args) {
		return nativeCallUI(name, out, args);
	}

	/**
	 * The engine's entry into Java: calls the public method registered under name that takes as
	 * many arguments as given, and returns its result (null for void, or when nothing matches).
	 */
	public static Object callFunctor(String name, Object... args) {
		if (args == null)
			args = new Object[0];
		Object[] functor = null;
		AndroidGo go;
		synchronized (AndroidGo.class) {
			go = instance;
		}
		if (go != null) {
			synchronized (go.mFunctors) {
				functor = go.mFunctors.get(name);
			}
		}
		if (functor == null) {
			DebugLogger.D2(logname, "callFunctor: no functor " + name);
			return null;
		}
		Object target = functor[0];
		String methodName = (String) functor[1];
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException)
						throw (RuntimeException) cause;
					if (cause instanceof Error)
						throw (Error) cause;
					throw new RuntimeException(name, cause);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(name, e);
				}
			}
		}
		DebugLogger.D2(logname, "callFunctor: " + name + " has no method " + methodName + " with " + args.length + " arguments");
		return null;
	}

	private static native Object nativeCallIgo(String name, OutArgs out, Object[] args);

	private static native Object nativeCallIgoSync(String name, Object[] args);

	private static native Object nativeCallUI(String name, OutArgs out, Object[] args);
}
