/*
 * Copies the app's bundled call sounds from raw resources into its private files directory, as WAV
 * files under fixed names. A single lazily created instance is reached through getInstance.
 * copySoundFiles needs a Context and copies five files in turn.
 */
package net.ib.autalk.sound;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.ib.autalk.R;

public class SoundFileManager {

	private static SoundFileManager instance = null;

	private boolean initialized = false;

	private SoundFileManager() {

	}

	public static SoundFileManager getInstance() {
		ensureInstance();
		return instance;
	}

	private static void ensureInstance() {
		if (instance == null) {
			instance = new SoundFileManager();
		}
	}

	public void copySoundFiles(Context context) {
		copyRawResource(context, R.raw.inbound_start, "inbound_start.wav");
		copyRawResource(context, R.raw.inbound_finish, "inbound_finish.wav");
		copyRawResource(context, R.raw.outbound_start, "outbound_start.wav");
		copyRawResource(context, R.raw.outbound_finish, "outbound_finish.wav");
		copyRawResource(context, R.raw.invitefail, "invitefail.wav");
	}

	/**
	 * Copies once: an existing file is kept whatever its size or content, so a changed resource is
	 * never replaced. A copy that fails partway is deleted, so the next start copies again.
	 */
	private void copyRawResource(Context context, int resourceId, String fileName) {
		// The target sits in the app's internal files directory, e.g. filesDir/invitefail.wav.
		File file = new File(context.getFilesDir() + File.separator + fileName);
		if (!file.exists()) {

			InputStream in = null;
			FileOutputStream out = null;

			try {
				in = context.getResources().openRawResource(resourceId);
				out = new FileOutputStream(file);

				byte[] buff = new byte[1024];
				int read = 0;

				// Copies in 1 KB chunks until read returns -1 at the end of the resource.
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
			} finally {
				// Each stream is closed in its own try, so a failing close on the input still lets
				// the output close.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

}
