/*
 * Opens the local SQLite database "BLE" at version 1 and creates two tables: devices, keyed by an
 * autoincrement d_id, and timer, keyed by t_id.
 */
package com.tellelix.ble;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper{  
    public static final String DB_NAME = "BLE";  
    private static final int DB_VERSION = 1;  
    String INIT_TABLE,DROP_TABLE;  
    public Database(Context context) {  
        super(context, DB_NAME, null, DB_VERSION);  
    }  
    @Override 
    public void onCreate(SQLiteDatabase db) {  
        // Every column besides the keys is declared CHAR, so values such as addresses, hours and
        // masks are stored as text.
        INIT_TABLE = "CREATE TABLE IF NOT EXISTS devices ( "+ 
        			 	"d_id INTEGER PRIMARY KEY AUTOINCREMENT, "+ 
        			 	"d_uuid CHAR,"+ 
        			 	"d_name CHAR,"+ 
        			 	"d_server CHAR,"+ 
        			 	"d_client CHAR);";  
        db.execSQL(INIT_TABLE);  
        INIT_TABLE = "CREATE TABLE IF NOT EXISTS timer ( "+ 
    			 	"t_id INTEGER PRIMARY KEY AUTOINCREMENT, "+ 
    			 	"TimerIndex CHAR,"+ 
    			 	"LightNumber CHAR,"+ 
    			 	"LightAction CHAR,"+ 
    			 	"Hour CHAR,"+ 
    			 	"Minute CHAR,"+ 
    			 	"AlarmTag CHAR,"+ 
    			 	"OneTimeAlarm CHAR,"+ 
    			 	"WeekDaysMask CHAR,"+ 
    			 	"LightLevel CHAR,"+ 
    			 	"AlarmStatus CHAR);";  
        db.execSQL(INIT_TABLE);  

    }  
    @Override 
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
        // Any version change drops both tables and recreates them empty, so all stored devices and
        // timers are lost.
        DROP_TABLE = "DROP TABLE IF EXISTS devices " ;  
        db.execSQL(DROP_TABLE);  
        DROP_TABLE = "DROP TABLE IF EXISTS timer " ;  
        db.execSQL(DROP_TABLE);  
        onCreate(db);
    }  
}
