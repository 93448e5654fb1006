package com.zensara;

import android.app.Activity;
import android.content.ComponentName;

import com.zensara.controller.session.SessionController;
import com.zensara.controller.session.SessionNotify;
import com.zensara.model.books.PackModel;
import com.zensara.view.sync.SyncDialog;

import com.zensara.controller.dataSync.DataSyncService;
import com.zensara.pref.Pref;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Starts the stand-in server (stubs/server) once, in its own process on a free loopback port, and
 * points the app's server setting at it.
 */
public class StandIn
{
	/**
	 * 0 means the server has not been started yet.
	 */
	private static int g_port;

	public static synchronized int port() throws Exception
	{
		// one server for the JVM, whichever Robolectric sandbox asks
		g_port = Integer.getInteger("standin.port", g_port);
		if (g_port == 0)
		{
			File work = new File("target/standin");
			work.mkdirs();
			// Runs the same java with the same class path; port 0 lets the server pick a free one
			// and print it.
			Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), "com.zensara.standin.StandInServer", "0",
					"stubs/data/dataset.json", work.getPath()).redirectErrorStream(true).start();
			// The server ends with the JVM.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Output before the port line goes to the test output. If the stream ends first, the
			// port stays 0 and the start fails.
			for (String line = out.readLine(); line != null; line = out.readLine())
				if (line.startsWith("STANDIN PORT "))
				{
					// "STANDIN PORT " has 13 characters, so what follows it is the port.
					g_port = Integer.parseInt(line.substring(13).trim());
					break;
				}
				else
					System.out.println(line);
			if (g_port == 0)
				throw new IllegalStateException("the stand-in server did not start");
			// The rest of the output is drained on its own thread, so the server never stalls on a
			// full pipe.
			new Thread(() -> out.lines().forEach(System.out::println)).start();
			// JVM-wide, so other sandboxes find the same server.
			System.setProperty("standin.port", String.valueOf(g_port));
		}
		return g_port;
	}

	/**
	 * Robolectric binds a service only to a binder it is given: this hands it the real
	 * DataSyncService's, as Android would.
	 */
	public static void hostSyncService()
	{
		DataSyncService service = Robolectric.setupService(DataSyncService.class);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DataSyncService.class), service.onBind(null));
	}

	/**
	 * Robolectric's MediaPlayer plays only the sounds it is told of: this tells it that each of the
	 * app's sound files plays, as a device's player would.
	 */
	public static void hostSound()
	{
		// Every source lasts 250 ms and is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
	}

	/**
	 * Registers a new account through SessionController and logs it in, as the login form does;
	 * returns its e-mail.
	 */
	public static String newUser() throws Exception
	{
		// A random name, so each call registers an account that does not exist yet.
		String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
		final List<Integer> notices = new ArrayList<Integer>();
		SessionController session = SessionController.instance();
		session.setContext(RuntimeEnvironment.getApplication());
		session.addObserver((o, data) -> notices.add(((SessionNotify) data).m_id));
		session.checkDb();
		DataFixture.waitFor(() -> session.dbInstalled());
		session.regUser(email, "ann", "secret1", "", "");
		DataFixture.waitFor(() -> notices.contains(SessionController.NOTIFY_REG_SUCCEED));
		session.login(email, "secret1", "", true);
		DataFixture.waitFor(() -> notices.contains(SessionController.NOTIFY_LOGIN_SUCCEED));
		// waitFor ends quietly on timeout, so the login is checked here.
		if (!session.isLoginOnline())
			throw new IllegalStateException("no login: " + notices);
		PackModel.instance().initPackModel();
		return email;
	}

	/**
	 * A full sync through SyncDialog, as EasyroteActivity runs it; returns its result.
	 */
	public static int sync() throws Exception
	{
		// 1 marks a sync still running. A sync that reports 1 itself can't be told apart and waits
		// the full 15 seconds.
		final int[] result = { 1 };
		SyncDialog dialog = new SyncDialog();
		dialog.addListener(errCode -> result[0] = errCode);
		// SyncDialog is given a started activity as its context.
		dialog.setContext(Robolectric.buildActivity(Activity.class).setup().get());
		dialog.syncData(0);
		DataFixture.waitFor(() -> result[0] != 1);
		return result[0];
	}

	/**
	 * Points Pref's server setting at a port where nothing listens: the server can't be reached.
	 */
	public static String unreachable() throws Exception
	{
		// The socket only finds a free port; it closes at the end of the try, so nothing listens
		// there.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0))
		{
			Pref.instance().setString("server_domain", "http://localhost:" + socket.getLocalPort() + "/");
		}
		return Pref.instance().serverDomain();
	}

	/**
	 * Points Pref's server setting at the stand-in.
	 */
	public static void use() throws Exception
	{
		Pref.instance().setString("server_domain", "http://localhost:" + port() + "/");
	}
}
