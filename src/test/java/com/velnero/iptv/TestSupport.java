package com.velnero.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The portal server the tests run on 127.0.0.1, and the app's start as the launcher does it. */
abstract class TestSupport {
	/** Answers each request with the body of the longest registered path prefix, else 404. */
	static class Portal implements HttpHandler {
		final HttpServer server;
		final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
		final List<String> requests = new CopyOnWriteArrayList<String>();

		Portal(int port) throws IOException {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", this);
			server.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		Portal page(String path, String body) {
			pages.put(path, body.getBytes());
			return this;
		}

		boolean asked(String part) {
			for (String r : requests)
				if (r.contains(part))
					return true;
			return false;
		}

		public void handle(HttpExchange ex) throws IOException {
			String uri = ex.getRequestURI().toString().replaceAll("/+", "/");
			requests.add(uri);
			String best = null;
			for (String p : pages.keySet())
				if (uri.startsWith(p) && (best == null || p.length() > best.length()))
					best = p;
			if (best == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				byte[] body = pages.get(best);
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
			ex.close();
		}
	}

	Portal portal;
	String epg;

	@Before
	public void startPortal() throws IOException {
		portal = new Portal(0);
		epg = portal.url("/iptv/");
		portal.page("/iptv/admin/weather_run.php", "{\"weatherinfo\":{\"city\":\"广州\",\"temp1\":\"20℃\","
				+ "\"temp2\":\"21℃\",\"temp3\":\"22℃\",\"weather1\":\"晴\",\"weather2\":\"多云\","
				+ "\"weather3\":\"小雨\",\"wind1\":\"北风\",\"wind2\":\"南风\",\"wind3\":\"东风\"}}");
		ActivityStack.finish();
		ValidateActivity.net_version = -1;
		MGplayer.epg = null;
	}

	@After
	public void stopPortal() {
		portal.server.stop(0);
	}

	/** Starts ValidateActivity with the portal address set, as the launcher would. */
	ActivityController<ValidateActivity> startApp() {
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
				.putString("epg", epg).commit();
		ActivityController<ValidateActivity> c = Robolectric.buildActivity(ValidateActivity.class).setup();
		idle();
		return c;
	}

	ValidateActivity.PluginInterface bridge(ValidateActivity a) {
		WebView web = (WebView) a.findViewById(R.id.webView);
		return (ValidateActivity.PluginInterface) shadowOf(web).getJavascriptInterface("Authentication");
	}

	/** The activity the given one started last, created from its intent. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return a;
	}

	/** Gives a key to the view's OnKeyListener, which WebView's own key dispatch skips here. */
	static boolean onKey(android.view.View v, int keyCode) throws Exception {
		java.lang.reflect.Field f = android.view.View.class.getDeclaredField("mListenerInfo");
		f.setAccessible(true);
		Object info = f.get(v);
		java.lang.reflect.Field k = info.getClass().getDeclaredField("mOnKeyListener");
		k.setAccessible(true);
		return ((android.view.View.OnKeyListener) k.get(info)).onKey(v, keyCode,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Clicks a button of the dialog shown last. */
	static void clickDialog(int which) {
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(which).performClick();
		idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes a bridge call as the page's JavaScript does, from a thread of its own, then idles. */
	static void fromPage(Runnable call) throws Exception {
		Throwable[] thrown = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		t.start();
		t.join();
		if (thrown[0] != null)
			throw new AssertionError("bridge call threw", thrown[0]);
		idle();
	}

	/** Records the addresses the app connects to from the main thread, where a wait freezes the screen. */
	static List<String> mainThreadRequests() {
		List<String> seen = new CopyOnWriteArrayList<String>();
		java.net.ProxySelector proxies = java.net.ProxySelector.getDefault();
		java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
			public List<java.net.Proxy> select(java.net.URI uri) {
				if (Looper.getMainLooper().isCurrentThread())
					seen.add(uri.toString());
				return proxies.select(uri);
			}

			public void connectFailed(java.net.URI uri, java.net.SocketAddress sa, IOException e) {
			}
		});
		return seen;
	}

	/** Runs the main looper until the condition holds, as the app's worker threads post to it. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			idleFor(50);
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		org.junit.Assert.fail("condition not reached");
	}
}
