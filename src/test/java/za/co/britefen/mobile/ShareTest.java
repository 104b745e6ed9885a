/*
 * Robolectric tests of how the app receives files shared to it. Each test shares files from a
 * temporary folder through the SharingApp provider. It then checks what SharedImport stages, what
 * a Page shows (dialog, events, notice) and which messages SharedImport.receive throws. The
 * provider must be registered before any URI built by file resolves, and the @Before method does
 * that for every test.
 */
package za.co.britefen.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so files and staged names
	 * never carry over between tests.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void install() {
		SharingApp.install();
	}

	/**
	 * Writes the text to a file of that name in the temporary folder and returns its content URI.
	 * Writing the same name again replaces its contents.
	 */
	Uri file(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return SharingApp.uri(file);
	}

	@Test
	public void oneExportIsStagedAsIsAndSeveralAreZipped() throws Exception {
		// Case one: a single TXT must be staged under its own name with its bytes unchanged, with
		// the dialog open, britefen-shared-ready as the page's last event and no notice.
		Page page = new Page(SharingApp.send(file("Chat.txt", "12/01/2026, 09:00 - A: hi")));
		File staged = SharedImport.pending(page.activity);
		assertEquals("Chat.txt", staged.getName());
		assertEquals("12/01/2026, 09:00 - A: hi", Files.readString(staged.toPath()));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("britefen-shared-ready", page.events().get(page.events().size() - 1));
		assertEquals(null, Page.notice());

		// The second share goes to the already running activity through newIntent, not through a
		// new launch. Its two files must come back zipped, with entries in the order they were
		// shared.
		page.controller.newIntent(SharingApp.send(file("WhatsApp Chat.txt", "chat"), file("IMG-1.jpg", "jpeg")));
		Page.settle();
		staged = SharedImport.pending(page.activity);
		assertEquals("WhatsApp shared export.zip", staged.getName());
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(staged.toPath()))) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals("WhatsApp Chat.txt", entry.getName());
			assertEquals("chat", new String(zip.readAllBytes()));
			assertEquals("IMG-1.jpg", zip.getNextEntry().getName());
		}
	}

	@Test
	public void aRefusedShareShowsItsNotice() throws Exception {
		// A lone JPEG is neither TXT nor ZIP, so nothing may be staged and no dialog may open.
		Page page = new Page(SharingApp.send(file("photo.jpg", "jpeg")));
		assertEquals("BriteFen imports WhatsApp TXT or ZIP exports, not this shared item.", Page.notice());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, SharedImport.pending(page.activity));
	}

	/**
	 * Passes only if receive throws an Exception whose message equals notice. If receive returns
	 * instead, fail throws an AssertionError. That is an Error, not an Exception, so it escapes
	 * the catch and fails the test with the expected notice as its message.
	 */
	private void assertRefused(String notice, Intent intent) {
		try {
			SharedImport.receive(RuntimeEnvironment.getApplication(), intent);
			fail(notice);
		} catch (Exception refused) {
			assertEquals(notice, refused.getMessage());
		}
	}

	@Test
	public void receiveRefusesWhatIsNoExport() throws Exception {
		assertRefused("Share a WhatsApp TXT or ZIP export, with at most 500 attachments.",
				new Intent(Intent.ACTION_SEND));
		assertRefused("The shared file has no readable Android file permission.",
				SharingApp.send(Uri.fromFile(new File(folder.getRoot(), "chat.txt"))));
		// The file is never written, so SharingApp.query returns no row and the share has no
		// display name.
		assertRefused("The shared file has no filename. Save the export as TXT or ZIP first.",
				SharingApp.send(SharingApp.uri(new File(folder.getRoot(), "missing.txt"))));
		// Names that differ only in case count as duplicates.
		assertRefused("The shared filenames are invalid or duplicated. Share a ZIP export instead.",
				SharingApp.send(file("chat.txt", "a"), file("CHAT.TXT", "b")));
		// A JPEG with a ZIP is refused, although a TXT with a JPEG is zipped above.
		assertRefused("BriteFen imports WhatsApp TXT or ZIP exports, not this shared item.",
				SharingApp.send(file("a.jpg", "a"), file("b.zip", "b")));
	}

	@Test
	public void receiveCleansNamesAndReplacesTheStagedExport() throws Exception {
		File first = SharedImport.receive(RuntimeEnvironment.getApplication(), SharingApp.send(file("export.zip", "z")));
		File second = SharedImport.receive(RuntimeEnvironment.getApplication(),
				SharingApp.send(file("chat:1*.txt", "t")));
		// A second receive deletes the export staged by the first.
		assertFalse(first.exists());
		// Each of ':' and '*' becomes '_', and the staging folder then holds only the new file.
		assertArrayEquals(new String[] { "chat_1_.txt" }, second.getParentFile().list());
	}
}
