/*
 * Posts a form through HttpTask to a local HttpServer and checks what arrives and what the
 * listener reports. setUp starts the server, whose /form handler URL-decodes the whole request
 * body into received and answers {"error":0}. The test posts the form, then polls until the
 * listener's onTaskFinished has stored a status, and compares the status, the error, the decoded
 * body and the task's response text.
 */
package com.zensara.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zensara.pref.Pref;
import com.zensara.Singletons;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.HttpTaskListener;
import com.zensara.util.httpclient.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest
{
	private HttpServer server;
	private final AtomicReference<String> received = new AtomicReference<String>();

	@Before
	public void setUp() throws Exception
	{
		// Pref.instance() gives the task its temporary directory below, so this reset runs first
		// and state kept for Pref by another test does not carry over.
		Singletons.reset(Pref.class);
		// Port 0 lets the system pick a free port, which the test reads back from getAddress().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/form", exchange -> {
			received.set(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8), "UTF-8"));
			byte[] body = "{\"error\":0}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void postedFormArrivesWithItsFields() throws Exception
	{
		// Starts at status 0 and error 1, so the checks pass only if onTaskFinished overwrote
		// both: 0 means not finished yet.
		final int[] finished = { 0, 1 };
		HttpTask task = new HttpTask(Pref.instance().tempDir(), new HttpTaskListener()
		{
			public void onTaskStart()
			{
			}

			public void onTaskProgress(int progress)
			{
			}

			public void onTaskFinished(int statuscode, int error)
			{
				finished[0] = statuscode;
				finished[1] = error;
			}
		});
		RequestParams params = new RequestParams();
		params.put("LoginForm[email]", "ann@example.org");
		params.put("LoginForm[password]", "pa ss&wörd");
		task.post("http://localhost:" + server.getAddress().getPort() + "/form", params);

		// Waits at most 200 × 25 ms = 5 seconds. Each pass idles Robolectric's main looper, so
		// that callbacks posted to the main thread actually run.
		for (int i = 0; i < 200 && finished[0] == 0; i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(200, finished[0]);
		assertEquals(0, finished[1]);
		// The server decodes the body as one string, so this compares decoded text and expects the
		// fields in the order they were put.
		assertEquals("LoginForm[email]=ann@example.org&LoginForm[password]=pa ss&wörd", received.get());
		assertEquals("{\"error\":0}", task.getResponseString());
	}
}
