/*
 * Keeps one lazily created shared instance holding an identifier string, which isValid accepts
 * only when it is set and not empty.
 */
package com.cyvotor.igo.javaclient.locking;

public class ManufacturerIDProvider {

	static ManufacturerIDProvider mInstance;
	
	private ManufacturerIDProvider() { }
	
	public static ManufacturerIDProvider getInstace() {
		if (mInstance == null)
			mInstance = new ManufacturerIDProvider();
		
		return mInstance;
	}
	
	private String mID;
	
	public void setID(String id) {
		mID = id;
	}
	
	public String getID() {
		return mID;
	}
	
	public boolean isValid() {
		return (((mID != null) && (mID.length() != 0)));
	}
}
