/*
 * Connects ActionScript calls to a native artwork engine. Each nested FREFunction casts its
 * context to this Artwork, converts the FREObject arguments into Java values, and calls a native
 * method with cid() as its first argument. getFunctions maps the names ActionScript uses to these
 * handlers. Init stores the id from native init through setcid and returns jid(), and every other
 * handler passes cid() to native code, so Init comes first. Every handler catches Exception and
 * returns the object built by PeerObject.translate instead of throwing, and dispose frees the
 * native side before the superclass.
 */
package com.adobe.sketch.core.artwork;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.sketch.core.base.air.NativeDataSource;
import com.adobe.sketch.core.base.air.PeerObject;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 Defines the peer object for the core artwork.
 */
public class Artwork extends PeerObject
{	
	/**
	 * Returns the id that Init stores with setcid; every other native method in this class takes
	 * that id as its cid argument.
	 */
	native private int init() throws Exception;	
	/**
	 * Overload of the no-argument dispose below, which calls it with cid().
	 */
	native private void dispose(int cid);
	native private void load(int cid, String path) throws Exception;
	native private void save(int cid, String path) throws Exception;
	native private void loadFromFXG(int cid, String path) throws Exception;
	native private void saveAsFXG(int cid, String path) throws Exception;
	native private boolean changed(int cid) throws Exception;
	native private void setChanged(int cid, boolean changed) throws Exception;
	native private boolean hasImage(int cid) throws Exception;
	/**
	 * transform holds six floats in the order a, b, c, d, tx, ty, as SetImage builds it.
	 */
	native private void setImage(int cid, String path, float[] transform) throws Exception;
	native private void clearImage(int cid) throws Exception;
	native private String getImage(int cid) throws Exception;
	/**
	 * The caller allocates artBox with four slots and the native side fills them; GetArtBox reads
	 * them back as x, y, width, height.
	 */
	native private void getArtBox(int cid, float[] artBox) throws Exception;
	/**
	 * rectangle is either null or four floats x, y, width, height; stream and buffer come from a
	 * NativeDataSource that Draw opens just before the call.
	 */
	native private void draw(int cid, int layer, float[] rectangle, int options, boolean rgba8888, NativeDataSource stream, ByteBuffer buffer) throws Exception;
	native private int countLayers(int cid) throws Exception;
	native private int countVisibleLayers(int cid) throws Exception;
	/**
	 * Unlike most natives here, the undo methods are public, so Java code can call them directly
	 * as well as through the handlers below; each takes a layer index from its caller.
	 */
	native public void beginUndoGroup(int cid, int layer, boolean isRedoable) throws Exception;
	native public void revertUndoGroup(int cid, int layer) throws Exception;
	native public void endUndoGroup(int cid, int layer) throws Exception;
	native public void abortUndoGroup(int cid, int layer) throws Exception;
	native public void undoChanges(int cid, int layer) throws Exception;
	native public void redoChanges(int cid, int layer) throws Exception;
	native public int undoCount(int cid, int layer) throws Exception;
	native public int redoCount(int cid, int layer) throws Exception;
	native public void clearUndoRedo(int cid, int layer) throws Exception;
	native private boolean layerVisibility(int cid, int layer) throws Exception;
	native private void setLayerVisibility(int cid, int layer, boolean visible) throws Exception;
	native private float layerOpacity(int cid, int layer) throws Exception;
	native private void setLayerOpacity(int cid, int layer, float opacity) throws Exception;
	native private void drawTest(int cid, NativeDataSource stream, ByteBuffer buffer) throws Exception;
	
	/**
	 * Frees the native artwork for the current cid() first, then runs the superclass dispose.
	 */
	@Override
	public void dispose()
	{
		dispose(cid());
		super.dispose();
	}
	
	/* ActionScript interface. */
	
	/* Initialisation */
	static class Init implements FREFunction
	{
		/**
		 * Creates the native artwork for this context. On success the caller gets jid() wrapped as
		 * a number, not the native id; on failure it gets the translated exception.
		 */
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject bridge = null;
			try
			{
				Artwork object = (Artwork) context;								
			    // The id returned by native init is handed to setcid, and the later handlers pass
			    // cid() back into native code.
			    object.setcid(object.init());
			    
				bridge = FREObject.newObject(object.jid());
			}
			catch(Exception e)
			{
				bridge = PeerObject.translate(e);
			}
			
			return bridge;
		}
	}
	
	/* File access */
	static class Load implements FREFunction
	{
		/**
		 * Expects args[0] to be a path string and returns 0 on success. A missing argument throws
		 * ArrayIndexOutOfBoundsException inside the try and comes back translated, the same way a
		 * native failure does.
		 */
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork) context;
				String path = args[0].getAsString();
				
				object.load(object.cid(), path);
								
				value = FREObject.newObject(0);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	/**
	 * Same argument and result rules as Load, but the path goes to native save.
	 */
	static class Save implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork) context;
				String path = args[0].getAsString();
				
				object.save(object.cid(), path);
								
				value = FREObject.newObject(0);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	/**
	 * The path in args[0] goes to the FXG loader instead of load; the result is 0 or a translated
	 * error.
	 */
	static class LoadFromFXG implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork) context;
				String path = args[0].getAsString();
				
				object.loadFromFXG(object.cid(), path);
								
				value = FREObject.newObject(0);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	/**
	 * Mirror of LoadFromFXG for writing: path in args[0], 0 on success.
	 */
	static class SaveAsFXG implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork) context;
				String path = args[0].getAsString();
				
				object.saveAsFXG(object.cid(), path);
								
				value = FREObject.newObject(0);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	/* Changed status */
	static class Changed implements FREFunction
	{
		/**
		 * Wraps the native changed flag as an ActionScript Boolean.
		 */
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork) context;
				
				boolean changed = object.changed(object.cid());
				
				value = FREObject.newObject(changed);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	/**
	 * Reads args[0] as a Boolean, passes it to native setChanged and returns 0.
	 */
	static class SetChanged implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork) context;
				boolean changed = args[0].getAsBool();
				
				object.setChanged(object.cid(), changed);
								
				value = FREObject.newObject(0);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	/* Image */
	static class HasImage implements FREFunction
	{
		/**
		 * Wraps the native hasImage result as a Boolean, with no arguments read.
		 */
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork) context;
				
				boolean hasImage = object.hasImage(object.cid());
				
				value = FREObject.newObject(hasImage);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	static class SetImage implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork) context;
				String path = args[0].getAsString();
				
				FREObject transformObject = args[1];
				// Reads the six fields of the matrix-like object in args[1] as doubles and narrows
				// each to float. An identity transform with a=1, b=0, c=0, d=1, tx=0, ty=0 becomes
				// {1, 0, 0, 1, 0, 0}.
				float[] transform = new float[] { 	(float) transformObject.getProperty("a").getAsDouble(),
													(float) transformObject.getProperty("b").getAsDouble(),
													(float) transformObject.getProperty("c").getAsDouble(),
													(float) transformObject.getProperty("d").getAsDouble(),
													(float) transformObject.getProperty("tx").getAsDouble(),
													(float) transformObject.getProperty("ty").getAsDouble() 	};
				
				object.setImage(object.cid(), path, transform);
								
				value = FREObject.newObject(0);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	static class ClearImage implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				// Takes no arguments and returns 0 once native clearImage returns.
				Artwork object = (Artwork) context;
				
				object.clearImage(object.cid());
								
				value = FREObject.newObject(0);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	static class GetImage implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject image = null;
			try
			{
				Artwork object = (Artwork) context;
				String path = object.getImage(object.cid());
				
				// A null path from native code leaves image null, so the caller receives null
				// rather than a string; only a non-null path is wrapped.
				if (path != null)
				{
					image = FREObject.newObject(path);
				}
			}
			catch(Exception e)
			{
				image = PeerObject.translate(e);
			}
			
			return image;
		}
	}
	
	/* Drawing support */
	static class Draw implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork) context;
				// The arguments are positional: layer, bitmap data, an optional rectangle,
				// options, then the rgba8888 flag.
				int layer = args[0].getAsInt();
				FREObject bitmapData = args[1];
				// The bitmap's buffer property must be an FREByteArray. Any other type fails this
				// cast, and the ClassCastException is translated like the other errors.
				FREByteArray byteArray = (FREByteArray) bitmapData.getProperty("buffer");
				FREObject rectangleObject = args[2];
				float[] rectangle = null;
				// A null args[2] leaves rectangle null, and draw receives it that way. Otherwise
				// x=0, y=0, width=256, height=128 gives {0, 0, 256, 128}.
				if (rectangleObject != null)
				{
					rectangle = new float[] { 	(float) rectangleObject.getProperty("x").getAsDouble(),
												(float) rectangleObject.getProperty("y").getAsDouble(),
												(float) rectangleObject.getProperty("width").getAsDouble(),
												(float) rectangleObject.getProperty("height").getAsDouble() };
				}
				
				int options = args[3].getAsInt();
				boolean rgba8888 = args[4].getAsBool(); 
				
				NativeDataSource stream = new NativeDataSource();
				
				// The stream is opened before draw runs. The buffer it returns is the one native
				// code draws into.
				ByteBuffer buffer = stream.open(bitmapData, byteArray);
				
				try
				{
					object.draw(object.cid(), layer, rectangle, options, rgba8888, stream, buffer);
				}
				finally
				{
					// Runs after draw has returned or thrown, so the buffer stays open for the
					// whole native call and is released either way.
					stream.close();
				}
								
				// Reached only when both draw and close returned normally. An exception from
				// either one skips this line and is translated below.
				value = FREObject.newObject(0);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}

			return value;
		}
	}
	
	static class CountLayers implements FREFunction
	{
		/**
		 * Returns the native layer count as an int; CountVisibleLayers below differs only in which
		 * native count it asks for.
		 */
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork)context;
					   
				int count = object.countLayers(object.cid());
				
				value = FREObject.newObject(count);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	static class CountVisibleLayers implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork)context;
					   
				int count = object.countVisibleLayers(object.cid());
				
				value = FREObject.newObject(count);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	static class GetArtBox implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork)context;
					   
				// Four zeroed slots for native getArtBox to fill.
				float[] coords = new float[4];
				object.getArtBox(object.cid(), coords);
				
				// Unlike the other handlers, this one writes its result into the caller's own
				// object in args[0] and returns only 0. With coords {10, 20, 300, 400}, the
				// rectangle ends with x=10, y=20, width=300, height=400. If one setProperty
				// throws, the properties written before it stay written.
				FREObject rectangle = args[0];
				rectangle.setProperty("x", FREObject.newObject(coords[0]));
				rectangle.setProperty("y", FREObject.newObject(coords[1]));
				rectangle.setProperty("width", FREObject.newObject(coords[2]));
				rectangle.setProperty("height", FREObject.newObject(coords[3]));
				
				value = FREObject.newObject(0);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	static class BeginUndoGroup implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			// returnValue stays null on success, so the undo handlers return null rather than the
			// 0 the other setters return. Only the catch block assigns it.
			FREObject returnValue = null;
			try
			{
				Artwork object = (Artwork)context;
				
				int layer = args[0].getAsInt();
				// args[1] is passed through unchanged as isRedoable.
				boolean isRedoable = args[1].getAsBool();
				
				object.beginUndoGroup(object.cid(), layer, isRedoable); 
			}
			catch(Exception e)
			{
				returnValue = PeerObject.translate(e);
			}		
			return returnValue;
		}
	}
	
	/**
	 * Same null-on-success rule as BeginUndoGroup; only the layer in args[0] is read.
	 */
	static class RevertUndoGroup implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject returnValue = null;
			try
			{
				Artwork object = (Artwork)context;
				
				int layer = args[0].getAsInt();

				object.revertUndoGroup(object.cid(), layer);
			}
			catch(Exception e)
			{
				returnValue = PeerObject.translate(e);
			}		
			return returnValue;
		}
	}
	
	/**
	 * Closes the group for the layer in args[0] and returns null on success.
	 */
	static class EndUndoGroup implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject returnValue = null;
			try
			{
				Artwork object = (Artwork)context;
				
				int layer = args[0].getAsInt();

				object.endUndoGroup(object.cid(), layer);
			}
			catch(Exception e)
			{
				returnValue = PeerObject.translate(e);
			}		
			return returnValue;
		}
	}
	
	/**
	 * Aborts the group for the layer in args[0] and returns null on success, like the other group
	 * handlers.
	 */
	static class AbortUndoGroup implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject returnValue = null;
			try
			{
				Artwork object = (Artwork)context;
				
				int layer = args[0].getAsInt();

				object.abortUndoGroup(object.cid(), layer);
			}
			catch(Exception e)
			{
				returnValue = PeerObject.translate(e);
			}		
			return returnValue;
		}
	}
	
	/**
	 * Undo and redo read only the layer from args[0] and return null unless native code throws.
	 */
	static class UndoChanges implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject returnValue = null;
			try
			{
				Artwork object = (Artwork)context;
				
				int layer = args[0].getAsInt();

				object.undoChanges(object.cid(), layer);
			}
			catch(Exception e)
			{
				returnValue = PeerObject.translate(e);
			}		
			return returnValue;
		}
	}
	
	static class RedoChanges implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject returnValue = null;
			try
			{
				Artwork object = (Artwork)context;
				
				int layer = args[0].getAsInt();

				object.redoChanges(object.cid(), layer);
			}
			catch(Exception e)
			{
				returnValue = PeerObject.translate(e);
			}		
			return returnValue;
		}
	}
	
	/**
	 * Returns the undo count for the layer in args[0] as an int; RedoCount below mirrors it for
	 * redo.
	 */
	static class UndoCount implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject returnValue = null;
			try
			{
				Artwork object = (Artwork)context;
					   
				int layer = args[0].getAsInt();

				int count = object.undoCount(object.cid(), layer);
				
				returnValue = FREObject.newObject(count);
			}
			catch(Exception e)
			{
				returnValue = PeerObject.translate(e);
			}		
			return returnValue;
		}
	}
	
	static class RedoCount implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject returnValue = null;
			try
			{
				Artwork object = (Artwork)context;
					   
				int layer = args[0].getAsInt();

				int count = object.redoCount(object.cid(), layer);
				
				returnValue = FREObject.newObject(count);
			}
			catch(Exception e)
			{
				returnValue =  PeerObject.translate(e);
			}	
			return returnValue;
		}
	}
	
	/**
	 * Clears both histories for the layer in args[0] and returns null on success.
	 */
	static class ClearUndoRedo implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject returnValue = null;
			try
			{
				Artwork object = (Artwork)context;
					   
				int layer = args[0].getAsInt();

				object.clearUndoRedo(object.cid(), layer);
			}
			catch(Exception e)
			{
				returnValue = PeerObject.translate(e);
			}		
			return returnValue;
		}
	}
	
	static class LayerVisibility implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork)context;
					   
				int layer = args[0].getAsInt();
				
				// The native flag is wrapped directly into the result, so a failure in
				// layerVisibility skips the wrap and is translated instead.
				value = FREObject.newObject(object.layerVisibility(object.cid(), layer)); 
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	static class SetLayerVisibility implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork) context;
				int layer = args[0].getAsInt();
				boolean visible = args[1].getAsBool();
				
				// args[1] is the new visibility, passed as read. The handler returns 0 on success.
				object.setLayerVisibility(object.cid(), layer, visible);
								
				value = FREObject.newObject(0);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	static class LayerOpacity implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork)context;
					   
				int layer = args[0].getAsInt();
				
				// The native float opacity is wrapped as-is and becomes an ActionScript Number.
				value = FREObject.newObject(object.layerOpacity(object.cid(), layer)); 
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	static class SetLayerOpacity implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject value = null;
			try
			{
				Artwork object = (Artwork) context;
				int layer = args[0].getAsInt();
				// ActionScript numbers arrive as double and are narrowed to float. This handler
				// makes no range check, so any value reaches native setLayerOpacity.
				float opacity = (float)args[1].getAsDouble();
				
				object.setLayerOpacity(object.cid(), layer, opacity);
								
				value = FREObject.newObject(0);
			}
			catch(Exception e)
			{
				value = PeerObject.translate(e);
			}
			
			return value;
		}
	}
	
	/**
	 * Builds a new map on each call, holding 28 handler instances keyed by the names ActionScript
	 * calls. The handlers hold no fields, so fresh instances behave the same as shared ones would.
	 */
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		
		// Each key must match the name ActionScript uses exactly; a misspelled key leaves that
		// handler unreachable.
		functions.put("init",				new Init());
		functions.put("load",				new Load());
		functions.put("save",				new Save());
		functions.put("loadFromFXG",		new LoadFromFXG());
		functions.put("saveAsFXG",			new SaveAsFXG());
		functions.put("changed",			new Changed());
		functions.put("setChanged",			new SetChanged());
		functions.put("hasImage",			new HasImage());
		functions.put("setImage",			new SetImage());
		functions.put("clearImage",			new ClearImage());
		functions.put("getImage",			new GetImage());
		functions.put("draw",				new Draw());
		functions.put("countLayers",		new CountLayers());
		functions.put("countVisibleLayers",	new CountVisibleLayers());
		functions.put("getArtBox",			new GetArtBox());
		functions.put("beginUndoGroup",		new BeginUndoGroup());
		functions.put("revertUndoGroup",	new RevertUndoGroup());
		functions.put("endUndoGroup",		new EndUndoGroup());
		functions.put("abortUndoGroup",		new AbortUndoGroup());
		functions.put("undoChanges",		new UndoChanges());
		functions.put("redoChanges",		new RedoChanges());
		functions.put("undoCount",			new UndoCount());
		functions.put("redoCount",			new RedoCount());
		functions.put("clearUndoRedo",		new ClearUndoRedo());
		functions.put("layerVisibility",	new LayerVisibility());
		functions.put("setLayerVisibility",	new SetLayerVisibility());
		functions.put("layerOpacity",		new LayerOpacity());
		functions.put("setLayerOpacity",	new SetLayerOpacity());
		
		return functions;
	}
	
}
