/*
 * Locates recording and live timeshift chunk files on a MediaCenter SMB share, and reads the "rex"
 * index that tells whether a stream is running. Recording lookups go through findNextFile, which
 * builds the chunk directory from the recording URL and picks a file ending in "ts" either by
 * position or by modification time. estimateSize and findChunkPos then walk that directory, adding
 * up file sizes. Live lookups first try a fast path (newest subdirectory, alphabetically last .ts
 * file) and fall back to a slow path keyed on the newest .idx file. Both live paths are gated by
 * isRunning, which copies the remote rex file locally, parses it through parseREX and readLong,
 * and caches a positive answer in lastBaseDir.
 */
package com.miteren.tvconnect.utils;

import android.os.Environment;
import android.util.Log;

import com.miteren.tvconnect.dto.DTOREX;
import com.miteren.tvconnect.dto.DTOREXElem;
import com.miteren.tvconnect.dto.DTORecording;
import com.miteren.tvconnect.ng.TVConnectDefault;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;

public class LiveExplorer {

	public static final String TAG = "LiveExplorer";
	
	/**
	 * Dispatches on the recording version; any other version, or any exception, yields null.
	 */
	public static SmbFile findNextFile(DTORecording dtoRecording, long from){
		SmbFile res = null;
		try{
			if (dtoRecording.version==2)
				res = findNextfile20(dtoRecording, from);
			if (dtoRecording.version==1)
				res = findNextfile10(dtoRecording, from);
		}catch(Throwable e){
			Log.e(TAG, "", e);
		}
		return res;
	}

	private static SmbFile findNextfile20(DTORecording dtoRecording, long from) throws MalformedURLException, SmbException {
		// Keeps the path from ".system" on and drops the file name, so the share path can be
		// rebuilt under /MediaCenter/ on the recording's host.
		String relPath = dtoRecording.url.substring(dtoRecording.url.indexOf(".system"));
		String parentPath = relPath.substring(0,relPath.lastIndexOf('/'));		
		String basedir = "smb://"+dtoRecording.ip+"/MediaCenter/"+parentPath+"/";
		SmbFile dir = new SmbFile(basedir);
		String[] contents = dir.list();
		SmbFile oldest = null;
		int target = -1;
		// A negative from with a numeric recordId selects a chunk by position; if parsing fails,
		// the time-based search is used instead.
		if ( from < 0 && dtoRecording.recordId != null )
			try{
				target = Integer.parseInt(dtoRecording.recordId); 
			}catch(Throwable e){
				Log.d(TAG, "", e);
				target = -1;
			}
		int count = 0; 
		SmbFile res = null;
		for (int i = 0; i < contents.length; i++) {
			// Matches any name ending in "ts", not only ".ts".
			if (contents[i].endsWith("ts")){
				count++;
				// target counts matching names in listing order, starting from 1; for example,
				// recordId "3" returns the third such name. A zero or negative target uses the
				// time-based branch.
				if ( target>0 ){
					if ( target==count ){
						res = new SmbFile("smb://"+dtoRecording.ip+"/MediaCenter/"+parentPath+"/"+contents[i]);
						break;
					}
				}else{
					String path = "smb://"+dtoRecording.ip+"/MediaCenter/"+parentPath+"/"+contents[i];
					SmbFile f = new SmbFile(path);
					// Keeps the earliest-modified chunk newer than from; with from = -1 this is
					// the oldest chunk overall.
					if (f.lastModified() > from) {
						if (oldest == null) {
							oldest = f;
						} else {
							if (f.lastModified() < oldest.lastModified()) {
								oldest = f;
							}
						}
					}
				}
			}
		}
		// When target is positive but larger than the number of matches, oldest was never filled,
		// so null is returned.
		if ( res == null )
			res = oldest; 
		return res;
	}

	/**
	 * Derives the directory the same way as the version 2 path, but always selects by modification
	 * time.
	 */
	private static SmbFile findNextfile10(DTORecording dtoRecording, long from) throws MalformedURLException, SmbException {
		String relDir = dtoRecording.url.substring(dtoRecording.url.indexOf(".system"));
		relDir = relDir.substring(0,relDir.lastIndexOf('/'));		
		String basedir = "smb://"+dtoRecording.ip+"/MediaCenter/"+relDir+"/";
		SmbFile dir = new SmbFile(basedir);
		String[] contents = dir.list();
		SmbFile oldest = null;
		for (int i = 0; i < contents.length; i++) {
			if (contents[i].endsWith("ts")){
				SmbFile f = new SmbFile("smb://"+dtoRecording.ip+"/MediaCenter/"+relDir+"/"+contents[i]);
				if ( f.lastModified() > from ){
					if ( oldest == null ){
						oldest = f;
					}else{
						if ( f.lastModified() < oldest.lastModified() ){
							oldest = f;
						}
					}
				}
			}
		}
		return oldest;
	}

	
	/**
	 * Returns the name of the newest .idx file in the timeshift folder, or null when the address
	 * is null, no such file exists, or listing fails.
	 */
	public static String fineLiveStreamID(String address) {
		String res = null;
		if (address == null)
			return null;
		try {
			SmbFile thefile = findMostRecentFile("smb://"+address+"/MediaCenter/.system/timeshift/timeshift/", ".idx");
			res = thefile != null ? thefile.getName() : null;
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(TAG, "", e);
		}
		return res;
	}
	
	public static SmbFile findLiveStreamFast(String address) {
		SmbFile res = null;
		if (address == null)
			return null;
		try {
			String basedir = "smb://"+address+"/MediaCenter/.system/timeshift/timeshift/";
			SmbFile mostRecentDir = findMostRecentDir(basedir);
			// The running check is made against the chosen subdirectory.
			if ( !isRunning(mostRecentDir.getCanonicalPath()) ) 
				res = null;
			else{
				// When no name matches, findLastFileAlpha returns a placeholder file named
				// "00000000", and the exists check below rejects it.
				res = findLastFileAlpha(mostRecentDir, ".ts");
				if (res == null) {
					res = null;
				} else {
					// Each check below turns an absent, empty or unreadable chunk into null, so
					// findLiveStream falls back to the slow path.
					res.connect();
					if (!res.exists()) {
						res = null;
					} else if (res.length() <= 0) {
						res = null;
					} else if (!res.canRead()) {
						res = null;
					} else {
						long age = System.currentTimeMillis() - res.getLastModified();
						long ageSeconds = age / 1000;
					}
				}
			}
		}catch(Throwable e){
			Log.e(TAG, "", e);
			res = null;
		}
		return res;
	}
	
	private static SmbFile findMostRecentFile(String basedir, String suffix) throws MalformedURLException, SmbException{
		SmbFile res = null;
		try{
			SmbFile dir = new SmbFile(basedir);
			String[] contents = dir.list();
			SmbFile theFile = null;
			// Picks the newest match by modification time; on ties, the earlier-listed file stays.
			for (int i = 0; i < contents.length; i++) {
				if (contents[i].endsWith(suffix)){
					SmbFile f = new SmbFile(basedir+contents[i]);
					if ( theFile == null ){
						theFile = f;
					}else{
						if ( theFile.getLastModified() < f.getLastModified() ){
							theFile = f;
						}
					}
				}
			}
			res = theFile;
		}catch(Throwable e){
			Log.e(TAG, "", e);
			res = null;
		}
		return res;
	}
	
	private static SmbFile findMostRecentDir(String basedir) throws MalformedURLException, SmbException{
		SmbFile res = null;
		try{
			SmbFile dir = new SmbFile(basedir);
			String[] contents = dir.list();
			SmbFile theDir = null;
			for (int i = 0; i < contents.length; i++) {
				// entries without a dot are treated as directories
				if ( contents[i].indexOf('.')<0 ){
					if ( theDir == null ){
						// The first candidate is opened without a trailing slash and later ones
						// with one; only their modification times are compared.
						theDir = new SmbFile(basedir,contents[i]);
					}else{
						SmbFile testdir = new SmbFile(basedir,contents[i]+"/");
						if ( theDir.getLastModified() < testdir.getLastModified() ) 
							theDir = testdir;
					}
				}
			}
			res = theDir;
		}catch(Throwable e){
			Log.e(TAG, "", e);
			res = null;
		}
		return res;
	}
	
	private static SmbFile findLastFileAlpha(SmbFile pbasedir, String suffix) throws MalformedURLException, SmbException{
		SmbFile res = null;
		if(pbasedir == null) { return null; }
		
		try {			
			SmbFile basedir = pbasedir.getCanonicalPath().endsWith("/")?pbasedir:new SmbFile(pbasedir.getCanonicalPath()+"/");
			String[] contents = basedir.list();
			// Seed name: only suffix matches that sort lexicographically after "00000000" replace
			// it, so with zero-padded chunk names the highest number wins.
			String theFile = "00000000";
			for (int i = 0; i < contents.length; i++) {
				if (contents[i].endsWith(suffix)){
					if ( theFile.compareTo(contents[i])<0 )
						theFile = contents[i];
				}
			}
			res = new SmbFile(basedir, theFile);
		} catch (Throwable e) {
			Log.e(TAG, "", e);
			res = null;
		}
		return res;
	}
	
	public static SmbFile findLiveStreamSlow(String address) {
		SmbFile res = null;
		if (address == null)
			return null;
		try {
			SmbFile theFile = findMostRecentFile("smb://"+address+"/MediaCenter/.system/timeshift/timeshift/", ".idx");
			if ( theFile == null ) return null;
			// the stream directory is named like the .idx file without its extension
			if ( !isRunning(theFile.getCanonicalPath().substring(0,theFile.getCanonicalPath().length()-4) ) ) return null;
			// Lists that directory for the newest .ts file by modification time; for example,
			// ".../abc.idx" leads to ".../abc/".
			SmbFile tmpFile = findMostRecentFile(theFile.getCanonicalPath().substring(0,theFile.getCanonicalPath().length()-4)+"/", ".ts");
			if ( tmpFile == null ) return null; 
			res = tmpFile;
			res.connect();
			// Zero-length or unreadable chunks count as not found.
			if (res.length() <= 0)
				return null;			
			if ( !res.canRead() ) return null;			
			long age = System.currentTimeMillis() - res.getLastModified();
			long ageSeconds = age / 1000;
		} catch (Throwable e) {
			Log.e(TAG, "", e);
			res = null;
		}
		return res;
	}
	
	public static SmbFile findLiveStream(String address) {
		Log.d(TAG,"findLiveStream  :");
		// No stream is looked up while a tune is pending.
		if ( TVConnectDefault.isTuneRequested() ) return null;
		Log.d(TAG,"findLiveStream :");
		SmbFile res = findLiveStreamFast(address);
		if ( res == null ){
			Log.d(TAG,"findLiveStreamSlow  :");
			res = findLiveStreamSlow(address);
		}
		Log.d(TAG,"found  :"+res);
		return res;
	}
	
	/**
	 * Adds the sizes of every entry in the chunk directory, not only .ts files. On failure it
	 * returns the sum reached so far, or 0 if the directory could not be found.
	 */
	public static long estimateSize(DTORecording dtoRecording){
		long res = 0;
		try {			
			SmbFile from = findNextFile(dtoRecording,-1);
			String dir  = from.getParent();
			SmbFile parent=new SmbFile(dir);
			String[] lst = parent.list();
			for (int i = 0; i < lst.length; i++) {
				SmbFile f = new SmbFile(dir+"/"+lst[i]);
				res += f.length();
			}
		} catch (Throwable e) {
		}
		return res;
	}
	
	private static DTOREX loadREX(String fileName) throws FileNotFoundException, IOException{
		byte[] bytes = loadFile(fileName);
		return parseREX(bytes);
	}
	
	/**
	 * Layout: a 20-byte header (version, record count and next record id as 4-byte values, chunk
	 * size as 8 bytes), then 24 bytes per record (id, running flag, start offset, stop offset).
	 * Two records take 20 + 48 = 68 bytes; bytes past the array end read as zero.
	 */
	private static DTOREX parseREX(byte[] bytes){
		DTOREX dtorex = new DTOREX();
		int idx = 0;
		dtorex.version = readLong(bytes, idx, idx+3); idx = idx + 4;
		dtorex.nbRecords = readLong(bytes, idx, idx+3); idx = idx + 4;
		dtorex.nextRecordId = readLong(bytes, idx, idx+3); idx = idx + 4;
		dtorex.chunkSize = readLong(bytes, idx, idx+7); idx = idx + 8;
		dtorex.elems = new ArrayList<DTOREXElem>();
		for ( int i=0; i<dtorex.nbRecords; i++ ){
			DTOREXElem dtorexElem = new DTOREXElem();
			dtorexElem.id = readLong(bytes, idx, idx+3); idx = idx + 4;
			dtorexElem.running = readLong(bytes, idx, idx+3); idx = idx + 4;
			dtorexElem.startOffset = readLong(bytes, idx, idx+7); idx = idx + 8;
			dtorexElem.stopOffset = readLong(bytes, idx, idx+7); idx = idx + 8;
			dtorex.elems.add(dtorexElem);
		}
		return dtorex;
	}
	
	private static byte[] loadFile(String fileName) throws FileNotFoundException, IOException{
		 File file = new File(fileName);

		    FileInputStream is = new FileInputStream(file);

		    // Get the size of the file
		    long length = file.length();

		    if (length > Integer.MAX_VALUE) {
		        // File is too large
		    	throw new IOException("The file is too big");
		    }

		    // Create the byte array to hold the data
		    byte[] bytes = new byte[(int)length];

		    // Read in the bytes
		    int offset = 0;
		    int numRead = 0;
		    // read may return fewer bytes than asked for, so the loop continues until the array is
		    // full or -1 signals end of stream.
		    while (offset < bytes.length
		           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
		        offset += numRead;
		    }

		    // Ensure all the bytes have been read in
		    if (offset < bytes.length) {
		        throw new IOException("The file was not completely read: "+file.getName());
		    }

		    // Close the input stream and return bytes
		    is.close();
		    return bytes;
	}
	
	// reads the bytes from offset up to end (inclusive) as a little-endian long
	static long readLong(byte[] barr, int offset, int end ){
		// The byte at offset goes to slot 7, so ByteBuffer's big-endian getLong sees the input as
		// little-endian; slots past end stay zero. For example, bytes 01 00 00 00 at offset 0 with
		// end 3 give 1.
		try{
			byte[] bigEndian = new byte[8];		
			int idx = offset;
			for (int i=7; i>=0; i--){			
				if ( idx<=end && idx < barr.length ) bigEndian[i] = barr[idx];
				idx++;
			}
			ByteBuffer bb = ByteBuffer.wrap(bigEndian);
			return bb.getLong();
		}catch(Throwable e){
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Last directory found running; later isRunning calls for the same name skip the network copy.
	 * It is only ever replaced here, never cleared.
	 */
	public static String lastBaseDir = "";
	
	private static boolean isRunning(String dirName) throws FileNotFoundException, IOException {
		if ( dirName.equals(lastBaseDir) ) return true;
		String remoteFileName = dirName+"/rex";
		boolean res = true;		
		streamjcifs.smb.SmbFile file = new streamjcifs.smb.SmbFile(remoteFileName);
	    // A directory without a rex file is reported as not running.
	    if ( !file.exists() ) return false;
	    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/TVConnect/tmp");
	    dir.mkdirs();
	    dir.mkdir();
	    // The rex file is copied to a local temp file because loadREX reads from the local file
	    // system.
	    File localFile = new File(dir, System.currentTimeMillis()+".rex");
        FileOutputStream fo = new FileOutputStream(localFile);
        localFile.deleteOnExit();
        try {
        	file.copyToStream(fo, localFile, false);
        } finally {
        	fo.close();
        }
        DTOREX dtorex = loadREX(""+localFile);
        if ( dtorex == null ){
        	res = false;
		}else{
			res = dtorex.isRunning();
		}
		// Only positive answers are cached, so a stopped stream is checked again on every call.
		if ( res )
			lastBaseDir = dirName; 
        FileUtils.deleteQuietly(localFile);
        return res;
	}

	/**
	 * Walks the chunk directory in listing order, adding sizes, and returns the first file whose
	 * cumulative end passes pos. For example, sizes 100 and 100 with pos 150 give the second file.
	 * Returns null when pos is at or beyond the total, or on error.
	 */
	public static SmbFile findChunkPos(DTORecording dtoRecording, long pos, boolean onlyCached) {
		SmbFile res = null;
		try{
			long tot = 0;
			
			SmbFile from = findNextFile(dtoRecording,-1);
			String dir  = from.getParent();
			SmbFile parent=new SmbFile(dir);
			String[] lst = parent.list();
			for (int i = 0; i < lst.length; i++) {
				SmbFile f = new SmbFile(dir+"/"+lst[i]);
				long size = f.length();
				new streamjcifs.smb.SmbFile(f.getURL());
				if ( tot+size > pos ) return f;
				
				tot +=size;
			}
		}catch(Throwable e){
		}
		return res;
	}
}
