/*
 * Holds one saved system's fields in memory and renames or deletes its stored record through the
 * shared database connector, which each method opens before its call and closes after.
 */
package quaviVel.app.exoplanetsEVO2;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Date;

/**
 * Class used to hold data for saved user built systems
 * 
 */

public class SavedSystemFile {
	
	public boolean mUserCreated;
	public String mName;
	public Date mDate; //Date of saved system
	public float mDistance;
	public String mBodies; //String representation of the bodies
	public Bitmap mImage;
	
	/**
	 * The date arrives as a millisecond count and becomes a Date; the image starts null.
	 */
	public SavedSystemFile(String name, long date, float distance, String 
			bodies, boolean userCreated) {
		Log.d(getClass().getName(), "Constructor " + name);
		mUserCreated = userCreated;
		mName = name;
		mDate = new Date(date);
		mDistance = distance;
		mBodies = bodies;
		mImage = null;
	}
	
	public void renameTo(String newName) {
		Log.d(getClass().getName(), "renameTo " + mName + " " + newName);
		DatabaseConnector connector = DatabaseConnector.getInstance();
		connector.openDatabase();
		connector.renameUserSystem(mName, newName);
		connector.closeDatabase();
		// The field changes only after the stored rename, because renameUserSystem is given the
		// old name to find the record.
		mName = newName;
	}
	
	/**
	 * Only the stored record is removed; this object keeps its fields.
	 */
	public void delete() {
		Log.d(getClass().getName(), "delete " + mName);
		DatabaseConnector connector = DatabaseConnector.getInstance();
		connector.openDatabase();
		connector.deleteUserSystem(mName);
		connector.closeDatabase();
	}
	
}
