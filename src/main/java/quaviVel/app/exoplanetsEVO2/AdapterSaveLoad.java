/*
 * Supplies list rows for saved star systems read from the database: the user's own entries,
 * followed by built-in ones when the list is opened for loading. Each row shows a name, date and
 * image from a SavedSystemFile. One row at a time can be drawn as an editable rename row by
 * calling setAsRenameLayout before the list redraws, and renameItem checks the new name against
 * every item before renaming.
 */
package quaviVel.app.exoplanetsEVO2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class AdapterSaveLoad extends ArrayAdapter<SavedSystemFile>{
		
	private final Context mContext;
    private final int mLayoutResourceId;
    /**
     * -99 means no row is waiting to be drawn for renaming.
     */
    private int mRenamePosition = -99;
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    
	public AdapterSaveLoad(Context context, int layoutResourceId, String saveload) {
        super(context, layoutResourceId);
        Log.d(getClass().getName(), "constructor");

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        
        DatabaseConnector databaseConnector = DatabaseConnector.getInstance(context);
		// The database is opened only for these reads and closed once the items are added.
		databaseConnector.openDatabase();
		
		List<SavedSystemFile> list = databaseConnector.getAllEntries("usersystems");
		// Any value other than "load" lists only the user's own systems.
		if ("load".equals(saveload)){
			list.addAll(databaseConnector.getAllEntries("systems"));
		}
		for (SavedSystemFile ssf : list) add(ssf);


		databaseConnector.closeDatabase();
        
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Log.d(getClass().getName(), "getView "+position);
    	
    	View row = convertView;
    	
    	SavedSystemFileHolder holder = null;
    	SavedSystemFile savedSystemFile = getItem(position);

    	// The rename layout is used once: the position is cleared here, so the next redraw of that
    	// row gives a normal row.
    	if (position==mRenamePosition){
    		mRenamePosition = -99;
    		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();           
            row = inflater.inflate(R.layout.view_save_load_list_item_rename, parent, false);

            holder = new SavedSystemFileHolder();
            holder.editName = (EditText)row.findViewById(R.id.load_save_rename_name);
            holder.editName.requestFocus();
            // The current name is shown as a hint, leaving the field empty for the new name.
            holder.editName.setHint(savedSystemFile.mName);
            
            
            holder.date = (TextView)row.findViewById(R.id.load_save_rename_date);
            holder.image = (ImageView)row.findViewById(R.id.load_save_rename_image);
            row.setTag(holder);
    	} else {
    		// A recycled rename row has no name field, so a normal row is made in its place.
    		if (row == null || ((SavedSystemFileHolder)row.getTag()).name == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();           
                row = inflater.inflate(mLayoutResourceId, parent, false);

                holder = new SavedSystemFileHolder();
                holder.name = (TextView)row.findViewById(R.id.load_save_name);
                holder.name.setText(savedSystemFile.mName);
                
                holder.date = (TextView)row.findViewById(R.id.load_save_date);
                holder.image = (ImageView)row.findViewById(R.id.load_save_image);
                row.setTag(holder);

            } else {
                holder = (SavedSystemFileHolder)row.getTag();
                //Recycled rows must show this item's name
                if (holder.name != null) holder.name.setText(savedSystemFile.mName);
            }
    	}
    	
    	// Dates no later than 1 ms after the epoch show no date.
    	holder.date.setText(savedSystemFile.mDate.after(new Date(1)) ? dateFormat.format(savedSystemFile.mDate) : "");
	    holder.image.setImageBitmap(savedSystemFile.mImage);

        return row;
    }
    
    /**
     * Only records the position; the rename layout appears when the list next asks for that row's
     * view.
     */
    public void setAsRenameLayout(int position){
    	Log.d(getClass().getName(), "setAsRenameLayout "+position);
    
    	mRenamePosition = position;
    }
    
    public boolean renameItem(int position, String newName){
    	Log.d(getClass().getName(), "renameItem "+position+" "+newName);

    	// A name already held by any item, including the one being renamed, is refused and false
    	// is returned; e.g. renaming "Alpha" to "Alpha" returns false.
    	boolean ret = !nameInAdapter(newName);
    	if (ret) getItem(position).renameTo(newName);
    	
    	return ret;
    }
    
    public boolean nameInAdapter(String name){
		Log.d(getClass().getName(), "nameInAdapter "+name);

		for (int i=0; i<getCount(); i++){
			// The comparison is exact and case-sensitive, so "alpha" does not match "Alpha".
			if (getItem(i).mName.equals(name)) return true;
		}
		return false;
	}

	
    /**
     * Rename rows fill editName and leave name null, and normal rows do the opposite; getView uses
     * this to tell recycled rows apart.
     */
    static class SavedSystemFileHolder {
        TextView name;
        EditText editName;
        TextView date;
        ImageView image;
    }
}
