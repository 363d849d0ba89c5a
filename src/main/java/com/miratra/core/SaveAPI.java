/*
 * Keeps one process-wide store of saved devices: a cached array loaded through the SQLite helper,
 * plus the index of the selected device in shared preferences. createSaveAPI returns the single
 * instance, and initSaveAPI must run before the other methods because it sets the context,
 * preferences and helper and fills the cache. Each change opens a writable database, writes
 * through the helper, reloads the whole array from the table and closes the database, so after a
 * write the array mirrors the table. The registration ID and flag live in memory only.
 */
package com.miratra.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SaveAPI{

	private static SaveAPI SSaveAPI;
	private Context mContext;


	/*Para la gestión de datos*/
	SharedPreferences myPrefs;
	private MySQLiteHelper msh;
    private SQLiteDatabase db;



	private String	currentGGGLog="",currentGGGID="", currentGGGPass="", currentGGGName="";	
	/**
	 * Null when the table is empty, matching MySQLiteHelper.getDevices; readers check for null
	 * before using length.
	 */
	private devices[] GGGdevices=null;	
	private devices actualdevice;
    
	private int indexGGGdevices = 0;
    
	private String regID= "";
    private boolean googleReg = false;
	
	/*
	 * 
	 * 
	 *    SINGLETON
	 * 
	 * 
	 */
	
	
	public static synchronized SaveAPI createSaveAPI(){
		// Created lazily inside a synchronized static method, so concurrent first calls get the
		// same instance.
		if (SSaveAPI == null) {
			SSaveAPI= new SaveAPI();
		} 
		return SSaveAPI;
	}

	private SaveAPI(){

	}

	public void initSaveAPI(Context context){
        mContext = context;
        myPrefs = mContext.getSharedPreferences("SOMWEB", Context.MODE_PRIVATE);     
           
        msh = new MySQLiteHelper(mContext, "gatesSOMWEB", null, 1);
        db = msh.getWritableDatabase();
       	     	
        GGGdevices = msh.getDevices(db);
    
       	// Closed right after the initial load; each later write reopens it through msh.
       	db.close();	

	}    //Guarda el index al que pertenece el gate seleccionado
   	public void saveCurrentDevice(final Integer currentGate) {
		final SharedPreferences.Editor editor = myPrefs.edit();
        // commit writes synchronously and returns only after the value is saved.
        editor.putInt("index", currentGate);
        editor.commit(); 
    }
	public int getCurrentDevice() {
		// Defaults to 0 when nothing is saved. Example: with 2 cached devices and a saved index of
		// 5, 1 < 5, so 0 is saved and returned; with no devices 0 is returned without saving.
		Integer index = myPrefs.getInt("index", 0);   

   	    if (GGGdevices==null) return 0;
		if ((GGGdevices.length-1)<index) { 
			Integer reIndex = (0);
			saveCurrentDevice(reIndex); 
			return reIndex;  }    			
		
		return index;

    }


       

	public void setRegID(String regID){
		this.regID=regID;
	}
	public String getRegID(){
		// A null set through setRegID reads back as an empty string.
		if (this.regID==null) return "";
		else return this.regID;
	}

    public void setGoogleReg(boolean googleReg){
        this.googleReg=googleReg;
    }
    public boolean getGoogleReg(){
        return this.googleReg;
    }
	
	public boolean addNewDevice(devices device){
		
		// A cached device with the same gggID is updated instead of inserted, since uid is unique
		// in the table; both paths return true.
		if (GGGdevices!=null){
		     for (int i=0; i < GGGdevices.length; i++){
				if (GGGdevices[i].gggID.equals(device.gggID)) {
					db = msh.getWritableDatabase();
        			msh.updateDevice(device, db);
        			GGGdevices = msh.getDevices(db);
        			db.close();
        			return true;
				}
			}
		}
		db = msh.getWritableDatabase();
        msh.addDevices(device, db);
		GGGdevices = msh.getDevices(db);
		db.close();
		return true;
	}

	public boolean changeNameForThisUDI(String UDI, String nameNeighbour){
		if (nameNeighbour == null) return false;
		else nameNeighbour.toLowerCase();

		// Only IDs of exactly 10 characters are accepted, the same length the UDP discovery reads
		// from each packet.
		if (UDI.length()!= 10 || GGGdevices == null) return false;

		for (int i=0; i < GGGdevices.length; i++)
			if (GGGdevices[i].gggID.equals(UDI)) {
				devices ggg = GGGdevices[i];
				// Changes the cached object in place before writing; the reload then replaces the
				// whole array with new objects.
				ggg.setGggName(nameNeighbour);
				db = msh.getWritableDatabase();
				msh.updateDevice(ggg, db);          
				GGGdevices = msh.getDevices(db);
				db.close();		
				return true;
			}
		return false;
	}
	public void removeDevice(devices device){		
		db = msh.getWritableDatabase();
		msh.removeDevices(device, db);
		GGGdevices = msh.getDevices(db);
		db.close();
	}

	public int getCount(){
		if (GGGdevices != null) return GGGdevices.length;
        else return 0;        
	}

	public devices getDevice(int index){
		devices gggError = new devices();
		// An out-of-range index returns a new default devices object rather than null.
		if ((index >= getCount()) || (index<0)) return gggError;
		if (GGGdevices == null || index > GGGdevices.length) return gggError;
		return GGGdevices[index];
	}
 
	/**
	 * Returns a new list, empty when nothing is stored; adding or removing in it does not change
	 * the cache, though its elements are the cached objects.
	 */
	public ArrayList<devices> getDevices(){
		ArrayList<devices> list = new ArrayList<devices>();
		for (int i=0; GGGdevices != null && i < GGGdevices.length; i++)
			list.add(GGGdevices[i]);
		return list;
	}
	
	
}
