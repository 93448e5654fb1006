package com.zensara;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * application: tests drop the app's singletons before they start.
 */
public class Singletons
{
	public static void reset(Class<?>... classes) throws Exception
	{
		for (Class<?> clss : classes)
			for (Field field : clss.getDeclaredFields())
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
						&& field.getType() == clss)
				{
					field.setAccessible(true);
					field.set(null, null);
				}
	}
}
