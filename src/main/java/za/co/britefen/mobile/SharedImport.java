/*
 * Turns an Android share intent into one file in the app's private cache under an "incoming"
 * directory. receive collects content URIs from the intent, checks and cleans their display names,
 * then copies a single file as is or zips several together, enforcing a 250 MB cap. It then
 * empties "incoming" and moves the result there. pending returns that file only when the directory
 * holds exactly one regular file, so it relies on receive clearing older files first.
 */
package za.co.britefen.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SharedImport {
    /**
     * 250 MiB, i.e. 262,144,000 bytes; it caps both the total bytes read across all sources and
     * the finished file.
     */
    static final long LIMIT = 250L * 1024L * 1024L;

    static File pending(Context context) {
        File[] files = new File(context.getCacheDir(), "incoming").listFiles();
        // Yields null if the directory is missing or unreadable, is empty, holds several entries,
        // or its one entry is a directory.
        return files == null || files.length != 1 || !files[0].isFile() ? null : files[0];
    }

    static File receive(Context context, Intent intent) throws Exception {
        List<Uri> sources = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) sources.addAll(many);
        } else {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) sources.add(one);
        }
        // Clip data is used only when EXTRA_STREAM gave nothing; an item without a URI adds null,
        // which the loop below rejects.
        if (sources.isEmpty() && intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) sources.add(intent.getClipData().getItemAt(i).getUri());
        }
        if (sources.isEmpty() || sources.size() > 500) throw new IOException("Share a WhatsApp TXT or ZIP export, with at most 500 attachments.");

        List<String> names = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean hasText = false;
        for (Uri uri : sources) {
            // Only content-scheme URIs are accepted, so a file URI or a null item fails the whole
            // import.
            if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                throw new IOException("The shared file has no readable Android file permission.");
            }
            String rawName = null;
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) rawName = cursor.getString(0);
            }
            if (rawName == null) throw new IOException("The shared file has no filename. Save the export as TXT or ZIP first.");
            // Control characters, path separators and other reserved characters become
            // underscores, e.g. "a/b:c.txt" becomes "a_b_c.txt".
            String name = rawName.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_");
            // seen stores lowercase names, so "Chat.txt" and "chat.TXT" count as duplicates; the
            // names also become ZIP entry names.
            if (name.isBlank() || name.length() > 180 || !seen.add(name.toLowerCase(Locale.ROOT))) {
                throw new IOException("The shared filenames are invalid or duplicated. Share a ZIP export instead.");
            }
            names.add(name);
            hasText |= name.toLowerCase(Locale.ROOT).endsWith(".txt");
        }
        boolean single = sources.size() == 1;
        String lower = names.get(0).toLowerCase(Locale.ROOT);
        // A lone file must itself be .txt or .zip; with several files at least one must be .txt,
        // and the others ride along as attachments.
        if (!(single ? lower.endsWith(".txt") || lower.endsWith(".zip") : hasText)) {
            throw new IOException("BriteFen imports WhatsApp TXT or ZIP exports, not this shared item.");
        }

        // A single shared file is copied as is; several files are bundled into one ZIP.
        File temp = File.createTempFile("incoming-", ".tmp", context.getCacheDir());
        // For a single file zip is null, and try-with-resources skips null resources; otherwise
        // zip closes before raw and writes the archive trailer.
        try (OutputStream raw = new FileOutputStream(temp); ZipOutputStream zip = single ? null : new ZipOutputStream(raw)) {
            OutputStream output = single ? raw : zip;
            long copied = 0;
            for (int index = 0; index < sources.size(); index++) {
                if (zip != null) zip.putNextEntry(new ZipEntry(names.get(index)));
                try (InputStream input = context.getContentResolver().openInputStream(sources.get(index))) {
                    if (input == null) throw new IOException("The shared file could not be read.");
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        copied += count;
                        // The check runs before writing, so no more than LIMIT input bytes reach
                        // the output; it counts uncompressed bytes.
                        if (copied > LIMIT) throw new IOException("This shared export exceeds the 250 MB Android import limit.");
                        output.write(buffer, 0, count);
                    }
                }
                if (zip != null) zip.closeEntry();
            }
        } catch (Throwable error) {
            temp.delete();
            throw error;
        }
        // ZIP headers can push the bundle past LIMIT even when the copied bytes stayed under it.
        if (temp.length() > LIMIT) {
            temp.delete();
            throw new IOException("The shared ZIP exceeds the 250 MB limit.");
        }
        File parent = new File(context.getCacheDir(), "incoming");
        if (!parent.isDirectory() && !parent.mkdir()) {
            temp.delete();
            throw new IOException("The export could not be stored privately.");
        }
        File[] old = parent.listFiles();
        // Any deletion failure aborts the import, because pending would otherwise see more than
        // one file.
        if (old != null) for (File previous : old) {
            if (!previous.delete()) {
                temp.delete();
                throw new IOException("The previous shared export could not be replaced.");
            }
        }
        // A single file keeps its cleaned name, so its .txt or .zip extension survives; a bundle
        // always gets this fixed name.
        File target = new File(parent, single ? names.get(0) : "WhatsApp shared export.zip");
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("The export could not be prepared.");
        }
        return target;
    }
}
