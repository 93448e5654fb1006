package com.zensara;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * application: tests drop the app's singletons (a class's static field of its own type) before
 * they start. The application (ErApplication) and ErSkinContext, made once with its class, stay.
 */
public class Singletons
{
	private static List<String> g_classes;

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

	/**
	 * Drops the singletons of every class of the app.
	 */
	public static void resetAll() throws Exception
	{
		if (g_classes == null)
		{
			Path root = new File("target/classes").toPath();
			try (Stream<Path> files = Files.walk(root))
			{
				g_classes = files.map(path -> root.relativize(path).toString()).filter(name -> name.endsWith(".class")
						&& !name.contains("$") && !name.contains("/R.") && !name.endsWith("ErSkinContext.class") && !name.endsWith("ErApplication.class"))
						.map(name -> name.substring(0, name.length() - 6).replace('/', '.')).collect(Collectors.toList());
			}
		}
		for (String name : g_classes)
			reset(Class.forName(name, false, Singletons.class.getClassLoader()));
	}
}
