/*
 * Starts the app against the test portal or one given by a system property, checks that the
 * WebView loaded that address with mac and cpuid parameters, then waits for the licence refusal
 * toast.
 */
package com.velnero.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {
	@Test
	public void startLoadsPortalWithMacAndCpuidAndRefusesLicence() throws Exception {
		// the README's start: -Dportal=<address> points the app at a portal on this machine
		epg = System.getProperty("portal", epg);
		ValidateActivity a = startApp().get();
		WebView web = (WebView) a.findViewById(R.id.webView);
		String loaded = shadowOf(web).getLastLoadedUrl();
		System.out.println("Portal page loaded: " + loaded);
		// Only the prefix is compared, so the cpuid value itself stays unchecked.
		assertTrue(loaded, loaded.startsWith(epg + "?mac=" + ValidateActivity.tv.GetMac() + "&cpuid="));
		// waitFor keeps running the main looper so that a toast posted from a worker thread can
		// show, and fails if this text never appears.
		waitFor(() -> "认证失败，请连接互联网进行认证！".equals(ShadowToast.getTextOfLatestToast()));
		System.out.println("Licence check: " + ShadowToast.getTextOfLatestToast());
	}
}
