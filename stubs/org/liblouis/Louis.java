// Stand-in for the Android liblouis wrapper (not on Maven Central): the same static calls,
// handed to the system's liblouis (Debian's liblouis20 and liblouis-data) through JNA.
// liblouis is built there with 4-byte wide characters, so its text buffers are int[].
package org.liblouis;

import android.content.Context;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public final class Louis
{
	private static final int DOTS_IO = 4;
	private static final int UC_BRL = 64;
	private static LibLouis lib;

	public enum LogLevel
	{
		OFF(Integer.MAX_VALUE);

		final int value;

		LogLevel(int value)
		{
			this.value = value;
		}
	}

	interface LibLouis extends Library
	{
		String lou_version();
		void lou_setLogLevel(int level);
		int lou_translateString(String tableList, int[] inbuf, IntByReference inlen, int[] outbuf,
		                        IntByReference outlen, byte[] typeform, byte[] spacing, int mode);
		int lou_backTranslateString(String tableList, int[] inbuf, IntByReference inlen, int[] outbuf,
		                            IntByReference outlen, byte[] typeform, byte[] spacing, int mode);
	}

	private Louis()
	{
	}
	private static synchronized LibLouis lib()
	{
		if (lib == null)
		{
			lib = Native.load("louis", LibLouis.class);
		}
		return lib;
	}
	public static int init(Context context)
	{
		try
		{
			lib();
			return 0;
		}
		catch (UnsatisfiedLinkError e)
		{
			return -1;
		}
	}
	public static String getVersion()
	{
		return lib().lou_version();
	}
	public static void setLogLevel(LogLevel level)
	{
		lib().lou_setLogLevel(level.value);
	}
	public static String translate(String table, String text)
	{
		return run(table, text, DOTS_IO | UC_BRL, false);
	}
	public static String backTranslate(String table, CharSequence cells)
	{
		return run(table, cells.toString(), DOTS_IO, true);
	}
	private static String run(String table, String text, int mode, boolean back)
	{
		// no table picked yet: the app's first table, TranslationTable.EN_US_G1
		if (table == null || table.isEmpty())
		{
			table = "en-us-g1.ctb";
		}
		int[] input = text.codePoints().toArray();
		int[] output = new int[input.length * 4 + 16];
		IntByReference inlen = new IntByReference(input.length);
		IntByReference outlen = new IntByReference(output.length);
		int ok = back
		         ? lib().lou_backTranslateString(table, input, inlen, output, outlen, null, null, mode)
		         : lib().lou_translateString(table, input, inlen, output, outlen, null, null, mode);
		if (ok == 0)
		{
			throw new IllegalStateException("liblouis could not translate with " + table);
		}
		return new String(output, 0, outlen.getValue());
	}
}
