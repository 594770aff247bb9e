/*
 * Loads classes from one directory or jar path, asking the loader of this class first before its
 * own URL.
 */
package com.meldator.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 从类仓库目录加载下载类的类加载器
 */
public class myClassloader extends URLClassLoader {
	public myClassloader(String classstore) {
		super(new URL[] { toUrl(classstore) }, myClassloader.class.getClassLoader());
	}

	private static URL toUrl(String classstore) {
		try {
			return new File(classstore).toURI().toURL();
		} catch (MalformedURLException e) {
			// A path that cannot form a URL surfaces as an unchecked error that names the path.
			throw new IllegalArgumentException(classstore, e);
		}
	}
}
