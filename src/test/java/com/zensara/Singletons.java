package com.zensara;

import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * application: tests drop the app's singletons (a class's static field of its own type) before
 * they start. The application (ErApplication) and ErSkinContext, made once with its class, stay.
 */
public class Singletons
{
	/**
	 * Read once from target/classes and reused by every later resetAll.
	 */
	private static List<String> g_classes;

	public static void reset(Class<?>... classes) throws Exception
	{
		// Only static, non-final fields of the class's own type count; final fields can't be set.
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
	 * Lets the background loads that the last test left running end, their results delivered on
	 * the main looper while the app's singletons still stand, then drops the singletons of every
	 * class of the app.
	 */
	public static void resetAll() throws Exception
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 15000;
		// Needs two quiet rounds in a row, since a result run on the looper can start another
		// task. After 15 seconds the singletons are dropped anyway.
		for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end; Thread.sleep(10))
		{
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		}
		if (g_classes == null)
		{
			Path root = new File("target/classes").toPath();
			try (Stream<Path> files = Files.walk(root))
			{
				// Inner classes, R classes, ErSkinContext and ErApplication are skipped.
				// "com/zensara/pref/Pref.class" becomes "com.zensara.pref.Pref".
				g_classes = files.map(path -> root.relativize(path).toString()).filter(name -> name.endsWith(".class")
						&& !name.contains("$") && !name.contains("/R.") && !name.endsWith("ErSkinContext.class") && !name.endsWith("ErApplication.class"))
						.map(name -> name.substring(0, name.length() - 6).replace('/', '.')).collect(Collectors.toList());
			}
		}
		for (String name : g_classes)
			reset(Class.forName(name, false, Singletons.class.getClassLoader()));
	}
}
