/*
 * Exposes a native collector to the ActionScript side as a table of named FREFunction handlers,
 * each of which casts the context back to this object, reads its arguments and forwards them to a
 * private native method. Init is the only place that sets cid, from the id the native init
 * returns, so it has to run before watchArtwork, update, reset or the queries, which all pass
 * cid(). Results go back as FREObject values, and any exception becomes whatever translate
 * returns.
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

public class ChildCollector extends PeerObject {
	
	@Override
	public void dispose() {
		// The native object is released using cid() before super.dispose() runs, so the native
		// side is freed while this object still holds its id.
		dispose(cid());
		super.dispose();
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		// Keys are the function names the ActionScript side calls by; each maps to its own new
		// handler instance.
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
				ChildCollector self = (ChildCollector)context;				
				// The native init receives jid() and returns the id stored as cid; the caller gets
				// jid() back, not the native id.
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
				ChildCollector self = (ChildCollector)context;				
				// args[0] is a peer id looked up in PeerRegistry; if it resolves to something
				// other than an Artwork the cast throws and translate handles it. The native watch
				// receives the artwork's cid, not the peer id.
				Artwork artwork = (Artwork)PeerRegistry.getPeer(args[0].getAsInt());
				self.watch(self.cid(), artwork.cid());						
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}
	
	private native void watch(int cid, int artworkCid) throws Exception;

				
	static class Update implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result = null;
			try {			
				ChildCollector self = (ChildCollector)context;				
				// Success returns null, so only a failure produces a non-null result.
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
				ChildCollector self = (ChildCollector)context;				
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
				ChildCollector self = (ChildCollector)context;				
				// args[0] selects the child and args[1] is an existing object the caller supplies
				// to receive the result; nothing is returned on success.
				int iChild = args[0].getAsInt();				
				FREObject rect = args[1];		
				// The native getSum fills four floats in the order x, y, width, height, which are
				// then written as properties onto the caller's object, e.g. data {1, 2, 30, 40}
				// sets x=1, y=2, width=30, height=40.
				float[] data = new float[4];															
				self.getSum(self.cid(), iChild, data);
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
	
	private native void getSum(int cid, int iChild, float[] data) throws Exception;

				
	static class GetNumTouches implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result;
			try {			
				ChildCollector self = (ChildCollector)context;				
				int iChild = args[0].getAsInt();								
				// The count is per child index from args[0] and goes back as an int FREObject.
				int n = self.getNumTouches(self.cid(), iChild);						
				result = FREObject.newObject(n);
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}
	
	private native int getNumTouches(int cid, int iChild) throws Exception;

				
	static class GetNumRootTouches implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject result;
			try {			
				ChildCollector self = (ChildCollector)context;				
				int iChild = args[0].getAsInt();								
				// Same shape as GetNumTouches, but asks the native side for the root count of the
				// given child.
				int n = self.getNumRootTouches(self.cid(), iChild);						
				result = FREObject.newObject(n);
			} catch (Exception e) {
				result = translate(e);
			}
			return result;
		}
	}
	
	private native int getNumRootTouches(int cid, int iChild) throws Exception;
			
}
