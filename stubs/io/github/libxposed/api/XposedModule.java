/*
 * Stand-in for the libxposed API's XposedModule (io.github.libxposed:api is not served by the
 * registry here): the base class a module extends, with the load callbacks and parameter types
 * this module names. Its XposedInterface members hand on to the stand-in framework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface {

    public interface ModuleLoadedParam {
        String getProcessName();
    }

    public interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getDefaultClassLoader();
    }

    public interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    public void onModuleLoaded(ModuleLoadedParam param) {
    }

    public void onPackageLoaded(PackageLoadedParam param) {
    }

    public void onSystemServerStarting(SystemServerStartingParam param) {
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return XposedFramework.hook(origin);
    }

    @Override
    public boolean deoptimize(Executable executable) {
        return true; // the JVM has no ART JIT code to drop
    }

    @Override
    public void log(int priority, String tag, String msg) {
        XposedFramework.log(priority, tag, msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        XposedFramework.log(priority, tag, msg + ": " + tr);
    }

    @Override
    public int getApiVersion() {
        return XposedFramework.API_VERSION;
    }

    @Override
    public String getFrameworkName() {
        return XposedFramework.NAME;
    }

    @Override
    public String getFrameworkVersion() {
        return XposedFramework.VERSION;
    }
}
