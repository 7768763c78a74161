/*
 * Exposes Android's EXIF reader to an AIR native extension. Open builds an
 * android.media.ExifInterface for a file path and stores it in _exif, and the three getter
 * functions read tags from it, so open must be called before any getter. Each wrapper returns null
 * or a value on success, and the result of PeerObject.translate on an exception.
 */
package com.adobe.util.media;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.sketch.core.base.air.PeerObject;

import java.util.HashMap;
import java.util.Map;

public class ExifInterface extends FREContext
	{
	/**
	 * Null until open and after dispose; a getter called then throws NullPointerException, which
	 * its wrapper translates.
	 */
	android.media.ExifInterface _exif;

	public void open(String path) throws Exception
		{
		_exif = new android.media.ExifInterface(path);
		}

	public String getAttribute(String tag) throws Exception
		{
		return _exif.getAttribute(tag);
		}

	/**
	 * dflt is what Android's reader returns when it has no value for the tag.
	 */
	public double getAttributeDouble(String tag, double dflt) throws Exception
		{
		return _exif.getAttributeDouble(tag, dflt);
		}

	public int getAttributeInt(String tag, int dflt) throws Exception
		{
		return _exif.getAttributeInt(tag, dflt);
		}

	@Override public void dispose() 
		{
		try
			{
			_exif = null;
			}
		catch (Exception e) {}
		}

	@Override public Map<String, FREFunction> getFunctions()
		{
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();
		map.put("open", new Open());
		map.put("getAttribute", new GetAttribute());
		map.put("getAttributeNumber", new GetAttributeNumber());
		map.put("getAttributeInt", new GetAttributeInt());
		return map;
		}

	private static final class Open implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result = null;
			try 
				{
				ExifInterface self = (ExifInterface)context;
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

	private static final class GetAttribute implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result = null;
			try 
				{
				ExifInterface self = (ExifInterface)context;
				String tag = args[0].getAsString();
				String value = self.getAttribute(tag);
				// A missing tag leaves result null, so the caller gets null rather than a string.
				if (value != null)
					{
					result = FREObject.newObject(value);
					}
				}
			catch (Exception e)
				{
				result = PeerObject.translate(e);
				}
			return result;
			}

		}

	/**
	 * Registered as getAttributeNumber: it reads the tag as a double, uses the second argument as
	 * the fallback, and returns the value as an AIR Number.
	 */
	private static final class GetAttributeNumber implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result;
			try 
				{
				ExifInterface self = (ExifInterface)context;
				String tag = args[0].getAsString();
				double dflt = args[1].getAsDouble();
				double value = self.getAttributeDouble(tag, dflt);
				result = FREObject.newObject(value);
				}
			catch (Exception e)
				{
				result = PeerObject.translate(e);
				}
			return result;
			}

		}

	private static final class GetAttributeInt implements FREFunction
		{
		public FREObject call(FREContext context, FREObject[] args)
			{
			FREObject result;
			try 
				{
				ExifInterface self = (ExifInterface)context;
				String tag = args[0].getAsString();
				int dflt = args[1].getAsInt();
				int value = self.getAttributeInt(tag, dflt);
				result = FREObject.newObject(value);
				}
			catch (Exception e)
				{
				result = PeerObject.translate(e);
				}
			return result;
			}

		}

	}
