package za.co.britefen.mobile;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does or, with -Dshare=FILE[,FILE…], as a sharing app does, and
 * prints what a person would see. It is no test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String share = System.getProperty("share", "");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (!share.isEmpty()) {
			SharingApp.install();
			String[] paths = share.split(",");
			Uri[] uris = new Uri[paths.length];
			for (int index = 0; index < paths.length; index++)
				uris[index] = SharingApp.uri(new File(paths[index]).getAbsoluteFile());
			intent = SharingApp.send(uris);
			System.out.println("Shared: " + Arrays.toString(uris));
		}
		Page page = new Page(intent);
		System.out.println("WebView loads: " + page.url());
		System.out.println("Page events: " + page.events());
		System.out.println("Dialog: " + Page.dialog());
		System.out.println("Notice: " + Page.notice());
	}
}
