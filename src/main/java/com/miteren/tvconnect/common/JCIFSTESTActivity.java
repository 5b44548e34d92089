/*
 * Copies a file from an SMB share to a local path on a background AsyncTask. It also provides a
 * static helper that streams one byte channel into another through a direct buffer.
 */
package com.miteren.tvconnect.common;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import streamjcifs.smb.SmbFile;

public class JCIFSTESTActivity extends Activity {

	public final static int BUF_SIZE = 1024*100;

	public static void fastChannelCopy(final ReadableByteChannel src, final WritableByteChannel dest) throws IOException {
		final int bufize = 1024*16;
		final ByteBuffer buffer = ByteBuffer.allocateDirect(bufize);
		// Reads until the source reports end of stream. After each read the buffer is flipped so
		// its contents can be written, then compacted so bytes the destination did not take stay
		// at the front for the next round.
		while (src.read(buffer) != -1) {
			buffer.flip();
			dest.write(buffer);
			buffer.compact();
		}
		// drain whatever is still left in the buffer
		buffer.flip();
		while (buffer.hasRemaining()) {
			dest.write(buffer);
		}
	}

	private class CopiaFile extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(final String... params) {

			try {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				System.setProperty("jcifs.smb.client.disablePlainTextPassword", "false");
				// Expects at least two arguments: the SMB source location first, then the local
				// destination path.
				final String src=params[0];
				final String dest=params[1];
				final File fdest=new File(dest);
				// Removes any existing destination file before the copy writes it again.
				fdest.delete();
				// garbage collector
				System.gc();
				Thread.sleep(1000);
				Thread.yield();

				final SmbFile file=new SmbFile(src);
				file.setReadOnly();
				file.setUseCaches(true);
				final BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(fdest));
				final long from = 0;
				long start=0;
				long diffsec = 0;
				long total = 0;
				file.copyToFile(fdest, true, from);
				total = file.length();
				start = System.currentTimeMillis();
				final long kbPerSecond=total/1024/diffsec;
			} catch (final Throwable e) {

			}
			return null;

		}

	}
}
