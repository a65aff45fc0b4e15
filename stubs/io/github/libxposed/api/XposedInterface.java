/*
 * Stand-in for the libxposed API's XposedInterface (io.github.libxposed:api is not served by the
 * registry here). Only the members this module calls, written from its callers; the work is done
 * by the stand-in framework, XposedFramework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public interface XposedInterface {

    /** One call of a hooked method as one interceptor sees it. */
    interface Chain {
        Object getArg(int index);

        Object getThisObject();

        /** Runs the next interceptor, or the original method, with this call's arguments. */
        Object proceed() throws Throwable;

        /** Runs the next interceptor, or the original method, with the given arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setPriority(int priority);

        void intercept(Hooker hooker);
    }

    HookBuilder hook(Executable origin);

    boolean deoptimize(Executable executable);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

    int getApiVersion();

    String getFrameworkName();

    String getFrameworkVersion();
}
