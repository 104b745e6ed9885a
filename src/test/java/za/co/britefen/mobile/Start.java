package za.co.britefen.mobile;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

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
			ArrayList<Uri> uris = new ArrayList<>();
			for (String path : share.split(","))
				uris.add(SharingApp.uri(new File(path).getAbsoluteFile()));
			intent = uris.size() == 1
					? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
					: new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, uris);
			System.out.println("Shared: " + uris);
		}
		Page page = new Page(intent);
		System.out.println("WebView loads: " + page.url());
		System.out.println("Page events: " + page.events());
		System.out.println("Dialog: " + Page.dialog());
		System.out.println("Notice: " + Page.notice());
	}
}
