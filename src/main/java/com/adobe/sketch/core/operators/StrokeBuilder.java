/*
 * Drives a native stroke builder from ActionScript: each named function casts the context to this
 * object, converts its arguments from ActionScript numbers to float or int, and calls a private
 * native method with cid(). Init is the only place that sets cid, so it must run before
 * setFittingParameters or any stroke call. beginBrush, beginEraser, addSample, endStroke and
 * cancelStroke each resolve args[0] through PeerRegistry to an Artwork and pass that artwork's cid
 * alongside this builder's. Successful calls return 0, except endStroke, which returns the native
 * int result, and init, which returns jid().
 */
package com.adobe.sketch.core.operators;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.sketch.core.artwork.Artwork;
import com.adobe.sketch.core.base.air.PeerObject;
import com.adobe.sketch.core.base.air.PeerRegistry;

import java.util.HashMap;
import java.util.Map;

public class StrokeBuilder extends PeerObject {

	@Override
	public void dispose() {
		// The native builder is released with cid() before super.dispose() runs.
		dispose(cid());
		super.dispose();
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() {		
		// Names the ActionScript side calls by, each bound to its own handler.
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();	
		map.put("init", new Init());		
		map.put("setFittingParameters", new SetFittingParameters());
		map.put("beginBrush", new BeginBrush());
		map.put("beginEraser", new BeginEraser());
		map.put("addSample", new AddSample());		
		map.put("endStroke", new EndStroke());
		map.put("cancelStroke", new CancelStroke());
		return map;
	}
	
	private native void dispose(int cid);
	
	static class Init implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result;
			try {											
				StrokeBuilder obj = (StrokeBuilder)context;				
				// The native init takes no arguments; the id it returns is stored as cid while
				// jid() is what goes back to the caller.
				obj.setcid(obj.init());
				result = FREObject.newObject(obj.jid());
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}	
	private native int init() throws Exception;

	static class SetFittingParameters implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result;
			try {											
				StrokeBuilder obj = (StrokeBuilder)context;				
				// ActionScript numbers arrive as doubles and are narrowed to float to match the
				// native signature; only the fourth argument is read as an int.
				float ft = (float)args[0].getAsDouble();
				float ct = (float)args[1].getAsDouble();
				float st = (float)args[2].getAsDouble();
				int d = args[3].getAsInt();
				obj.setFittingParameters(obj.cid(), ft, ct, st, d);
				// These handlers return 0 on success and the translated value on failure.
				result = FREObject.newObject(0);
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}	
	private native void setFittingParameters(int cid, float ft, float ct,
			float st, int d) throws Exception;
	
	static class BeginBrush implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {			
			FREObject result;
			try {											
				StrokeBuilder obj = (StrokeBuilder)context;
				// args[0] is a peer id; a peer that is not an Artwork makes the cast throw, which
				// the catch below handles.
				Artwork art = (Artwork)PeerRegistry.getPeer(args[0].getAsInt());
				float x = (float)args[1].getAsDouble();
				float y = (float)args[2].getAsDouble();
				// args[1] to args[7] are read in order as x, y, r, g, b, a, w, all narrowed from
				// double, and must stay in the order the native beginBrush declares.
				float r = (float)args[3].getAsDouble();
				float g = (float)args[4].getAsDouble();
				float b = (float)args[5].getAsDouble();
				float a = (float)args[6].getAsDouble();
				float w = (float)args[7].getAsDouble();
				obj.beginBrush(obj.cid(), art.cid(), x, y, r, g, b, a, w);
				result = FREObject.newObject(0);
			} catch (Exception e) {
				result = translate(e);
			}
			return result;	
		}
	}	
	private native void beginBrush(int cid, int artworkCid, float x, float y, float r, float g, float b, float a, float w) throws Exception;

	static class BeginEraser implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {			
			FREObject result;
			try {											
				StrokeBuilder obj = (StrokeBuilder)context;
				Artwork art = (Artwork)PeerRegistry.getPeer(args[0].getAsInt());
				float x = (float)args[1].getAsDouble();
				float y = (float)args[2].getAsDouble();
				// Only x, y and w follow the artwork id here, so this call reads four arguments
				// against eight for beginBrush.
				float w = (float)args[3].getAsDouble();
				obj.beginEraser(obj.cid(), art.cid(), x, y, w);
				result = FREObject.newObject(0);
			} catch (Exception e) {
				result = translate(e);
			}
			return result;	
		}
	}	
	private native void beginEraser(int cid, int artworkCid, float x, float y, float w) throws Exception; 
	
	static class AddSample implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {			
			FREObject result;
			try {											
				StrokeBuilder obj = (StrokeBuilder)context;
				Artwork art = (Artwork)PeerRegistry.getPeer(args[0].getAsInt());				
				float x = (float)args[1].getAsDouble();
				float y = (float)args[2].getAsDouble();
				float w = (float)args[3].getAsDouble();
				// Every sample passes the artwork's cid again together with this builder's cid, so
				// the artwork id must be supplied on each call.
				obj.addSample(obj.cid(), art.cid(), x, y, w);
				result = FREObject.newObject(0);
			} catch (Exception e) {
				result = translate(e);
			}
			return result;	
		}
	}	
	private native void addSample(int cid, int artworkCid, float x, float y, float w) throws Exception;
		
	static class EndStroke implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {			
			FREObject result;
			try {											
				StrokeBuilder obj = (StrokeBuilder)context;
				Artwork art = (Artwork)PeerRegistry.getPeer(args[0].getAsInt());				
				// t is narrowed from double like the other floats before the native call.
				float t = (float)args[1].getAsDouble();
				// The native int result is the only value passed back from this handler.
				int n = obj.endStroke(obj.cid(), art.cid(), t);
				result = FREObject.newObject(n);
			} catch (Exception e) {
				result = translate(e);
			}
			return result;	
		}
	}		
	private native int endStroke(int cid, int artworkCid, float t) throws Exception;

	static class CancelStroke implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {			
			FREObject result;
			try {											
				StrokeBuilder obj = (StrokeBuilder)context;
				Artwork art = (Artwork)PeerRegistry.getPeer(args[0].getAsInt());
				// Only the artwork is needed to cancel; no position or w is read.
				obj.cancelStroke(obj.cid(), art.cid());
				result = FREObject.newObject(0);
			} catch (Exception e) {
				result = translate(e);
			}
			return result;	
		}
	}	
	private native void cancelStroke(int cid, int artworkCid) throws Exception;
	
}
