package quaviVel.app.exoplanetsEVO2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Singleton helper around a prebuilt SQLite file that is copied from assets on first use. The
 * schema ships in that file rather than being built in onCreate.
 */
public final class DatabaseConnector extends SQLiteOpenHelper
{
	private static final String DB_NAME = "dataExoplanet.sqlite";
	private static SQLiteDatabase mDatabase;
	private final Context mContext;
	private static DatabaseConnector mInstance = null;
	private static final Object SYNC_OBJECT = new Object();
	
	
	/**
	 * The first call builds the instance with the application context, so the singleton never
	 * holds an Activity, and copies the database once. An IOException is only logged, but a failed
	 * copy throws Error from prepareDatabase, which is not caught here.
	 */
	public static DatabaseConnector getInstance(Context context)
	{
		Log.d("quaviVel.app.exoplanets.DatabaseConnector", "getInstance");
		synchronized (SYNC_OBJECT)
		{
			if(mInstance == null)
			{
				Log.d("quaviVel.app.exoplanets.DatabaseConnector", "new instance");
				
				mInstance = new DatabaseConnector(context.getApplicationContext());

				// Copies the database from the assets folder if it hasn't been copied yet.
				try { mInstance.prepareDatabase(); }
				catch(IOException ioe) { Log.d("quaviVel.app.exoplanets", "prepareDatabase Error"); }
			}
		}
		
		return mInstance;
	}
	
	//version where context is not needed
	public static DatabaseConnector getInstance()
	{
		return mInstance;
	}
	
	
	/**
	 * Private constructor. Call to 'getInstance()' should be used to get an instance of this class
	 * @param context The Context within which to work, used to create the DB
	 */
	private DatabaseConnector(Context context)
	{
		super(context, DB_NAME, null, 1);
		Log.d(getClass().getName(), "constructor");
		mContext = context;
	}
	
	private void prepareDatabase() throws IOException
	{
		Log.d(getClass().getName(), "prepareDatabase");
		boolean dbExist = checkDatabase();
		if(dbExist == true)
			Log.d(getClass().getName(), "database previously copied");
		else
		{
			Log.d(getClass().getName(), "first time system db creation");
			// Opening the helper creates the databases directory and an empty file there, so the
			// FileOutputStream in copyDatabase has somewhere to write.
			this.getReadableDatabase();
			// Closed before the copy, so neither the handle opened above nor its journal outlives
			// the empty file; the next getReadableDatabase opens the copy.
			close();
			try
			{
				copyDatabase();
			}
			catch(IOException e)
			{
				Log.e(this.getClass().toString(), "Copying error");
				throw new Error("Error copying database");
			}
		}
	}
	
	/**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
	private boolean checkDatabase()
	{
		Log.d(getClass().getName(), "checkDatabase");
		SQLiteDatabase checkDB = null;
		try
		{
			// The place where SQLiteOpenHelper creates DB_NAME, which copyDatabase writes over.
			String myPath = mContext.getDatabasePath(DB_NAME).getPath();
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch(SQLiteException e)
		{
			//db doesn't exist yet
			Log.e(this.getClass().toString(), "System db does not exist yet");
		}
		if(checkDB != null)
		{
			checkDB.close();
		}
		return checkDB != null;
	}
	
	/**
     * Copies the database from local assets-folder to the just created empty database in the system folder,
     * from where it can be accessed and handled. This is done by transferring bytestream.
	 * @throws IOException
	 */
	private void copyDatabase() throws IOException
	{
		Log.d(getClass().getName(), "copyDatabase");
		
		InputStream input = null;
		OutputStream output = null;
		try
		{
			input = mContext.getAssets().open(DB_NAME);
			String outFileName = mContext.getDatabasePath(DB_NAME).getPath();
			output = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			// A read of 0 also ends the loop, as does -1 at end of stream.
			while((length = input.read(buffer)) > 0)
			{
				output.write(buffer, 0, length);
			}
		}
		finally
		{
			// The nested finally closes the input even if closing the output throws.
			try
			{
				if(output != null)
				{
					output.close();
				}
			}
			finally
			{
				if (input != null)
				{
					input.close();
				}
			}
		}
	}

	/**
	 * Opens one shared handle lazily. Every query method below uses mDatabase, so this must be
	 * called first or they throw NullPointerException.
	 */
	public SQLiteDatabase openDatabase() throws SQLException
	{
		Log.d(getClass().getName(), "openDatabase");
		synchronized (SYNC_OBJECT)
		{
			if(mDatabase == null)
			{
				try{ prepareDatabase(); }
				catch(IOException e){ e.printStackTrace(); }
				mDatabase = getReadableDatabase();
			}
		}
		
		return mDatabase;
	}
	
	public void closeDatabase()
	{
		super.close();
		Log.d(getClass().getName(), "closeDatabase");
		
		// Clearing mDatabase makes the next openDatabase reopen it.
		synchronized (SYNC_OBJECT)
		{
			if(mDatabase != null)
			{
				mDatabase.close();
				mDatabase = null;
			}
		}
	}
	
	/**
	 * 
	 * @param system The system to be added to the database, as a bundle containing all the necessary data
	 */
	public void addUserEntry(Bundle system)
	{
		// Missing Bundle keys become null for strings and 0 for date and distance.
		Log.d(getClass().getName(), "addUserEntry " + system.getString("name"));
		
		ContentValues values = new ContentValues();
		values.put("name", system.getString("name"));
		values.put("date", system.getLong("date"));
		values.put("distance", system.getFloat("distance"));
		values.put("bodies", system.getString("bodies"));
		
		mDatabase.insert("usersystems", null, values);
	}
	
	public List<SavedSystemFile> getAllEntries(String table_name)
	{
		Log.d(getClass().getName(), "getAllEntries " + table_name);
		
		// Rows come back ordered by name. Tables without a date or distance column make
		// getColumnIndex return -1; the read then throws, is swallowed, and the value stays 0.
		Cursor c = mDatabase.query(table_name, null, null, null, null, null, "name");
		boolean isUser = "usersystems".equals(table_name);
		List<SavedSystemFile> systemList = new ArrayList<SavedSystemFile>(100);
		while(c.moveToNext())
		{
			long date = 0;
			try{ date = c.getLong(c.getColumnIndex("date")); }
			catch(Exception e){}
			float distance = 0;
			try{ distance = c.getFloat(c.getColumnIndex("distance")); }
			catch(Exception e){}
			
			systemList.add(new SavedSystemFile(c.getString(c.getColumnIndex("name")), date, distance,
					c.getString(c.getColumnIndex("bodies")), isUser));
		}
		c.close();
		
		return systemList;
	}
	
	//shared code for reading a star or planet row
	private Bundle readDatabaseEntry(String table_name, Cursor c)
	{
		Bundle data = new Bundle();
		data.putString("name", c.getString(c.getColumnIndex("name")));
		// Converts the 1-based id column to a 0-based number; for example, id 1 gives number 0.
		// getOneEntry adds the 1 back.
		data.putInt("number", c.getInt(c.getColumnIndex("id"))-1);
		data.putFloatArray("colour", new float[]{
				c.getFloat(c.getColumnIndex("red")),
				c.getFloat(c.getColumnIndex("green")),
				c.getFloat(c.getColumnIndex("blue")),
				1.0f});
		// getIdentifier returns 0 when no drawable has that name.
		int drawableId = mContext.getResources().getIdentifier(c.getString(c.getColumnIndex("image")),
				"drawable", mContext.getPackageName());
		data.putInt("imageID", drawableId);
		data.putString("description", c.getString(c.getColumnIndex("description")));
		// Any table other than "star" is scaled with the planet divisors.
		if("star".equals(table_name))
		{
			data.putFloat("mass", c.getFloat(c.getColumnIndex("mass")));
			data.putFloat("radius", c.getFloat(c.getColumnIndex("radius"))/215f);
		}
		else
		{
			data.putFloat("mass", c.getFloat(c.getColumnIndex("mass"))/1047f);
			data.putFloat("radius", c.getFloat(c.getColumnIndex("radius"))/2140f);
		}
		int textureId = mContext.getResources().getIdentifier(c.getString(c.getColumnIndex("texture")),
				"drawable", mContext.getPackageName());
		data.putInt("textureID", textureId);
		
		return data;
	}

	//entries marked as shown, ordered by their show value
	public ArrayList<Bundle> getShownEntries(String table_name)
	{
		ArrayList<Bundle> out = new ArrayList<>();
		// The query has no ORDER BY, so sorting by show happens in Java, ascending.
		Cursor c = mDatabase.query(table_name, null, "show>0", null, null, null, null);
		while(c.moveToNext())
		{
			Bundle data = readDatabaseEntry(table_name, c);
			data.putInt("show", c.getInt(c.getColumnIndex("show")));
			out.add(data);
		}
		c.close();
		Collections.sort(out, new Comparator<Bundle>()
		{
			@Override
			public int compare(Bundle one, Bundle two)
			{
				return Integer.valueOf(one.getInt("show")).compareTo(Integer.valueOf(two.getInt("show")));
			}
		});
		
		return out;
	}
	
	public Bundle getOneEntry(String table_name, Object id)
	{
		Log.d(getClass().getName(), "getOneEntry " + table_name + " " + id);
		Cursor c;
		// Integer ids are 0-based and shifted by +1 to match the id column. Anything else is
		// matched by name through String.valueOf.
		if(id instanceof Integer)
		{
			c = mDatabase.query(table_name, null, "id=" + String.valueOf( ((Integer) id).intValue() +1), null, null, null, null);
		}
		else
		{
			c = mDatabase.query(table_name, null, "name=?", new String[]{ String.valueOf(id) }, null, null, null);
		}
		// Only the first match is read. With no match, the cursor stays before the first row and
		// reading it throws, after the cursor is closed.
		c.moveToFirst();
		Bundle data;
		try { data = readDatabaseEntry(table_name, c); }
		finally { c.close(); }
		
		return data;
	}
	
	public void renameUserSystem(String oldName, String newName)
	{
		Log.d(getClass().getName(), "renameUserSystem " + oldName + " to " + newName);
		
		// The row is rebuilt with its original id so that replace overwrites it instead of adding
		// a second row. Only the first row named oldName is renamed.
		Cursor c = mDatabase.query("usersystems", null, "name=?", new String[]{ String.valueOf(oldName) }, null, null, null);
		c.moveToNext();
		ContentValues entry = new ContentValues();
		try
		{
			entry.put("id", c.getInt(c.getColumnIndex("id")));
			entry.put("name", newName);
			entry.put("date", c.getLong(c.getColumnIndex("date")));
			entry.put("distance", c.getFloat(c.getColumnIndex("distance")));
			entry.put("bodies", c.getString(c.getColumnIndex("bodies")));
		}
		finally { c.close(); }
		
		mDatabase.replace("usersystems", null, entry);
	}
	
	public void deleteUserSystem(String name)
	{
		Log.d(getClass().getName(), "deleteUserSystem " + name);
		
		// SQLite table names are case-insensitive, so this is the same table as "usersystems".
		mDatabase.delete("userSystems", "name=?", new String[]{ String.valueOf(name) });
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase database)
	{
		Log.d(getClass().getName(), "onCreate");
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.d(getClass().getName(), "onUpgrade");
		
	}
	
	
	
}
