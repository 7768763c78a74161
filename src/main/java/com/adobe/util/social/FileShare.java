/*
 * Shares a file through Android's send chooser from an AIR native extension. sendFile copies the
 * file into the app's external cache under a random name, deletes the original, and starts an
 * ACTION_SEND intent that points at the copy. Each copy is recorded in filesToDelete and removed
 * only when dispose runs, so the receiving app can still read it after the chooser has been
 * launched.
 */
package com.adobe.util.social;

import android.content.Intent;
import android.net.Uri;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class FileShare extends FREContext
{
	public static final String LOGTAG = "FILE_SHARE";	
	/**
	 * Temporary copies passed to other apps through stream URIs; dispose deletes them.
	 */
	private Vector<File> filesToDelete = new Vector<File>();
		
	/**
	 * Returns false when filePath does not exist or the copy fails; the original is deleted only
	 * after a successful copy. The copy is named with a random UUID followed directly by
	 * fileExtension, so ".png" gives a name ending in .png, while "png" gives one with no
	 * separating dot.
	 */
	private boolean sendFile(String subject, String messageBody, String fileContentType, String fileExtension, String filePath, String chooserTitle)
	{		
		File file = new File(filePath);
		
		if(!file.exists())
		{
			return false;
		}
				
		File externalTempFile = new File(getActivity().getExternalCacheDir().getAbsoluteFile(), UUID.randomUUID().toString() + fileExtension); 		
		
		try 
		{
			if(!externalTempFile.exists())
			{
				externalTempFile.createNewFile();
			}
			
			copyFile(file, externalTempFile);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			return false;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}

		file.delete();
		filesToDelete.add(externalTempFile);					
		
	    Intent fileShareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    fileShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    fileShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
	    fileShareIntent.setType(fileContentType);
	    fileShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(externalTempFile));
	    getActivity().startActivity(Intent.createChooser(fileShareIntent, chooserTitle));
	    
	    return true;
	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1; FileOutputStream truncates toFile first, so any
	 * existing content is replaced.
	 */
	private void copyFile(File fromFile, File toFile) throws IOException, FileNotFoundException
	{
		FileInputStream in = null;
		FileOutputStream out = null;
				
		try
		{
			in = new FileInputStream(fromFile);
			out = new FileOutputStream(toFile);

			byte[] buf = new byte[1024];
			int len;

			while((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
		}
		finally
		{
			if(in != null)
			{
				in.close();
			}
			
			if(out != null)
			{
				out.close();
			}
		}
	}
	
	@Override
	public void dispose()
	{
		for(File f : filesToDelete)
		{
			f.delete();
		}
	}
	
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();
		map.put("init", new Init());
        map.put("sendFile", new SendFile());
        return map;
	}
	
	static class SendFile implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args) 
		{
			FREObject object;
			
			try
			{
				FileShare fshare = (FileShare)context; 
				
				// With fewer than six arguments the function returns false instead of indexing
				// past the end of the array.
				if(args.length < 6)
				{
					object = FREObject.newObject(false);
					return object;
				}
				
				boolean successfullyStartedIntent = fshare.sendFile(args[0].getAsString(), args[1].getAsString(), args[2].getAsString(), args[3].getAsString(), args[4].getAsString(), args[5].getAsString());
				
				object = FREObject.newObject(successfullyStartedIntent);
			}
			catch (FREWrongThreadException wte)
			{
				// Any of these FRE failures, whether reading the arguments or building the result,
				// is printed and makes the function return null instead of a boolean.
				wte.printStackTrace();
				object = null;
			}
			catch (FREInvalidObjectException freioe)
			{
				freioe.printStackTrace();
				object = null;
			}
			catch (FRETypeMismatchException tme)
			{
				tme.printStackTrace();
				object = null;
			}

			return object;
		}	
	}

	// Does nothing on Android.
	static class Init implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args) 
		{
			return null;
		}	
	}
}
