package com.selraRen.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selraRen.log.Log;

import java.util.ArrayList;

public class GPS_DB_Handler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "gps_database.db";
    private String TABLE_GPS = "gps_data";
    private String TABLE_PRIVATE_GPS = "gps_private_data";

    private String USER_ID = "user_id";
    private String GPS = "gps";
    private String TIMESTAMP = "timestamp";
    private String STATUS = "status";


    private Context context;

    public GPS_DB_Handler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public void createInitTables(SQLiteDatabase db) {
        String CREATE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_GPS + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"

                + USER_ID + " TEXT,"
                + GPS + " TEXT,"
                + STATUS + " TEXT,"
                + TIMESTAMP + " INTEGER" + ")";
        db.execSQL(CREATE);
        Log.e("Creating Table", " " + CREATE);


        CREATE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_PRIVATE_GPS + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"

                + USER_ID + " TEXT,"
                + GPS + " TEXT,"
                + STATUS + " TEXT,"
                + TIMESTAMP + " INTEGER" + ")";
        db.execSQL(CREATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createInitTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

// -------------------------------------------- | CRUD query |   ------------------------------------------------------------

    public void InsertGPS_data(GPS_Track_bean tracker_bean) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(USER_ID, tracker_bean.getUser_id());
        values.put(GPS, tracker_bean.getLat_long());
        values.put(STATUS, tracker_bean.getGps_status());
        values.put(TIMESTAMP, tracker_bean.getTimestamp());
        db.insertWithOnConflict(TABLE_GPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void InsertGPS_private_data(GPS_Track_bean tracker_bean) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(USER_ID, tracker_bean.getUser_id());
        values.put(GPS, tracker_bean.getLat_long());
        values.put(STATUS, tracker_bean.getGps_status());
        values.put(TIMESTAMP, tracker_bean.getTimestamp());
        db.insertWithOnConflict(TABLE_PRIVATE_GPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<GPS_Track_bean> getAllGPS_data(long pre) {
        ArrayList<GPS_Track_bean> gpsList = new ArrayList<GPS_Track_bean>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        String selectQuery = "SELECT  * FROM " + TABLE_GPS;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    GPS_Track_bean gps = new GPS_Track_bean();
                    gps.setUser_id(cursor.getString(cursor.getColumnIndex(USER_ID)));
                    gps.setLat_long(cursor.getString(cursor.getColumnIndex(GPS)));
                    gps.setGps_status(cursor.getString(cursor.getColumnIndex(STATUS)));
                    gps.setTimestamp(cursor.getLong(cursor.getColumnIndex(TIMESTAMP)));

                    // Adding to list
                    gpsList.add(gps);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("Exception : ", ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return gpsList;
    }

    public ArrayList<GPS_Track_bean> getAllGPS_private_data(long pre) {
        ArrayList<GPS_Track_bean> gpsList = new ArrayList<GPS_Track_bean>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        String selectQuery = "SELECT  * FROM " + TABLE_PRIVATE_GPS;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    GPS_Track_bean gps = new GPS_Track_bean();
                    gps.setUser_id(cursor.getString(cursor.getColumnIndex(USER_ID)));
                    gps.setLat_long(cursor.getString(cursor.getColumnIndex(GPS)));
                    gps.setGps_status(cursor.getString(cursor.getColumnIndex(STATUS)));
                    gps.setTimestamp(cursor.getLong(cursor.getColumnIndex(TIMESTAMP)));

                    gpsList.add(gps);

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("Exception : ", ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return gpsList;
    }


    public void delete_OldGPS_data(ArrayList<String> gps) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            for (String track_id : gps)
                db.delete(TABLE_GPS, TIMESTAMP + "=?", new String[]{track_id});

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("delete_OldGPS_excpt", " " + ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void delete_OldGPS_data(long pre) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            long id = db.delete(TABLE_GPS, TIMESTAMP + "<?", new String[]{"" + pre});

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("delete_OldGPS_excpt", " " + ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

}
