/*
 * Stand-in for the Xposed framework, the host program that loads a module (not part of the
 * libxposed API). It creates the module named in META-INF/xposed/java_init.list, keeps the
 * interceptors registered per method and runs a call through them, highest priority first: each
 * proceed goes on to the next interceptor, the last to the original method by reflection, with
 * the arguments it was given. The host stand-ins call hooked methods through call().
 */
package io.github.libxposed.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class XposedFramework {

    static final int API_VERSION = 101;
    static final String NAME = "XposedFramework stand-in";
    static final String VERSION = "1";

    private static final Map<Executable, List<Interceptor>> HOOKS = new ConcurrentHashMap<>();
    /** Every line the module logged, in order. */
    public static final List<String> LOG = new ArrayList<>();

    private record Interceptor(int priority, XposedInterface.Hooker hooker) {
    }

    private XposedFramework() {
    }

    /** Drops all hooks and log lines, as a new process would start. */
    public static synchronized void reset() {
        HOOKS.clear();
        LOG.clear();
    }

    /** Creates the module that java_init.list names and calls its onModuleLoaded. */
    public static XposedModule loadModule(String processName) throws Exception {
        ClassLoader cl = XposedFramework.class.getClassLoader();
        String name;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                cl.getResourceAsStream("META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            name = in.readLine().trim();
        }
        XposedModule module = (XposedModule) cl.loadClass(name).getDeclaredConstructor().newInstance();
        module.onModuleLoaded(() -> processName);
        return module;
    }

    /**
     * system_server's class loader: defines the host stand-ins of com.android.server.audio from
     * the build output (android-all holds the real classes under those names), the rest from
     * the parent.
     */
    public static ClassLoader systemServerClassLoader(ClassLoader parent) {
        return new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.android.server.audio.")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try (InputStream in = ClassLoader.getSystemResourceAsStream(
                            name.replace('.', '/') + ".class")) {
                        if (in == null) throw new ClassNotFoundException(name);
                        byte[] code = in.readAllBytes();
                        return defineClass(name, code, 0, code.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
    }

    static synchronized void log(int priority, String tag, String msg) {
        String line = "VDIWEA".charAt(Math.max(0, Math.min(5, priority - 2))) + "/" + tag + ": " + msg;
        LOG.add(line);
        System.out.println(line);
    }

    static XposedInterface.HookBuilder hook(Executable origin) {
        return new XposedInterface.HookBuilder() {
            private int mPriority;

            @Override
            public XposedInterface.HookBuilder setPriority(int priority) {
                mPriority = priority;
                return this;
            }

            @Override
            public void intercept(XposedInterface.Hooker hooker) {
                List<Interceptor> list = HOOKS.computeIfAbsent(origin, k -> new ArrayList<>());
                synchronized (list) {
                    int at = 0;
                    while (at < list.size() && list.get(at).priority() >= mPriority) at++;
                    list.add(at, new Interceptor(mPriority, hooker));
                }
            }
        };
    }

    /** Calls origin on thiz (null for static methods and constructors) through its interceptors. */
    public static Object call(Executable origin, Object thiz, Object... args) throws Throwable {
        List<Interceptor> list = HOOKS.getOrDefault(origin, List.of());
        Interceptor[] hooks;
        synchronized (list) {
            hooks = list.toArray(new Interceptor[0]);
        }
        return new CallChain(origin, thiz, args, hooks, 0).proceed();
    }

    private record CallChain(Executable origin, Object thiz, Object[] args,
                             Interceptor[] hooks, int next) implements XposedInterface.Chain {
        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object getThisObject() {
            return thiz;
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            if (next < hooks.length) {
                return hooks[next].hooker().intercept(
                        new CallChain(origin, thiz, newArgs, hooks, next + 1));
            }
            try {
                origin.setAccessible(true);
                if (origin instanceof Method) return ((Method) origin).invoke(thiz, newArgs);
                return ((Constructor<?>) origin).newInstance(newArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
