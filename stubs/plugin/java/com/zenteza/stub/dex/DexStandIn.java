// Dalvik 加载 dex 的替身（stand-in for the Dalvik dex loader on the JVM host）：Robolectric 里 DexFile 的 native 方法是空的，
// DexClassLoader 读包内资源要用 Android 的 JarFile。这两个 shadow 让 ModuleManager 的安装路径照常走下去：
// DexFile.entries() 列出插件包（jar 格式）里的类名，类本身由 DexClassLoader 的父加载器从类路径加载；
// BaseDexClassLoader.findResource 从插件包读 assets/config.xml 等资源。用法：@Config(shadows = {...}) 或 robolectric.properties。
package com.zenteza.stub.dex;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

public class DexStandIn {

	@Implements(DexFile.class)
	public static class ShadowDexFile {
		@RealObject
		private DexFile realDexFile;

		@Implementation
		protected Enumeration<String> entries() throws IOException {
			List<String> names = new ArrayList<String>();
			ZipFile zip = new ZipFile((String) ReflectionHelpers.getField(realDexFile, "mFileName"));
			try {
				for (ZipEntry entry : Collections.list(zip.entries())) {
					// Unlike DexFile, which lists the classes in dex code, this lists the jar's
					// .class entries, e.g. com/a/B.class becomes com.a.B.
					if (entry.getName().endsWith(".class")) {
						names.add(entry.getName().replace(".class", "").replace('/', '.'));
					}
				}
			} finally {
				zip.close();
			}
			return Collections.enumeration(names);
		}
	}

	@Implements(BaseDexClassLoader.class)
	public static class ShadowBaseDexClassLoader {
		@RealObject
		private BaseDexClassLoader realLoader;

		@Implementation
		protected URL findResource(String name) throws IOException {
			Object pathList = ReflectionHelpers.getField(realLoader, "pathList");
			List<String> paths = ReflectionHelpers.callInstanceMethod(pathList, "getDexPaths");
			for (String path : paths) {
				ZipFile zip = new ZipFile(path);
				try {
					if (zip.getEntry(name) != null) {
						return new URL("jar:" + new File(path).toURI() + "!/" + name);
					}
				} finally {
					zip.close();
				}
			}
			return null;
		}
	}
}
