/*
 * Keeps code/text lookup lists in a SQLite database: six tables with the same id, code and text
 * columns, one each for potential close actions, potential groups, damage classes, service
 * advisors, vehicle makes and print actions. Each type has an add method that maps the object to
 * ContentValues and inserts it, and a getAll method that reads every row back through a matching
 * cursor mapper. A single instance from getInstance serves all callers, and its synchronized
 * public methods each open and close the database. The DamageClass, ServiceAdvisor and VehicleMake
 * lists get a placeholder first entry built from the msg_select string, and a version change or
 * removeAll wipes every table.
 */
package com.quabero.vector.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quabero.vector.R;
import com.quabero.vector.object.DamageClass;
import com.quabero.vector.object.Potential;
import com.quabero.vector.object.PrintAction;
import com.quabero.vector.object.ServiceAdvisor;
import com.quabero.vector.object.VehicleMake;

import java.util.ArrayList;

public class SQLiteSettingsHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "settings_db";

    private static final String TABLE_POTENTIAL_CLOSE_ACTION = "potential_close_action";
    private static final String TABLE_POTENTIAL_GROUP = "potential_group";
    private static final String TABLE_DAMAGE_CLASS = "damage_class";
    private static final String TABLE_SERVICE_ADVISOR = "service_advisor";
    private static final String TABLE_VEHICLE_MAKE = "vehicle_make";
    private static final String TABLE_PRINT_ACTION = "print_action";

    private static final String KEY_ID = "id";
    private static final String KEY_CODE = "code";
    private static final String KEY_TEXT = "text";

    /**
     * Raising this number makes onUpgrade drop all six tables and recreate them empty.
     */
    private static final Integer DATABASE_VERSION = 4;

    /**
     * Shared instance created on the first getInstance call and returned on every later one.
     */
    private static SQLiteSettingsHelper sqLiteInstance;

    /**
     * The Context from the first getInstance call, kept to read the msg_select string for the
     * placeholder entries.
     */
    private Context context;

    /* constructor */
    private SQLiteSettingsHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized SQLiteSettingsHelper getInstance(Context context) {
        if (sqLiteInstance == null) {
            sqLiteInstance = new SQLiteSettingsHelper(context);
        }
        return sqLiteInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All six tables use columns id, code, text in this order, and every cursor mapper reads
        // them by index 0, 1, 2 through SELECT *. id is INTEGER PRIMARY KEY, so SQLite assigns it,
        // since no ToCv mapper puts an id.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_POTENTIAL_CLOSE_ACTION + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_CODE + " TEXT,"
                + KEY_TEXT + " TEXT"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_POTENTIAL_GROUP + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_CODE + " TEXT,"
                + KEY_TEXT + " TEXT"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DAMAGE_CLASS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_CODE + " TEXT,"
                + KEY_TEXT + " TEXT"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SERVICE_ADVISOR + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_CODE + " TEXT,"
                + KEY_TEXT + " TEXT"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VEHICLE_MAKE + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_CODE + " TEXT,"
                + KEY_TEXT + " TEXT"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PRINT_ACTION + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_CODE + " TEXT,"
                + KEY_TEXT + " TEXT"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // removeAll calls onCreate itself, so an upgrade leaves six empty tables rather than none.
        removeAll(db);
    }

    /**
     * Clears every list at once. Add methods append without checking for an existing code, and no
     * column is unique, so loading the same data twice without calling this first stores each row
     * twice.
     */
    public synchronized void removeAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        removeAll(db);
        db.close();
    }

    private void removeAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POTENTIAL_CLOSE_ACTION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POTENTIAL_GROUP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DAMAGE_CLASS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICE_ADVISOR);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLE_MAKE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRINT_ACTION);
        // Running onCreate here means both callers, removeAll and onUpgrade, end with fresh empty
        // tables.
        onCreate(db);
    }

    // Potential.PotentialCloseAction
    public synchronized void addPotentialCloseAction(Potential.PotentialCloseAction object) {
        // Appends one row; the id insert returns is not read.
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(TABLE_POTENTIAL_CLOSE_ACTION, null, potentialCloseActionToCv(object));
        db.close();
    }

    /**
     * Rows come back in the order SQLite yields them with no ORDER BY. No placeholder is added, so
     * an empty table gives an empty list.
     */
    public synchronized ArrayList<Potential.PotentialCloseAction> getPotentialCloseActionAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Potential.PotentialCloseAction> list = new ArrayList<Potential.PotentialCloseAction>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_POTENTIAL_CLOSE_ACTION, null);

        // The null and count checks are extra guards; the other getters rely on moveToFirst
        // returning false for an empty result.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Potential.PotentialCloseAction object = cvToPotentialCloseAction(cursor);
                        list.add(object);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        db.close();

        return list;
    }

    private ContentValues potentialCloseActionToCv(Potential.PotentialCloseAction object) {
        ContentValues values = new ContentValues();
        values.put(KEY_CODE, object.getCode());
        values.put(KEY_TEXT, object.getText());
        return values;
    }

    private Potential.PotentialCloseAction cvToPotentialCloseAction(Cursor cursor) {
        // PotentialCloseAction is an inner class of Potential, so a throwaway Potential instance
        // is needed to construct it.
        Potential.PotentialCloseAction object = (new Potential()).new PotentialCloseAction();
        object.setId(cursor.getInt(0));
        object.setCode(cursor.getString(1));
        object.setText(cursor.getString(2));
        return object;
    }

    // Potential.PotentialGroup
    public synchronized void addPotentialGroup(Potential.PotentialGroup object) {
        // Same insert pattern as addPotentialCloseAction, against the group table.
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(TABLE_POTENTIAL_GROUP, null, potentialGroupToCv(object));
        db.close();
    }

    public synchronized ArrayList<Potential.PotentialGroup> getPotentialGroupAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Potential.PotentialGroup> list = new ArrayList<Potential.PotentialGroup>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_POTENTIAL_GROUP, null);

        // moveToFirst is false on an empty table, so the loop is skipped and an empty list is
        // returned.
        if (cursor.moveToFirst()) {
            do {
                Potential.PotentialGroup object = cvToPotentialGroup(cursor);
                list.add(object);
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();

        return list;
    }

    /**
     * Only code and text are put; id is left for SQLite to assign.
     */
    private ContentValues potentialGroupToCv(Potential.PotentialGroup object) {
        ContentValues values = new ContentValues();
        values.put(KEY_CODE, object.getCode());
        values.put(KEY_TEXT, object.getText());
        return values;
    }

    private Potential.PotentialGroup cvToPotentialGroup(Cursor cursor) {
        // Same construction through a throwaway outer Potential as for close actions.
        Potential.PotentialGroup object = (new Potential()).new PotentialGroup();
        object.setId(cursor.getInt(0));
        object.setCode(cursor.getString(1));
        object.setText(cursor.getString(2));
        return object;
    }

    // DamageClass
    public synchronized void addDamageClass(DamageClass object) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(TABLE_DAMAGE_CLASS, null, damageClassToCv(object));
        db.close();
    }

    /**
     * Reads all damage classes and then prepends a placeholder, so the list always has at least
     * one entry.
     */
    public synchronized ArrayList<DamageClass> getDamageClassAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<DamageClass> list = new ArrayList<DamageClass>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DAMAGE_CLASS, null);

        if (cursor.moveToFirst()) {
            do {
                DamageClass object = cvToDamageClass(cursor);
                list.add(object);
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();

        // Added after the database is closed, at index 0, with empty code and the msg_select text.
        // It is never stored in the table, so only this returned list contains it.
        list.add(0, new DamageClass("", this.context.getString(R.string.msg_select)));
        return list;
    }

    private ContentValues damageClassToCv(DamageClass object) {
        ContentValues values = new ContentValues();
        values.put(KEY_CODE, object.getCode());
        values.put(KEY_TEXT, object.getText());
        return values;
    }

    /**
     * Index 0, 1, 2 map to id, code, text per the onCreate column order.
     */
    private DamageClass cvToDamageClass(Cursor cursor) {
        DamageClass object = new DamageClass();
        object.setId(cursor.getInt(0));
        object.setCode(cursor.getString(1));
        object.setText(cursor.getString(2));
        return object;
    }

    // ServiceAdvisor
    public synchronized void addServiceAdvisor(ServiceAdvisor object) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(TABLE_SERVICE_ADVISOR, null, serviceAdvisorToCv(object));
        db.close();
    }

    public synchronized ArrayList<ServiceAdvisor> getServiceAdvisorAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ServiceAdvisor> list = new ArrayList<ServiceAdvisor>();
        // The only getter with an explicit order, by text ascending; the placeholder is put in
        // front afterwards.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SERVICE_ADVISOR + " ORDER BY " + KEY_TEXT + " ASC", null);

        if (cursor.moveToFirst()) {
            do {
                ServiceAdvisor object = cvToServiceAdvisor(cursor);
                list.add(object);
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();

        // Placeholder at index 0, ahead of the sorted names, with empty code and the msg_select
        // text.
        list.add(0, new ServiceAdvisor("", this.context.getString(R.string.msg_select)));
        return list;
    }

    private ContentValues serviceAdvisorToCv(ServiceAdvisor object) {
        ContentValues values = new ContentValues();
        values.put(KEY_CODE, object.getCode());
        values.put(KEY_TEXT, object.getText());
        return values;
    }

    private ServiceAdvisor cvToServiceAdvisor(Cursor cursor) {
        ServiceAdvisor object = new ServiceAdvisor();
        object.setId(cursor.getInt(0));
        object.setCode(cursor.getString(1));
        object.setText(cursor.getString(2));
        return object;
    }

    // VehicleMake
    public synchronized void addVehicleMake(VehicleMake object) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(TABLE_VEHICLE_MAKE, null, vehicleMakeToCv(object));
        db.close();
    }

    /**
     * Same as getDamageClassAll: rows in query order followed by a prepended placeholder.
     */
    public synchronized ArrayList<VehicleMake> getVehicleMakeAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<VehicleMake> list = new ArrayList<VehicleMake>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_VEHICLE_MAKE, null);

        if (cursor.moveToFirst()) {
            do {
                VehicleMake object = cvToVehicleMake(cursor);
                list.add(object);
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();

        // Placeholder with empty code and msg_select text goes first, in memory only.
        list.add(0, new VehicleMake("", this.context.getString(R.string.msg_select)));
        return list;
    }

    private ContentValues vehicleMakeToCv(VehicleMake object) {
        ContentValues values = new ContentValues();
        values.put(KEY_CODE, object.getCode());
        values.put(KEY_TEXT, object.getText());
        return values;
    }

    private VehicleMake cvToVehicleMake(Cursor cursor) {
        VehicleMake object = new VehicleMake();
        object.setId(cursor.getInt(0));
        object.setCode(cursor.getString(1));
        object.setText(cursor.getString(2));
        return object;
    }

    // PrintAction
    public synchronized void addPrintAction(PrintAction object) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(TABLE_PRINT_ACTION, null, printActionToCv(object));
        db.close();
    }

    /**
     * Like the potential getters, returns the rows alone with no placeholder, so an empty table
     * gives an empty list.
     */
    public synchronized ArrayList<PrintAction> getPrintActionAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<PrintAction> list = new ArrayList<PrintAction>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PRINT_ACTION, null);

        if (cursor.moveToFirst()) {
            do {
                PrintAction object = cvToPrintAction(cursor);
                list.add(object);
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();

        return list;
    }

    private ContentValues printActionToCv(PrintAction object) {
        ContentValues values = new ContentValues();
        values.put(KEY_CODE, object.getCode());
        values.put(KEY_TEXT, object.getText());
        return values;
    }

    /**
     * Positional reads at 0, 1, 2 rely on the shared id, code, text layout from onCreate.
     */
    private PrintAction cvToPrintAction(Cursor cursor) {
        PrintAction object = new PrintAction();
        object.setId(cursor.getInt(0));
        object.setCode(cursor.getString(1));
        object.setText(cursor.getString(2));
        return object;
    }

}
