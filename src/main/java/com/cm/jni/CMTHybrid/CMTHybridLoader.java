/*
 * Loads the native library and records success in a static flag, so later calls return at once. On
 * runtimes whose java.vendor mentions android, it calls System.loadLibrary. On other platforms it
 * builds a platform file name, copies that class-path resource into a temporary file and loads the
 * copy by absolute path, falling back to System.loadLibrary if any step throws. Most failures are
 * logged through Debug and reported as false.
 */
package com.cm.jni.CMTHybrid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CMTHybridLoader {
	private final static String LIBRARY_NAME = "CMTHybridJNI";
	protected final static String logKey = "CMTHybrid";
	private final static String OS_ARCH = System.getProperty("os.arch");
	private final static String OS_NAME = System.getProperty("os.name");
	/**
	 * Read and lower-cased once at class initialisation, so the android check below ignores case.
	 */
	private final static String JAVA_VENDOR = System.getProperty("java.vendor").toLowerCase();
	/**
	 * Set only after a successful load, so a failed attempt leaves it false and the next call
	 * tries again from the start.
	 */
	private static boolean libLoaded = false;


	public static boolean loadLibrary() {
		if(libLoaded) {
			return true;
		}

		Debug.output("CMTHybridLoader: architeture=" + CMTHybridLoader.OS_ARCH);
		// Android loads differently
		if(CMTHybridLoader.JAVA_VENDOR.contains("android")) {
			try {
				System.loadLibrary(LIBRARY_NAME);
			} catch (Throwable e) {
				Debug.error("could not load library " + LIBRARY_NAME + " (" + e + ")");
				return false;
			}
		} else {
			// non-android? Windows/Linux/OSx loading
			String libname = LIBRARY_NAME + "-" + CMTHybridLoader.OS_ARCH;
			String libextension = ".so";
			String libprefix ="lib";

			if(CMTHybridLoader.OS_NAME.startsWith("Windows")) {
				libextension = ".dll";
				libprefix = "";
			}

			String fullLibname = libprefix + libname + libextension;
			Debug.output("CMTHybridLoader: search library " + fullLibname);

			try {
				ClassLoader cl = CMTHybridJNI.class.getClassLoader();
				// A null stream is turned into an exception so that control reaches the fallback.
				InputStream in = cl.getResourceAsStream(fullLibname);

				if(in == null) {
					Debug.output("CMTHybridLoader: library " + fullLibname + " not found in executable");
					throw new Exception("libname: " + fullLibname + " not found");
				}

				// create temp file
				File tmplib;
				OutputStream out = null;
				try {
					try {
						// createTempFile inserts random characters between the prefix and the
						// suffix, and deleteOnExit removes the copy when the JVM exits normally.
						tmplib = File.createTempFile(libprefix + libname, libextension);
						tmplib.deleteOnExit();
					} catch (Exception e) {
						Debug.error("CMTHybridLoader: could not create temporary file! (" + e.getMessage() + ")");
						throw e;
					} catch (Throwable e) {
						Debug.error("CMTHybridLoader: could not create temporary file! (" + e.getMessage() + ")");
						throw e;
					}
					out = new FileOutputStream(tmplib);
	            byte[] buf = new byte[1024];
	            // Copies in 1024-byte chunks until read returns -1; the finally closes the input
	            // first, then the output, even if closing the input throws.
	            while(true) {
	                int len = in.read(buf);
	                if (len == -1) {
	                	break;
	                }
	                out.write(buf, 0, len);
	            }
				} finally {
					try {
						in.close();
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
	            Debug.output("CMTHybridLoader: load temporary file " + tmplib.getAbsolutePath());
	            System.load(tmplib.getAbsolutePath());
			} catch (Throwable e) {
				try {
					Debug.output("CMTHybridLoader: Falling back to System.loadLibrary(" + libname + ")");
					// System.loadLibrary adds the platform prefix and extension itself and
					// searches java.library.path.
					System.loadLibrary(libname);
				} catch (java.lang.UnsatisfiedLinkError e1) {
					Debug.output("could not find library " + libname + " (" + e1.getMessage() + ")");
					return false;
				} catch (Exception re) {
					Debug.output("could not find library " + libname + " (" + re.getMessage() + ")");
					return false;
				}
			}
		}

		libLoaded = true;

		return true;
	}
}
