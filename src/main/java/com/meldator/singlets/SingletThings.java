/*
 * Lazily builds one shared Spring context and one set of properties on the first getInstance call;
 * later calls return the same instance. The synchronized null check loads both once, and the
 * getters below read them only after getInstance has run.
 */
package com.meldator.singlets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 全局单例：Spring容器（applicationContext.xml）和 forfuture.properties 中的运行参数
 */
public class SingletThings {
	private static final SingletThings instance = new SingletThings();
	private static BeanFactory beanfactory;
	private static Properties settings;

	public static synchronized SingletThings getInstance() {
		// settings is assigned last, so if the Spring context fails to start, the next call
		// attempts the whole load again.
		if (settings == null) {
			Properties p = new Properties();
			try {
				InputStream in = SingletThings.class.getResourceAsStream("/forfuture.properties");
				p.load(in);
				in.close();
			} catch (IOException e) {
				throw new IllegalStateException("读取forfuture.properties失败", e);
			}
			beanfactory = new ClassPathXmlApplicationContext("applicationContext.xml");
			settings = p;
		}
		return instance;
	}

	public BeanFactory getBeanfactory() {
		return beanfactory;
	}

	/**
	 * 同时运行的下载线程数上限
	 */
	public int getMaxThreadNum() {
		// Throws if maxThreadNum is absent or not a whole number; surrounding spaces are allowed.
		return Integer.parseInt(settings.getProperty("maxThreadNum").trim());
	}

	/**
	 * 版面导航区域的开始标记，可为null
	 */
	public String getNodeStart() {
		return settings.getProperty("nodeStart");
	}

	public String getNodeStop() {
		return settings.getProperty("nodeStop");
	}
}
