/*
 * Loads a native DLL once, tracked by a static flag, and exposes native registry open, query and
 * close calls that need it loaded first.
 */
package welroren.windows;

import java.io.IOException;

import welroren.secsignerext.ExtInitializer;

public class WinTools
{
	/**
	 * Shared by all instances, so later constructions ignore their dllPath.
	 */
	private static boolean libraryLoaded = false;
	
	public native long regOpenKeyEx(long key, String subKey, long samDesired) throws IOException;
	public native void regCloseKey(long key) throws IOException;
	public native String regQueryValueEx(long key, String valueName) throws IOException;
	
	public WinTools (String dllPath) throws IOException
	{
		new ExtInitializer();
		if (!libraryLoaded)
			try
			{
				System.load(dllPath);
				libraryLoaded = true;
			}
			catch(ThreadDeath td) { throw td; }
			catch(Throwable t)
			{
				// Any other load failure becomes an IOException.
				throw new IOException("Cannot load DLL: " + t.toString());
			}
	}
}
