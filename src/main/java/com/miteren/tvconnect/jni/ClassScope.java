/*
 * Lists the native library names a class loader has loaded, by reading ClassLoader's private
 * loadedLibraryNames field through reflection that the static block sets up once.
 */
package com.miteren.tvconnect.jni;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Vector;

public class ClassScope {
	
	public static final String TAG = "NATIVE";
	private static Field LIBRARIES = null;
	
	
	static {
		try{
           LIBRARIES = ClassLoader.class.getDeclaredField("loadedLibraryNames");
           LIBRARIES.setAccessible(true);
		}catch(Throwable th){
			Log.e(TAG, "",th);
		}
    }
	
	
    public static String[] getLoadedLibraries(final ClassLoader loader){
    	String libraries[]=null;    	
    	try{
    		// If the field was not found or the value is not a Vector, the exception is logged and
    		// an empty array is returned instead of null.
    		libraries = ((Vector<String>) LIBRARIES.get(loader)).toArray(new String[0]);
    		for(int i=0;i<libraries.length;i++){
    			Log.d(TAG, libraries[i]);
    		}
    		
    	}catch(Throwable th){
			Log.e(TAG, "",th);
			libraries = new String[0];
		}
    	
    	return libraries;
    }
    
}
