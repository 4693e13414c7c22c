/*
 * Base class for the Robolectric job tests. The stub servers start once per test class, and the
 * push SDK's static state is reset after each test. waitUntil pumps the main looper so that the
 * replies to the app's background requests get handled. The static post, account, join and
 * signedInAs helpers act on the server directly, as another device would, and signedInAs also
 * stores the new key as this device's session.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvirel.wepopp.helpers.SessionHelpers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/**
 * What the job tests share: the stub servers, waiting for the app's background requests, and
 * requests of other users made straight to the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public static final String SERVER = "http://localhost:" + StubServers.APP_PORT + "/";

	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.start();
	}

	/** Each test's application initializes the push SDK again. */
	@After
	public void forgetPushSdk() throws Exception {
		// reset is static, so it is invoked on null; setAccessible lets reflection call it
		// whatever its visibility.
		Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
		reset.setAccessible(true);
		reset.invoke(null);
	}

	/** Runs the main looper until the condition holds, while the app's requests run. */
	public static void waitUntil(BooleanSupplier condition) {
		// Sets a 15-second deadline, after which the test fails instead of hanging.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Idling first runs tasks posted to the main thread, such as push callbacks, before
			// the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting");
	}

	/** A request to the stub server as another device would make it: path, then keys and values. */
	public static String post(String path, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		// Keys sit at even indices with their values right after them, and only the values are
		// URL-encoded, so ("name", "Movie night") becomes name=Movie+night. An odd count throws on
		// the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		// A full URL, such as a team's invitation link, is used as given; anything else is treated
		// as a path under SERVER.
		HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : SERVER + path).openConnection();
		// Writing a body makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// A non-success status makes getInputStream throw, which fails the caller.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The key of an account made on the server, as another device would make it. */
	public static String account(String name) throws Exception {
		return new JSONObject(post("api/users/create", "fullName", name, "fbUid", "")).getString("api_key");
	}

	/** The account of that key joins the team through its invitation link. */
	public static void join(String key, JSONObject team) throws Exception {
		post(team.getString("team_url"), "api_key", key);
	}

	/** An account made on the server; its key is the stored session of this device. */
	public static String signedInAs(String name) throws Exception {
		String key = account(name);
		SessionHelpers.createSession(key, RuntimeEnvironment.getApplication());
		return key;
	}
}
