/*
 * Writes a zip archive to a file for callers of an AIR native extension. getFunctions exposes each
 * operation by name, and each FREFunction wrapper casts its context back to this class, unpacks
 * its arguments and calls the matching method. All operations share the single _stream field, so
 * calls must follow this order: open; then, per entry, putStoredEntry or putDeflatedEntry; then
 * writeBytes or writeFile for deflated data; then closeEntry; and finally close or dispose.
 * Wrappers return null on success, and on an exception they return whatever PeerObject.translate
 * makes of it.
 */
package com.adobe.util.filesystem;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.sketch.core.base.air.PeerObject;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

public class ZipOutputStream extends FREContext
	{
	/**
	 * Null before open and after close or dispose; any write method called then throws
	 * NullPointerException, which its wrapper translates.
	 */
	java.util.zip.ZipOutputStream _stream;

	public void open(String path) throws Exception
		{
		OutputStream dst = new FileOutputStream(path);
		try
			{
			dst = new BufferedOutputStream(dst);
			_stream = new java.util.zip.ZipOutputStream(dst);
			// Ownership passes to _stream here. Clearing dst stops the finally block from closing
			// the file, so the file is closed there only when a wrapping constructor threw.
			dst = null;
			}
		finally
			{
			if (dst != null)
				{
				try { dst.close(); } catch (IOException e) {}
				}
			}
		}

	public void close() throws Exception
		{
		if (_stream != null)
			{
			_stream.close();
			// Clearing the field makes a second close, or a later dispose, do nothing.
			_stream = null;
			}
		}

	/**
	 * Stored entries need size, compressed size and CRC set before putNextEntry, so the whole
	 * payload is copied out first. The first count bytes from position 0 are read whatever the
	 * buffer's current position; for example, count 5 on a 10-byte buffer writes bytes 0 to 4 as
	 * an entry of size 5. buffer.get throws if fewer than count bytes are available.
	 */
	public void putStoredEntry(String name, ByteBuffer buffer,
		int count) throws Exception
		{
		byte[] data = new byte[count];
		buffer.position(0);
		buffer.get(data);
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry entry = new ZipEntry(name);
		entry.setSize(count);
		entry.setCompressedSize(count);
		entry.setCrc(crc.getValue());
		entry.setMethod(ZipEntry.STORED);
		_stream.putNextEntry(entry);
		_stream.write(data, 0, count);
		}

	/**
	 * The entry keeps ZipOutputStream's default DEFLATED method with no size or CRC; the stream
	 * fills those in when closeEntry runs after the data is written with writeBytes or writeFile.
	 */
	public void putDeflatedEntry(String name) throws Exception
		{
		ZipEntry entry = new ZipEntry(name);
		_stream.putNextEntry(entry);
		}

	public void closeEntry() throws Exception
		{
		_stream.closeEntry();
		}

	/**
	 * Appends to the current entry the first count bytes of the buffer, counted from position 0,
	 * as putStoredEntry does.
	 */
	public void writeBytes(ByteBuffer buffer, int count) throws Exception
		{
		byte[] data = new byte[count];
		buffer.position(0);
		buffer.get(data);
		_stream.write(data, 0, count);
		}

	/**
	 * Streams the file into the current entry in 8192-byte chunks until read returns -1; the
	 * source is closed in finally, and a failure to close it is ignored.
	 */
	public void writeFile(String path) throws Exception
		{
		InputStream src = new FileInputStream(path);
		try
			{
			byte[] buffer = new byte[8192];
			while (true) 
				{
				int count = src.read(buffer, 0, buffer.length);
				if (count == -1) break;
				_stream.write(buffer, 0, count);
				}
			}
		finally
			{
			try { src.close(); } catch (IOException e) {}
			}
		}

	/**
	 * Called when the context is released; it cannot throw, so a failure closing the archive is
	 * swallowed.
	 */
	@Override public void dispose() 
		{
		try
			{
			if (_stream != null)
				{
				_stream.close();
				_stream = null;
				}
			}
		catch (Exception e) {}
		}

	@Override public Map<String, FREFunction> getFunctions()
		{
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();
		map.put("open", new Open());
		map.put("close", new Close());
		map.put("putStoredEntry", new PutStoredEntry());
		map.put("putDeflatedEntry", new PutDeflatedEntry());
		map.put("closeEntry", new CloseEntry());
		map.put("writeBytes", new WriteBytes());
		map.put("writeFile", new WriteFile());
		map.put("writeFileAsync", new WriteFileAsync());
		return map;
		}

	private static final class Open implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result = null;
			try 
				{
				ZipOutputStream self = (ZipOutputStream)context;
				String path = args[0].getAsString();
				self.open(path);
				}
			catch (Exception e)
				{
				result = PeerObject.translate(e);
				}
			return result;
			}

		}

	private static final class Close implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result = null;
			try 
				{
				ZipOutputStream self = (ZipOutputStream)context;
				self.close();
				}
			catch (Exception e)
				{
				result = PeerObject.translate(e);
				}
			return result;
			}

		}

	private static final class PutStoredEntry implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result = null;
			try 
				{
				ZipOutputStream self = (ZipOutputStream)context;
				String name = args[0].getAsString();
				FREByteArray bytes = (FREByteArray)args[1];
				int count = args[2].getAsInt();
				// The byte array's contents are accessible only between acquire and release;
				// finally releases it even when putStoredEntry throws.
				bytes.acquire();
				try
					{
					self.putStoredEntry(name, bytes.getBytes(), count);
					}
				finally
					{
					bytes.release();
					}
				}
			catch (Exception e)
				{
				result = PeerObject.translate(e);
				}
			return result;
			}

		}

	private static final class PutDeflatedEntry implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result = null;
			try 
				{
				ZipOutputStream self = (ZipOutputStream)context;
				String name = args[0].getAsString();
				self.putDeflatedEntry(name);
				}
			catch (Exception e)
				{
				result = PeerObject.translate(e);
				}
			return result;
			}

		}

	private static final class CloseEntry implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result = null;
			try 
				{
				ZipOutputStream self = (ZipOutputStream)context;
				self.closeEntry();
				}
			catch (Exception e)
				{
				result = PeerObject.translate(e);
				}
			return result;
			}

		}

	private static final class WriteBytes implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result = null;
			try 
				{
				ZipOutputStream self = (ZipOutputStream)context;
				FREByteArray bytes = (FREByteArray)args[0];
				int count = args[1].getAsInt();
				bytes.acquire();
				try
					{
					self.writeBytes(bytes.getBytes(), count);
					}
				finally
					{
					bytes.release();
					}
				}
			catch (Exception e)
				{
				result = PeerObject.translate(e);
				}
			return result;
			}

		}

	private static final class WriteFile implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result = null;
			try 
				{
				ZipOutputStream self = (ZipOutputStream)context;
				String path = args[0].getAsString();
				self.writeFile(path);
				}
			catch (Exception e)
				{
				result = PeerObject.translate(e);
				}
			return result;
			}

		}

	private static final class WriteFileAsync implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result = null;
			try 
				{
				final ZipOutputStream self = (ZipOutputStream)context;
				final String path = args[0].getAsString();
				// The copy runs on a new thread, so the call returns null at once. The outcome
				// arrives later as a status event: "complete" with an empty level, or "error" with
				// the exception text. Only a failure reading the path argument is translated into
				// the return value.
				new Thread(new Runnable()
					{
					public void run()
						{
						try
							{
							self.writeFile(path);
							self.dispatchStatusEventAsync("complete", "");
							}
						catch (Exception e)
							{
							self.dispatchStatusEventAsync(
								"error", e.toString());
							}
						}
					}).start();
				}
			catch (Exception e)
				{
				result = PeerObject.translate(e);
				}
			return result;
			}

		}

	}
