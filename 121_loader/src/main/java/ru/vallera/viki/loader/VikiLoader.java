/*
 * Builds the class path and native library path from the jar, .so and .dll files found under lib,
 * config, modules and www/WEB-INF/lib. It skips entries whose suffix names another CPU, then
 * starts the program by loading VikiLoaderInner by name. The constructor does the work in this
 * order: scan, put modules/loader first, patch ClassLoader.sys_paths and the java.class.path and
 * java.library.path properties, add each entry to the system class loader, and only then create
 * the inner class.
 */
package ru.vallera.viki.loader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.LoggerFactory;

public class VikiLoader {

    /**
     * Both flags are set once from os.arch and drive isApplicableForPlatform; x86 is true for any
     * arch string without "64", so a 32-bit ARM sets both.
     */
    private final boolean isArm;
    private final boolean x86;

    private final boolean isWindows = SystemUtils.IS_OS_WINDOWS;

    public static final String ARM_SUFFIX = "_arm";
    public static final String X32_SUFFIX = "_x32";
    public static final String X64_SUFFIX = "_x64";

    public VikiLoader() {
        String arch = System.getProperty("os.arch").toLowerCase();
        isArm = arch.contains("arm");
        x86 = !arch.contains("64");
        List<String> classPath = new ArrayList<>();
        Set<String> libs = new HashSet<>();
        // These are relative names, so they resolve against the working directory, and any that
        // are missing are skipped.
        String[] libsPaths = {"lib", "config", "modules", "www/WEB-INF/lib"};
        for (String path : libsPaths) {
            File libsPath = new File(path);
            if (libsPath.exists() && libsPath.isDirectory()) {
                recursAddToClassPath(classPath, libs, path);
            }
        }
        correctDirsListForJavaPOS(classPath);
        List<String> libPath = new ArrayList<>();
        libPath.add(System.getProperty("java.library.path"));
        // libPath gets the old library path first and then the found directories; libs grows
        // afterwards, so those later additions never reach this list.
        libPath.addAll(libs);
        try {
            Field sys = ClassLoader.class.getDeclaredField("sys_paths");
            sys.setAccessible(true);
            String[] oldLibs = (String[]) sys.get(null);
            // The set merges old and new directories and drops duplicates, but HashSet order is
            // arbitrary, so the search order among them is not kept.
            Collections.addAll(libs, oldLibs);
            String[] libsStrings = libs.toArray(new String[0]);
            sys.set(null, libsStrings);
        } catch (Exception e) {
            LoggerFactory.getLogger(VikiLoader.class).error("Could not set sys_path of ClassLoader", e);
        }

        System.setProperty("java.class.path", String.join(File.pathSeparator, classPath));
        System.setProperty("java.library.path", String.join(File.pathSeparator, libPath));

        try {
            // Each class path entry becomes a URL on the system class loader, so classes from the
            // scanned jars can be loaded from here on.
            URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            Class<?> clazz = URLClassLoader.class;
            Method method = clazz.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            for (String dir : classPath) {
                method.invoke(classLoader, new File(dir).toURI().toURL());
            }

            // The inner class is named by a string, so its imports such as ScenarioLoader are
            // resolved only after the jars above are on the loader.
            clazz = VikiLoader.class.getClassLoader().loadClass("ru.vallera.viki.loader.VikiLoaderInner");
            clazz.newInstance();
        } catch (Exception e) {
            LoggerFactory.getLogger(VikiLoader.class).error("Could not create instance of VikiLoaderInner", e);
        }
    }

    /**
     * For example, with os.arch "amd64" (isArm false, x86 false) a path ending _x64 passes while
     * _x32 and _arm fail; with "arm" (both true) only _arm passes.
     */
    private boolean isApplicableForPlatform(String path) {
        if (path.endsWith(ARM_SUFFIX) && !isArm) {
            return false;
        }
        if (path.endsWith(X32_SUFFIX) && !x86) {
            return false;
        }
        if (path.endsWith(X64_SUFFIX) && x86) {
            return false;
        }
        if (isArm && (path.endsWith(X32_SUFFIX) || path.endsWith(X64_SUFFIX))) {
            return false;
        }
        return true;
    }

    private void recursAddToClassPath(List<String> dirsList, Set<String> libs, String path) {
        if (!isApplicableForPlatform(path)) {
            return;
        }

        File file = new File(path);
        if (file.isDirectory()) {
            // Children are joined with '/', and getPath and the logging check rely on that
            // separator.
            for (String f : file.list()) {
                recursAddToClassPath(dirsList, libs, path + "/" + f);
            }
        } else if (file.exists() && file.isFile()) {
            // Jars under lib/logging and any file with logback in its path are left out of both
            // lists.
            if (path.contains("/lib/logging/") || path.contains("logback")) {
                return;
            }

            if (!isWindows && path.endsWith(".so")) {
                libs.add(getPath(path));
            } else if (isWindows && path.toLowerCase().endsWith(".dll")) {
                libs.add(getPath(file.getAbsolutePath()));
            } else if (path.endsWith(".jar")) {
                dirsList.add(path);
            }
        }
    }

    /**
     * Returns the directory part of a path, trying '/' and then '\'. For example, C:\app\lib\x.dll
     * gives C:/app/lib on Windows, and a bare name is returned unchanged.
     */
    private String getPath(String fileName) {
        int index = fileName.lastIndexOf('/');
        if (index == -1) {
            index = fileName.lastIndexOf('\\');
        }
        if (index == -1) {
            return fileName;
        }
        return isWindows ? fileName.substring(0, index).replace('\\', '/') : fileName.substring(0, index);
    }

    private void correctDirsListForJavaPOS(List<String> dirsList) {
        // the loader module must come first on the class path
        String loaderPath = "modules/loader";
        // Removing before inserting keeps a single entry if the scan already listed it.
        dirsList.remove(loaderPath);
        dirsList.add(0, loaderPath);
    }

    public static void main(String[] args) {
        new VikiLoader();
    }

}
