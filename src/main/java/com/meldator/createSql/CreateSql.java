/*
 * Reads each declared field of a News object through its getter by reflection and forms a
 * name=value line for each String value.
 */
package com.meldator.createSql;

import com.meldator.pojo.News;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CreateSql {
	public void bianli(News news) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		Field [] fields= News.class.getDeclaredFields();
		for(Field f:fields)
		{
			String key=f.getName();
			// A field named title becomes getTitle; a field without such a getter makes
			// getDeclaredMethod throw NoSuchMethodException.
			key="get"+key.substring(0,1).toUpperCase()+key.substring(1);		
			Method method=News.class.getDeclaredMethod(key);
			method.setAccessible(true);
			Object value=method.invoke(news);
			// Null and non-String values are skipped.
			if(value instanceof String)
			{				
				String line=f.getName()+"="+(String)value+"\r\n";				
			}
		}
	}
}
