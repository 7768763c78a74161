/*
 * Exposes a native collector to the ActionScript side through named FREFunction handlers that cast
 * the context to this object and call private native methods with cid(). Init stores the id the
 * native init returns via setcid, so it must run before any other function. watchArtwork binds the
 * collector to one artwork and a layer number, and the queries take no index, reading a single sum
 * and single counts from the native object. Failures are caught and returned through translate.
 */
package com.adobe.sketch.core.graphics.damage;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.sketch.core.artwork.Artwork;
import com.adobe.sketch.core.base.air.PeerObject;
import com.adobe.sketch.core.base.air.PeerRegistry;

import java.util.HashMap;
import java.util.Map;

public class SingularCollector extends PeerObject {
	
	@Override
	public void dispose() {
		// Native release happens with the current cid() before the superclass dispose runs.
		dispose(cid());
		super.dispose();
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		// Function names the ActionScript side calls, each bound to a fresh handler.
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();
		map.put("init", new Init());
		map.put("watchArtwork", new WatchArtwork());
		map.put("update", new Update());
		map.put("reset", new Reset());
		map.put("getSum", new GetSum());
		map.put("getNumTouches", new GetNumTouches());
		map.put("getNumRootTouches", new GetNumRootTouches());
		return map;
	}

			
	private native void dispose(int cid);

	
	static class Init implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result;
			try {			
				SingularCollector self = (SingularCollector)context;				
				// cid comes from the native init given jid(); the value returned to the caller is
				// jid().
				self.setcid(self.init(self.jid()));					
				result = FREObject.newObject(self.jid());
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}
	
	private native int init(int jid) throws Exception;

				
	static class WatchArtwork implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result = null;
			try {			
				SingularCollector self = (SingularCollector)context;				
				// The artwork is resolved from the peer id in args[0]; a peer of another type
				// makes the cast throw, which the catch turns into a translated result.
				Artwork artwork = (Artwork)PeerRegistry.getPeer(args[0].getAsInt());
				// The layer is passed to the native watch together with this collector's cid and
				// the artwork's cid.
				int layer = args[1].getAsInt();
				self.watch(self.cid(), artwork.cid(), layer);						
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}
	
	private native void watch(int cid, int artworkCid, int layer) throws Exception;

				
	static class Update implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result = null;
			try {			
				SingularCollector self = (SingularCollector)context;				
				// Returns null on success; a non-null result means an exception was translated.
				self.update(self.cid());						
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}
	
	private native void update(int cid) throws Exception;

				
	static class Reset implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result = null;
			try {			
				SingularCollector self = (SingularCollector)context;				
				self.reset(self.cid());						
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}
	
	private native void reset(int cid) throws Exception;

				
	static class GetSum implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result = null;
			try {			
				SingularCollector self = (SingularCollector)context;						
				// args[0] is the caller's object that receives the sum; there is no child index,
				// so the sum comes from the collector as a whole.
				FREObject rect = args[0];		
				float[] data = new float[4];															
				// The native call fills data as x, y, width, height, copied in that order onto the
				// caller's object, e.g. {5, 6, 7, 8} gives x=5, y=6, width=7, height=8.
				self.getSum(self.cid(), data);
				rect.setProperty("x", FREObject.newObject(data[0]));
				rect.setProperty("y", FREObject.newObject(data[1]));
				rect.setProperty("width", FREObject.newObject(data[2]));
				rect.setProperty("height", FREObject.newObject(data[3]));
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}
	
	private native void getSum(int cid, float[] data) throws Exception;

				
	static class GetNumTouches implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result;
			try {			
				SingularCollector self = (SingularCollector)context;												
				// No arguments are read; the count comes straight from the native object and
				// returns as an int FREObject.
				int n = self.getNumTouches(self.cid());						
				result = FREObject.newObject(n);
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}
	
	private native int getNumTouches(int cid) throws Exception;

				
	static class GetNumRootTouches implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result;
			try {			
				SingularCollector self = (SingularCollector)context;												
				// Same as GetNumTouches but for the root count.
				int n = self.getNumRootTouches(self.cid());						
				result = FREObject.newObject(n);
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}
	
	private native int getNumRootTouches(int cid) throws Exception;
			
}
