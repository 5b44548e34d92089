// Stand-in for the streaming variant of jcifs: the SMB work is handed on to jcifs 1.3.17, this
// class adds the copies the app uses and the global stop flag they check.
package streamjcifs.smb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import android.os.Environment;

import jcifs.smb.SmbFileInputStream;

public class SmbFile extends jcifs.smb.SmbFile {

	/** Raised to abort every copy in progress; the copies return early when they see it. */
	public static volatile boolean stop = false;

	public SmbFile(String url) throws MalformedURLException {
		super(url);
	}

	public SmbFile(URL url) {
		super(url);
	}

	public static File getCacheDir() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TVConnect/smbcache");
	}

	/**
	 * Copies from offset to the end the remote file has when the copy starts, appending to dst
	 * when asked. Returns the speed in kB/s (0 when nothing was copied).
	 */
	public float copyToFile(File dst, boolean append, long offset) throws IOException {
		long inizio = System.currentTimeMillis();
		long copiati = 0;
		OutputStream out = new FileOutputStream(dst, append);
		try {
			copiati = copia(out, offset, length());
		} finally {
			out.close();
		}
		long ms = Math.max(1, System.currentTimeMillis() - inizio);
		return (copiati / 1024f) / (ms / 1000f);
	}

	/** Copies the whole file. */
	public float copyToFile(File dst, boolean append, boolean x) throws IOException {
		return copyToFile(dst, append, 0L);
	}

	/** Copies the whole file into out, which writes to local. */
	public void copyToStream(OutputStream out, File local, boolean x) throws IOException {
		copia(out, 0L, length());
	}

	private long copia(OutputStream out, long offset, long fine) throws IOException {
		long copiati = 0;
		if (stop || offset >= fine) return 0;
		InputStream in = new SmbFileInputStream(this);
		try {
			in.skip(offset);
			byte[] buf = new byte[64 * 1024];
			long resto = fine - offset;
			while (resto > 0 && !stop) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, resto));
				if (n < 0) break;
				out.write(buf, 0, n);
				copiati += n;
				resto -= n;
			}
		} finally {
			in.close();
		}
		return copiati;
	}
}
