/*
 * Builds a class path and native library path from the lib, config, modules and www/WEB-INF/lib
 * trees, then starts VikiLoaderInner. The scan keeps entries suited to this CPU and sorts jars
 * from .so or .dll directories. Library directories go into the class loader's sys_paths field and
 * both path properties, and each jar is added to the system class loader before VikiLoaderInner is
 * loaded by name so that it resolves against those jars.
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
	
	public static final String ARM_SUFFIX = "_arm";
	public static final String X32_SUFFIX = "_x32";
	public static final String X64_SUFFIX = "_x64";
	
	private final boolean isArm;
	private final boolean x86;
	private final boolean isWindows = SystemUtils.IS_OS_WINDOWS;

	@SuppressWarnings("resource")
	public VikiLoader() {
		
		String arch = System.getProperty("os.arch").toLowerCase();
		
		isArm = arch.contains("arm");
		// Any os.arch value without "64" counts as 32-bit; "amd64" gives isArm false and x86
		// false.
		x86 = !arch.contains("64");
		
		List<String> classPath = new ArrayList<>();
		Set<String> libs = new HashSet<>();
		String[] libsPaths = new String[] { "lib", "config", "modules", "www/WEB-INF/lib" };
		for(String path : libsPaths) {
			File libsPath = new File(path);
			if(libsPath.exists() && libsPath.isDirectory()) {
				recursAddToClassPath(classPath, libs, path);
			}
		}
		correctDirsListForJavaPOS(classPath);

		List<String> libPath = new ArrayList<>();
		libPath.add(System.getProperty("java.library.path"));
		libPath.addAll(libs);
		try {
			// Replaces the class loader's cached native search directories with the found
			// directories plus the old ones, since changing java.library.path alone does not
			// affect that cache.
			Field sys = ClassLoader.class.getDeclaredField("sys_paths");
			sys.setAccessible(true);
			String[] oldLibs = (String[]) sys.get(null);
			Collections.addAll(libs, oldLibs);
			String[] libsStrings = libs.toArray(new String[] {});
			sys.set(null, libsStrings);
		} catch (Exception e) {
			LoggerFactory.getLogger(VikiLoader.class).error("Could not set sys_path of ClassLoader", e);
		}

		System.setProperty("java.class.path", String.join(File.pathSeparator, classPath));
		// libPath was filled before the old sys_paths entries were merged into libs, so this
		// property is the original value followed by the found directories.
		System.setProperty("java.library.path", String.join(File.pathSeparator, libPath));

		try {
			URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
			Class<?> clazz = URLClassLoader.class;
			Method method = clazz.getDeclaredMethod("addURL", URL.class);
			method.setAccessible(true);
			for (String dir : classPath) {
				method.invoke(classLoader, new File(dir).toURI().toURL());
			}
			// Loaded reflectively only after the addURL calls, so its imports resolve from the
			// jars just added.
			clazz = VikiLoader.class.getClassLoader().loadClass("ru.vallera.viki.loader.VikiLoaderInner");
			clazz.newInstance();
		} catch (Exception e) {
			LoggerFactory.getLogger(VikiLoader.class).error("Could not create instance of VikiLoaderInner", e);
		}
	}
	
	/**
	 * Filters by name suffix, e.g. on amd64 "native_x64" passes while "native_x32" and
	 * "native_arm" are rejected; on ARM both _x32 and _x64 are rejected.
	 */
	private boolean isApplicableForPlatform(String path) {
		if(path.endsWith(ARM_SUFFIX) && !isArm) return false;
		if(path.endsWith(X32_SUFFIX) && !x86) return false;
		if(path.endsWith(X64_SUFFIX) && x86) return false;
		if(isArm && (path.endsWith(X32_SUFFIX) || path.endsWith(X64_SUFFIX))) return false;
		return true;
	}

	private void recursAddToClassPath(List<String> dirsList, Set<String> libs, String path) {
		// A rejected directory prunes its whole subtree.
		if(!isApplicableForPlatform(path)) return;
		File file = new File(path);
		if (file.isDirectory()) {
			for (String f : file.list()) {
				this.recursAddToClassPath(dirsList, libs, path + '/' + f);
			}
		} else if(file.exists() && file.isFile()) {
			if(path.contains("/lib/logging/") || path.contains("logback")){
				//Пока не включаем эти библиотеки
			} else {
				// Only the containing directory is recorded, and the set removes duplicates when
				// one directory holds several libraries.
				if(!isWindows && path.endsWith(".so")) {
					libs.add(getPath(path));
				} else if(isWindows && path.toLowerCase().endsWith(".dll")) {
					libs.add(getPath(file.getAbsolutePath()));
				} else if (path.endsWith(".jar")) {
					dirsList.add(path);
				}
			}
		}
	}

	/**
	 * Strips the file name, e.g. "lib/native/libfoo.so" gives "lib/native"; on Windows an absolute
	 * path uses backslashes, so "C:\app\lib\foo.dll" gives "C:/app/lib".
	 */
	private String getPath(String fileName) {
		int index = fileName.lastIndexOf('/');
		if(index == -1) index = fileName.lastIndexOf('\\');
		if(index == -1) return fileName;
		return isWindows ? fileName.substring(0, index).replace('\\', '/') : fileName.substring(0, index);
	}

	private void correctDirsListForJavaPOS(List<String> dirsList) {
		final String loaderPath = "modules/loader";
		// Moves "modules/loader" to the front of the class path, adding it even if the scan did
		// not find it.
		dirsList.remove(loaderPath);
		dirsList.add(0, loaderPath);
	}

	public static void main(String[] args) {
		new VikiLoader();
	}
	
}
