/*
 * Stores service orders, their interventions and their checklists in a local SQLite database, and
 * converts between table rows and the Order, Intervention, CheckList, CheckListItem, Answer and
 * Choice objects. All callers share one helper from getInstance. Public methods without a
 * SQLiteDatabase parameter open a connection and close it before returning. Methods that take one
 * use the caller's connection and leave it open, so a single connection can carry a whole nested
 * write or read. Checklists are split over four flat tables where each child row repeats its
 * parents' ids; addCheckLists writes them top-down and getCheckLists rebuilds them top-down
 * through the cursorTo methods. Each *ToCV method fills only the object's own columns and leaves
 * the parent ids for its caller to add.
 */
package com.quabero.vector.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quabero.vector.object.Answer;
import com.quabero.vector.object.CheckList;
import com.quabero.vector.object.CheckListItem;
import com.quabero.vector.object.Choice;
import com.quabero.vector.object.Intervention;
import com.quabero.vector.object.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses SQLiteOpenHelper, so the platform calls onCreate when the database file has no schema
 * yet and onUpgrade when the stored version is below DATABASE_VERSION. The constructor is private,
 * so getInstance is the only way to get a helper.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Set by the first getInstance call and kept for the life of the process, so every caller
     * shares this helper and the connection it caches.
     */
    private static SQLiteHelper sqLiteInstance = null;
    /**
     * Raising this number makes the platform call onUpgrade on the next open. onUpgrade drops
     * every table, so any change here discards all orders, interventions and checklists stored on
     * the device.
     */
    private static final int DATABASE_VERSION = 19;
    /**
     * Name of the database file that the platform opens, or creates if it does not exist, for this
     * helper.
     */
    private static final String DATABASE_NAME = "vectorDB";

    // Table names
    private static final String TABLE_ORDER = "orderTable";
    /**
     * Intervention rows refer to their order only through the orderid column; no foreign key is
     * declared, so deleting an order leaves them in place.
     */
    private static final String TABLE_INTERVENTION = "interventionTable";
    private static final String TABLE_CHECKLIST = "checkListTable";
    /**
     * Items, answers and choices have no unique key of their own; they are found again only by the
     * parent ids copied into each row.
     */
    private static final String TABLE_CHECKLIST_ITEM = "checkListItemTable";
    private static final String TABLE_ANSWER = "answerTable";
    private static final String TABLE_CHOICE = "choiceTable";

    // Order table columns
    private static final String COLUMN_ORDER_ID = "orderId";
    private static final String COLUMN_ORDER_TYPE = "orderType";
    private static final String COLUMN_SERVICE_ADVISOR = "serviceAdvisor";
    private static final String COLUMN_CUSTOMER_ID = "customerId";
    private static final String COLUMN_CUSTOMER_NAME = "customerName";
    private static final String COLUMN_STREET_ADDRESS = "streetAddress";
    private static final String COLUMN_COUNTRY_CODE = "countryCode";
    private static final String COLUMN_ZIP_CODE = "zipCode";
    private static final String COLUMN_CITY = "city";
    private static final String COLUMN_PHONE1 = "phone1";
    private static final String COLUMN_PHONE2 = "phone2";
    private static final String COLUMN_MOBILE1 = "mobile1";
    private static final String COLUMN_MOBILE2 = "mobile2";
    private static final String COLUMN_EMAIL1 = "email1";
    private static final String COLUMN_EMAIL2 = "email2";
    private static final String COLUMN_COST_ESTIMATION = "costEstimation";
    private static final String COLUMN_TIME_ESTIMATION = "timeEstimation";
    private static final String COLUMN_FUEL_LEVEL = "fuelLevel";
    private static final String COLUMN_BATTERY_ENGINE_LEVEL = "batteryEngineLevel";
    private static final String COLUMN_APPOINTMENT_DATE = "appointmentDate";
    private static final String COLUMN_APPOINTMENT_TIME = "appointmentTime";
    private static final String COLUMN_GIUDE_NUMBER = "guideNumber";
    private static final String COLUMN_VEHICLE_NUMBER = "vehicleNumber";
    private static final String COLUMN_VEHICLE_MAKE_CODE = "vehicleMakeCode";
    private static final String COLUMN_VEHICLE_MAKE_DESCRIPTION = "vehicleMakeDescription";
    private static final String COLUMN_VEHICLE_TYPE = "vehicleType";
    private static final String COLUMN_VIN = "vin";
    private static final String COLUMN_MILEAGE = "mileage";
    private static final String COLUMN_NUMBER_PLATE = "numberPlate";
    /**
     * Set to 1 by orderUpdateMilage and orderUpdateServiceDate; in every other write it comes from
     * the Order's valFlagUpdated.
     */
    private static final String COLUMN_ORDER_UPDATED = "updated";
    private static final String COLUMN_ORDER_LOADED = "loaded";
    private static final String COLUMN_NEXT_SERVICE_DATE = "nextServiceDate";
    private static final String COLUMN_ORDER_FIRST_REGISTRATION = "firstRegistration";

    // Intervention table columns
    private static final String COLUMN_INTERVENTION_ORDER_ID = "orderid";
    /**
     * Not unique in the table, so getIntervention and interventionUpdate, which both match on this
     * column alone, can reach rows that belong to several orders.
     */
    private static final String COLUMN_INTERVENTION_ID = "id";
    private static final String COLUMN_INTERVENTION_ID_INT = "iid";
    private static final String COLUMN_INTERVENTION_DESCRIPTION = "description";
    private static final String COLUMN_INTERVENTION_WARRANTY = "warrantyFlag";
    /**
     * addIntervention always writes 1 here; the other insert paths store the object's own value.
     */
    private static final String COLUMN_INTERVENTION_FLAG_NEW = "new";
    /**
     * Same column name as the order table's updated column; the two tables are separate, so the
     * names do not clash. interventionUpdate always writes 1 here.
     */
    private static final String COLUMN_INTERVENTION_FLAG_UPDATED = "updated";
    private static final String COLUMN_INTERVENTION_COST = "cost";

    // CheckList table columns
    private static final String COLUMN_CHECKLIST_ORDER_ID = "orderId";
    /**
     * Declared UNIQUE in the table, so a checklist id that is already stored cannot be inserted
     * again, even for a different order.
     */
    private static final String COLUMN_CHECKLIST_ID = "id";
    private static final String COLUMN_CHECKLIST_MAKE = "make";
    private static final String COLUMN_CHECKLIST_MODEL = "model";
    private static final String COLUMN_CHECKLIST_DESCRIPTION = "description";
    private static final String COLUMN_CHECKLIST_MODEL_DESCRIPTION = "modelDescription";
    private static final String COLUMN_CHECKLIST_MAKE_CODE = "makeCode";

    // CheckList item table columns
    private static final String COLUMN_CHECKLIST_ITEM_CHECKLIST_ID = "checkListId";
    private static final String COLUMN_CHECKLIST_ITEM_ID = "id";
    private static final String COLUMN_CHECKLIST_ITEM_DESCRIPTION = "description";
    private static final String COLUMN_CHECKLIST_ITEM_ACTION = "action";
    private static final String COLUMN_CHECKLIST_ITEM_SORTNUMBER = "sortNumber";

    // Answer table columns
    private static final String COLUMN_ANSWER_CHECKLIST_ID = "checkListId";
    private static final String COLUMN_ANSWER_CHECKLIST_ITEM_ID = "checkListItemId";
    private static final String COLUMN_ANSWER_ID = "id";
    private static final String COLUMN_ANSWER_TYPE = "type";
    private static final String COLUMN_ANSWER_DESCRIPTION = "description";
    /**
     * Stored as text (varchar) but read back with getInt in cursorToAnswer.
     */
    private static final String COLUMN_ANSWER_MIN = "min";
    private static final String COLUMN_ANSWER_MAX = "max";
    private static final String COLUMN_ANSWER_MANDATORY = "mandatory";
    private static final String COLUMN_ANSWER_SORTNUMBER = "sortNumber";
    /**
     * Kept as text for every answer type, both when written and when read.
     */
    private static final String COLUMN_ANSWER_VALUE = "value";

    // Choice table columns
    private static final String COLUMN_CHOICE_ANSWER_ID = "answerId";
    /**
     * Choices repeat all three parent ids, because neither item ids nor answer ids are unique on
     * their own.
     */
    private static final String COLUMN_CHOICE_CHECKLIST_ITEM_ID = "checkListItemId";
    private static final String COLUMN_CHOICE_CHECKLIST_ID = "checkListId";
    private static final String COLUMN_CHOICE_ID = "id";
    private static final String COLUMN_CHOICE_DESCRIPTION = "description";
    private static final String COLUMN_CHOICE_SORTNUMBER = "sortNumber";

    /**
     * synchronized, so two threads making the first call cannot each construct a helper. The
     * Context of the first call is the one the helper keeps; contexts passed to later calls are
     * ignored.
     */
    public static synchronized SQLiteHelper getInstance(Context context) {
        if (sqLiteInstance == null) {
            sqLiteInstance = new SQLiteHelper(context);
        }
        return sqLiteInstance;
    }

    /**
     * A null cursor factory makes queries return the platform's default cursors.
     */
    private SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs on first creation, and again from onUpgrade, removeAll and removeAllOrders. Every
     * statement uses IF NOT EXISTS, so those later calls recreate only the tables that were
     * dropped and leave existing tables and their rows untouched.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite does not enforce the varchar lengths declared here, so longer strings are stored
        // as given. UNIQUE on orderId is the only constraint, and the table declares no primary
        // key.
        String CREATE_ORDER_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_ORDER + " ("
                + COLUMN_ORDER_ID + " INTEGER UNIQUE,"
                + COLUMN_ORDER_TYPE + " varchar(1),"
                + COLUMN_SERVICE_ADVISOR + " varchar(4),"
                + COLUMN_CUSTOMER_ID + " INTEGER,"
                + COLUMN_CUSTOMER_NAME + " varchar(120),"
                + COLUMN_STREET_ADDRESS + " varchar(30),"
                + COLUMN_COUNTRY_CODE + " varchar(3),"
                + COLUMN_ZIP_CODE + " varchar(10),"
                + COLUMN_CITY + " varchar(25),"
                + COLUMN_PHONE1 + " varchar(20),"
                + COLUMN_PHONE2 + " varchar(20),"
                + COLUMN_MOBILE1 + " varchar(20),"
                + COLUMN_MOBILE2 + " varchar(20),"
                + COLUMN_EMAIL1 + " varchar(64),"
                + COLUMN_EMAIL2 + " varchar(64),"
                + COLUMN_COST_ESTIMATION + " varchar(10),"
                + COLUMN_TIME_ESTIMATION + " varchar(255),"
                + COLUMN_FUEL_LEVEL + " varchar(5),"
                + COLUMN_BATTERY_ENGINE_LEVEL + " varchar(5),"
                + COLUMN_APPOINTMENT_DATE + " varchar(8),"
                + COLUMN_APPOINTMENT_TIME + " varchar(5),"
                + COLUMN_GIUDE_NUMBER + " varchar(6),"
                + COLUMN_VEHICLE_NUMBER + " INTEGER,"
                + COLUMN_VEHICLE_MAKE_CODE + " varchar(2),"
                + COLUMN_VEHICLE_MAKE_DESCRIPTION + " varchar(30),"
                + COLUMN_VEHICLE_TYPE + " varchar(20),"
                + COLUMN_VIN + " varchar(20),"
                + COLUMN_MILEAGE + " varchar(7),"
                + COLUMN_NUMBER_PLATE + " varchar(10),"
                + COLUMN_ORDER_UPDATED + " INTEGER,"
                + COLUMN_ORDER_LOADED + " INTEGER,"
                + COLUMN_NEXT_SERVICE_DATE + " varchar(255), "
                + COLUMN_ORDER_FIRST_REGISTRATION + " varchar(255)"
                + ")";
        db.execSQL(CREATE_ORDER_TABLE);

        // iid is the only column declared UNIQUE in this table. Lookups use id and orderid, and
        // neither is constrained.
        String CREATE_INTERVENTION_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_INTERVENTION + " ("
                + COLUMN_INTERVENTION_ID_INT + " INTEGER UNIQUE,"
                + COLUMN_INTERVENTION_ID + " INTEGER,"
                + COLUMN_INTERVENTION_DESCRIPTION + " varchar(200),"
                + COLUMN_INTERVENTION_WARRANTY + " varchar(2),"
                + COLUMN_INTERVENTION_FLAG_NEW + " boolean,"
                + COLUMN_INTERVENTION_FLAG_UPDATED + " boolean,"
                + COLUMN_INTERVENTION_ORDER_ID + " INTEGER,"
                + COLUMN_INTERVENTION_COST + " TEXT"
                + ")";
        db.execSQL(CREATE_INTERVENTION_TABLE);

        // Each checklist row carries its order's id so getCheckLists can select by order. The
        // UNIQUE id applies across all orders, not within one order.
        String CREATE_CHECKLIST_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CHECKLIST + " ("
                + COLUMN_CHECKLIST_ID + " INTEGER UNIQUE,"
                + COLUMN_CHECKLIST_MAKE + " varchar(20),"
                + COLUMN_CHECKLIST_MAKE_CODE + " varchar(2),"
                + COLUMN_CHECKLIST_MODEL + " varchar(20),"
                + COLUMN_CHECKLIST_DESCRIPTION + " varchar(30),"
                + COLUMN_CHECKLIST_MODEL_DESCRIPTION + " varchar(30),"
                + COLUMN_CHECKLIST_ORDER_ID + " INTEGER"
                + ")";
        db.execSQL(CREATE_CHECKLIST_TABLE);

        // No column here is unique. The same item id can appear under several checklists and is
        // told apart only by checkListId.
        String CREATE_CHECKLIST_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CHECKLIST_ITEM + " ("
                + COLUMN_CHECKLIST_ITEM_ID + " INTEGER,"
                + COLUMN_CHECKLIST_ITEM_DESCRIPTION + " varchar(30),"
                + COLUMN_CHECKLIST_ITEM_ACTION + " INTEGER,"
                + COLUMN_CHECKLIST_ITEM_SORTNUMBER + " INTEGER,"
                + COLUMN_CHECKLIST_ITEM_CHECKLIST_ID + " INTEGER"
                + ")";
        db.execSQL(CREATE_CHECKLIST_ITEM_TABLE);

        // Answers carry both the item id and the checklist id, and getAllAnswers filters on both.
        String CREATE_ANSWER_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_ANSWER + " ("
                + COLUMN_ANSWER_ID + " INTEGER,"
                + COLUMN_ANSWER_TYPE + " INTEGER,"
                + COLUMN_ANSWER_DESCRIPTION + " varchar(30),"
                + COLUMN_ANSWER_MIN + " varchar(10),"
                + COLUMN_ANSWER_MAX + " varchar(10),"
                + COLUMN_ANSWER_MANDATORY + " INTEGER,"
                + COLUMN_ANSWER_SORTNUMBER + " INTEGER,"
                + COLUMN_ANSWER_VALUE + " varchar(100),"
                + COLUMN_ANSWER_CHECKLIST_ID + " INTEGER,"
                + COLUMN_ANSWER_CHECKLIST_ITEM_ID + " INTEGER"
                + ")";
        db.execSQL(CREATE_ANSWER_TABLE);

        // Choices carry checklist, item and answer ids, and getAllChoices filters on all three.
        String CREATE_CHOICE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CHOICE + " ("
                + COLUMN_CHOICE_ID + " INTEGER,"
                + COLUMN_CHOICE_SORTNUMBER + " INTEGER,"
                + COLUMN_CHOICE_DESCRIPTION + " varchar(30),"
                + COLUMN_CHOICE_CHECKLIST_ID + " INTEGER,"
                + COLUMN_CHOICE_CHECKLIST_ITEM_ID + " INTEGER,"
                + COLUMN_CHOICE_ANSWER_ID + " INTEGER"
                + ")";
        db.execSQL(CREATE_CHOICE_TABLE);
    }

    /**
     * Treats every version change as a reset: all six tables are dropped and rebuilt empty, and no
     * rows are migrated. The platform owns this db, so it is not closed here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        removeAll(db);
        onCreate(db);
    }

    /**
     * Empties the whole database: it drops all tables, recreates them through onCreate on the same
     * connection, then closes it.
     */
    public void removeAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        removeAll(db);
        onCreate(db);
        db.close();
    }

    /**
     * Private overload for callers that already hold a connection. IF EXISTS makes each drop a
     * no-op when the table is missing, and with no foreign keys the drop order has no effect.
     */
    private void removeAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ORDER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INTERVENTION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKLIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKLIST_ITEM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ANSWER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHOICE);
    }

    /**
     * Drops only orderTable. onCreate then recreates it and skips the other five tables because
     * they still exist, so the interventions and checklists of the removed orders stay stored.
     */
    public void removeAllOrders() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ORDER);

        onCreate(db);
        db.close();
    }

    /**
     * Writes the order row and then, on the same connection, one intervention row for each entry
     * of the order's interventions list. orderId is UNIQUE, so adding an existing id makes insert
     * return -1 instead of throwing, and the interventions are still inserted.
     */
    public void addOrder(Order order) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.insert(TABLE_ORDER, null, orderToCV(order));
        addInterventions(order.getInterventionsList(), order.getOrderId(), db);

        db.close();
    }

    /**
     * Writes only the order rows; unlike addOrder, it does not store each order's interventions.
     * An empty list opens and closes the connection without writing anything.
     */
    public void addOrders(ArrayList<Order> orders) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < orders.size(); i++) {
            db.insert(TABLE_ORDER, null, orderToCV(orders.get(i)));
        }
        db.close();
    }

    /**
     * Writes each checklist under orderID and then its whole subtree on one connection: items
     * first, then each item's answers, then each answer's choices. Example: checklist 7 has item
     * 3, whose answer 2 has one choice. The rows written are checkListTable(id 7, orderId
     * orderID), checkListItemTable(id 3, checkListId 7), answerTable(id 2, checkListItemId 3,
     * checkListId 7) and choiceTable(checkListId 7, checkListItemId 3, answerId 2).
     */
    public void addCheckLists(List<CheckList> checkList, int orderID) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < checkList.size(); i++) {
            CheckList ch = checkList.get(i);
            ContentValues tmp_cv = checkListToCV(ch);
            tmp_cv.put(COLUMN_CHECKLIST_ORDER_ID, orderID);
            db.insert(TABLE_CHECKLIST, null, tmp_cv);

            // Children are keyed by the checklist's own id, not by a generated row id. They can be
            // read back correctly only while checklist ids stay distinct.
            addCheckListItems(ch.getCheckListItems(), ch.getId(), db);
        }
        db.close();
    }

    /**
     * Uses the caller's connection and does not close it, so db must stay open until this method
     * returns.
     */
    public void addCheckListItems(List<CheckListItem> checkListItem, int checkListId, SQLiteDatabase db) {
        for (int i = 0; i < checkListItem.size(); i++) {
            CheckListItem tmp_ci = checkListItem.get(i);
            ContentValues tmp_cv = checkListItemToCV(tmp_ci);
            tmp_cv.put(COLUMN_CHECKLIST_ITEM_CHECKLIST_ID, checkListId);
            db.insert(TABLE_CHECKLIST_ITEM, null, tmp_cv);

            // addAnswers takes the item id before the checklist id, which is the reverse of
            // addChoices and cursorToAnswer. Swapping them stores answers under the wrong parents,
            // and no error is raised.
            addAnswers(tmp_ci.getAnswers(), tmp_ci.getId(), checkListId, db);
        }
    }

    /**
     * Stores every answer with both parent ids. It writes the answer's choices whatever its type,
     * although cursorToAnswer reads choices back only for type 5.
     */
    public void addAnswers(List<Answer> answers, int checkListItemId, int checkListId, SQLiteDatabase db) {
        for (int i = 0; i < answers.size(); i++) {
            Answer tmp_a = answers.get(i);
            ContentValues tmp_cv = answerToCV(tmp_a);
            tmp_cv.put(COLUMN_ANSWER_CHECKLIST_ITEM_ID, checkListItemId);
            tmp_cv.put(COLUMN_ANSWER_CHECKLIST_ID, checkListId);
            db.insert(TABLE_ANSWER, null, tmp_cv);

            addChoices(tmp_a.getChoices(), checkListId, checkListItemId, tmp_a.getId(), db);
        }
    }

    /**
     * Adds the three parent ids to what choiceToCV fills, which is only id, sortNumber and
     * description. The connection belongs to the caller and is left open.
     */
    public void addChoices(List<Choice> choices, int checkListId, int checkListItemId, int answerId, SQLiteDatabase db) {
        for (int i = 0; i < choices.size(); i++) {
            Choice tmp_c = choices.get(i);
            ContentValues tmp_cv = choiceToCV(tmp_c);
            tmp_cv.put(COLUMN_CHOICE_CHECKLIST_ID, checkListId);
            tmp_cv.put(COLUMN_CHOICE_CHECKLIST_ITEM_ID, checkListItemId);
            tmp_cv.put(COLUMN_CHOICE_ANSWER_ID, answerId);
            db.insert(TABLE_CHOICE, null, tmp_cv);
        }
    }

    /**
     * Replaces the order's interventions: it deletes every row with this orderid and inserts the
     * current list, then overwrites the order row with all of its fields. Returns the number of
     * order rows updated, 1 if the order exists and 0 if not. When it returns 0, the intervention
     * rows have still been replaced.
     */
    public int orderUpdate(Order order) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = orderToCV(order);

        removeInterventions(order.getOrderId(), db);
        addInterventions(order.getInterventionsList(), order.getOrderId(), db);

        // orderToCV includes orderId, so the update also writes the key column, using the same
        // value it matches on.
        Integer res = db.update(TABLE_ORDER, cv, COLUMN_ORDER_ID + " = ?",
                new String[]{String.valueOf(order.getOrderId())});
        db.close();

        return res;
    }

    /**
     * Changes only mileage and sets the updated column to 1. orderId is UNIQUE, so the result is 1
     * when the order exists and 0 otherwise.
     */
    public int orderUpdateMilage(String mileage, int orderId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_MILEAGE, mileage);
        cv.put(COLUMN_ORDER_UPDATED, 1);

        int res = db.update(TABLE_ORDER, cv, COLUMN_ORDER_ID + " = ?",
                new String[]{String.valueOf(orderId)});
        db.close();

        return res;
    }

    /**
     * Same pattern as orderUpdateMilage, applied to the next service date: one column plus the
     * updated flag, with the updated row count returned.
     */
    public int orderUpdateServiceDate(String servicedate, int orderId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NEXT_SERVICE_DATE, servicedate);
        cv.put(COLUMN_ORDER_UPDATED, 1);

        int res = db.update(TABLE_ORDER, cv, COLUMN_ORDER_ID + " = ?",
                new String[]{String.valueOf(orderId)});
        db.close();

        return res;
    }

    /**
     * Returns null when no order has this id. orderId is UNIQUE, so at most one row matches and
     * moveToFirst reads it. Interventions and checklists are not attached to the returned Order.
     */
    public Order getOrder(int order_id) {
        Order order = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_ORDER, null, COLUMN_ORDER_ID + "=?",
                new String[]{String.valueOf(order_id)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                order = cursorToOrder(cursor);
            }
            cursor.close();
            db.close();
            return order;
        } else {
            db.close();
            return order;
        }
    }

    /**
     * Builds each checklist together with its full tree of items, answers and choices while the
     * outer cursor is still open. Every nested query runs on this same db, which is why db is
     * closed only after the loop. An order with no checklists gives an empty list.
     */
    public ArrayList<CheckList> getCheckLists(int order_id) {
        ArrayList<CheckList> checkLists = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_CHECKLIST, null, COLUMN_CHECKLIST_ORDER_ID + "=?",
                new String[]{String.valueOf(order_id)}, null, null, null, null);

        // No orderBy is passed here or in the nested queries, so every list comes back in SQLite's
        // row order; sortNumber is only copied into the objects.
        if (cursor.moveToFirst()) {
            do {
                checkLists.add(cursorToCheckList(cursor, db));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (db != null) {
            db.close();
        }

        return checkLists;
    }

    /**
     * Runs on the caller's connection and leaves it open, because cursorToCheckList calls it while
     * getCheckLists still holds its own cursor.
     */
    public ArrayList<CheckListItem> getAllCheckListItems(int checkListId, SQLiteDatabase db) {
        ArrayList<CheckListItem> checkListItems = new ArrayList<>();

        Cursor cursor = db.query(TABLE_CHECKLIST_ITEM, null, COLUMN_CHECKLIST_ITEM_CHECKLIST_ID + " = ?",
                new String[]{String.valueOf(checkListId)}, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                checkListItems.add(cursorToCheckListItem(cursor, db, checkListId));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return checkListItems;
    }

    /**
     * Filters on the item id and the checklist id together, because item ids alone repeat across
     * checklists. The arguments come as (db, item id, checklist id).
     */
    public List<Answer> getAllAnswers(SQLiteDatabase db, int checkListItemId, int checkListId) {
        List<Answer> answers = new ArrayList<>();

        Cursor cursor = db.query(TABLE_ANSWER, null, COLUMN_ANSWER_CHECKLIST_ITEM_ID + " = ? AND " +
                        COLUMN_ANSWER_CHECKLIST_ID + " = ? ",
                new String[]{String.valueOf(checkListItemId), String.valueOf(checkListId)},
                null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                answers.add(cursorToAnswer(cursor, db, checkListId, checkListItemId));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return answers;
    }

    /**
     * Needs all three ids: for example, answer 2 under item 3 of checklist 7 and answer 2 under
     * item 4 are different answers, and each has its own choices.
     */
    public List<Choice> getAllChoices(SQLiteDatabase db, int checkListId, int checkListItemId, int answerId) {
        List<Choice> choices = new ArrayList<>();

        Cursor cursor = db.query(TABLE_CHOICE, null, COLUMN_CHOICE_CHECKLIST_ID + " = ? AND " +
                        COLUMN_CHOICE_CHECKLIST_ITEM_ID + " = ? AND " +
                        COLUMN_CHOICE_ANSWER_ID + " = ? ",
                new String[]{String.valueOf(checkListId), String.valueOf(checkListItemId), String.valueOf(answerId)},
                null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                choices.add(cursorToChoice(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return choices;
    }

    /**
     * Reads every order row into an Order without its interventions or checklists; an empty table
     * gives an empty list.
     */
    public ArrayList<Order> getAllOrders() {
        ArrayList<Order> orders = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_ORDER;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                orders.add(cursorToOrder(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return orders;
    }

    /**
     * Deletes only the order row. Intervention and checklist rows that carry this order id stay in
     * their tables.
     */
    public void deleteOrder(Order order) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ORDER, COLUMN_ORDER_ID + "=?",
                new String[]{String.valueOf(order.getOrderId())});
        db.close();
    }

    /**
     * Matches the string as given against the non-unique id column. If several interventions share
     * the id, the first row SQLite returns is used, and null comes back when none match.
     */
    public Intervention getIntervention(String interventionId) {
        Intervention intervention = null;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_INTERVENTION, null, COLUMN_INTERVENTION_ID + "=?",
                new String[]{interventionId}, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                intervention = cursorToIntervention(cursor);
            }
            cursor.close();
            db.close();
            return intervention;
        } else {
            db.close();
            return intervention;
        }
    }

    /**
     * Selects by orderid; returns an empty list when the order has no interventions or does not
     * exist.
     */
    public ArrayList<Intervention> getAllInterventions(int orderId) {
        ArrayList<Intervention> interventions = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_INTERVENTION, null, COLUMN_INTERVENTION_ORDER_ID + "=?",
                new String[]{String.valueOf(orderId)}, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                interventions.add(cursorToIntervention(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return interventions;
    }

    /**
     * Inserts one intervention with its own connection and links it to orderID.
     */
    public void addIntervention(Intervention intervention, int orderID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues tmp_cv = interventionToCV(intervention);
        tmp_cv.put(COLUMN_INTERVENTION_ORDER_ID, orderID);
        // Put after interventionToCV, so it replaces the object's own flag: every intervention
        // added through this method is stored with new set to 1.
        tmp_cv.put(COLUMN_INTERVENTION_FLAG_NEW, 1);
        db.insert(TABLE_INTERVENTION, null, tmp_cv);
        db.close();
    }

    /**
     * Opens and closes its own connection and, unlike addIntervention, keeps each object's own new
     * flag.
     */
    public void addInterventions(ArrayList<Intervention> interventions, int orderID) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < interventions.size(); i++) {
            ContentValues tmp_cv = interventionToCV(interventions.get(i));
            tmp_cv.put(COLUMN_INTERVENTION_ORDER_ID, orderID);
            db.insert(TABLE_INTERVENTION, null, tmp_cv);
        }
        db.close();
    }

    /**
     * Overload that runs on the caller's connection, used by addOrder and orderUpdate so that the
     * order row and its interventions are written through one connection.
     */
    public void addInterventions(ArrayList<Intervention> interventions, int orderID, SQLiteDatabase db) {
        for (int i = 0; i < interventions.size(); i++) {
            ContentValues tmp_cv = interventionToCV(interventions.get(i));
            tmp_cv.put(COLUMN_INTERVENTION_ORDER_ID, orderID);
            db.insert(TABLE_INTERVENTION, null, tmp_cv);
        }
    }

    /**
     * Deletes every intervention of the order on the caller's db; it does nothing when there are
     * none.
     */
    public void removeInterventions(int orderID, SQLiteDatabase db) {
        db.delete(TABLE_INTERVENTION, COLUMN_INTERVENTION_ORDER_ID + "=?",
                new String[]{String.valueOf(orderID)});
    }

    /**
     * Rewrites description, warranty flag, new flag and cost, and always sets updated to 1.
     * orderid is not among the values, so the row stays linked to its order. The match is on id
     * alone, so the returned count includes every row with that id.
     */
    public int interventionUpdate(Intervention intervention) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = interventionToCV(intervention);
        cv.put(COLUMN_INTERVENTION_FLAG_UPDATED, 1);
        int res = db.update(TABLE_INTERVENTION, cv, COLUMN_INTERVENTION_ID + " = ?",
                new String[]{String.valueOf(intervention.getId())});

        db.close();

        return res;
    }

    // Utility methods
    public ContentValues orderToCV(Order item) {
        // Maps every Order field to its column, including orderId and both flags, so the same
        // values serve for insert and for update.
        ContentValues tmp_cv = new ContentValues();

        tmp_cv.put(COLUMN_ORDER_ID, item.getOrderId());
        tmp_cv.put(COLUMN_ORDER_TYPE, item.getOrderType());
        tmp_cv.put(COLUMN_SERVICE_ADVISOR, item.getServiceAdvisor());
        tmp_cv.put(COLUMN_CUSTOMER_ID, item.getCustomerId());
        tmp_cv.put(COLUMN_CUSTOMER_NAME, item.getCustomerName());
        tmp_cv.put(COLUMN_STREET_ADDRESS, item.getStreetAddress());
        tmp_cv.put(COLUMN_COUNTRY_CODE, item.getCountryCode());
        tmp_cv.put(COLUMN_ZIP_CODE, item.getZipCode());
        tmp_cv.put(COLUMN_CITY, item.getCity());
        tmp_cv.put(COLUMN_PHONE1, item.getPhone1());
        tmp_cv.put(COLUMN_PHONE2, item.getPhone2());
        tmp_cv.put(COLUMN_MOBILE1, item.getMobile1());
        tmp_cv.put(COLUMN_MOBILE2, item.getMobile2());
        tmp_cv.put(COLUMN_EMAIL1, item.getEmail1());
        tmp_cv.put(COLUMN_EMAIL2, item.getEmail2());
        tmp_cv.put(COLUMN_COST_ESTIMATION, item.getCostEstimation());
        tmp_cv.put(COLUMN_TIME_ESTIMATION, item.getTimeEstimation());
        tmp_cv.put(COLUMN_FUEL_LEVEL, item.getFuelLevel());
        tmp_cv.put(COLUMN_BATTERY_ENGINE_LEVEL, item.getBatteryEngineLevel());
        tmp_cv.put(COLUMN_APPOINTMENT_DATE, item.getAppointmentDate());
        tmp_cv.put(COLUMN_APPOINTMENT_TIME, item.getAppointmentTime());
        tmp_cv.put(COLUMN_GIUDE_NUMBER, item.getGuideNumber());
        tmp_cv.put(COLUMN_VEHICLE_NUMBER, item.getVehicleNumber());
        tmp_cv.put(COLUMN_VEHICLE_MAKE_CODE, item.getVehicleMakeCode());
        tmp_cv.put(COLUMN_VEHICLE_MAKE_DESCRIPTION, item.getVehicleMakeDescription());
        tmp_cv.put(COLUMN_VEHICLE_TYPE, item.getVehicleType());
        tmp_cv.put(COLUMN_VIN, item.getVin());
        tmp_cv.put(COLUMN_MILEAGE, item.getMileage());
        tmp_cv.put(COLUMN_NUMBER_PLATE, item.getNumberPlate());
        tmp_cv.put(COLUMN_NEXT_SERVICE_DATE, item.getNextServiceDate());
        // Both flags go into INTEGER columns and are read back with getInt in cursorToOrder.
        tmp_cv.put(COLUMN_ORDER_LOADED, item.valLoaded());
        tmp_cv.put(COLUMN_ORDER_UPDATED, item.valFlagUpdated());
        tmp_cv.put(COLUMN_ORDER_FIRST_REGISTRATION, item.getFirstRegistrationDate());

        return tmp_cv;
    }

    /**
     * Leaves out orderid, so every insert path must add it. interventionUpdate relies on it being
     * absent to keep the row's order link unchanged.
     */
    public ContentValues interventionToCV(Intervention item) {
        ContentValues tmp_cv = new ContentValues();

        tmp_cv.put(COLUMN_INTERVENTION_ID, item.getId());
        tmp_cv.put(COLUMN_INTERVENTION_DESCRIPTION, item.getDescription());
        tmp_cv.put(COLUMN_INTERVENTION_WARRANTY, item.getWarrantyFlag());
        tmp_cv.put(COLUMN_INTERVENTION_FLAG_NEW, item.valNew());
        tmp_cv.put(COLUMN_INTERVENTION_FLAG_UPDATED, item.valUpdated());
        tmp_cv.put(COLUMN_INTERVENTION_COST, item.getCost());

        return tmp_cv;
    }

    /**
     * Leaves out orderId; addCheckLists adds it before inserting.
     */
    public ContentValues checkListToCV(CheckList item) {
        ContentValues tmp_cv = new ContentValues();

        tmp_cv.put(COLUMN_CHECKLIST_ID, item.getId());
        tmp_cv.put(COLUMN_CHECKLIST_MAKE, item.getMake());
        tmp_cv.put(COLUMN_CHECKLIST_MAKE_CODE, item.getMakeCode());
        tmp_cv.put(COLUMN_CHECKLIST_MODEL, item.getModel());
        tmp_cv.put(COLUMN_CHECKLIST_DESCRIPTION, item.getDescription());
        tmp_cv.put(COLUMN_CHECKLIST_MODEL_DESCRIPTION, item.getModelDescription());

        return tmp_cv;
    }

    /**
     * Leaves out checkListId; addCheckListItems adds it before inserting.
     */
    public ContentValues checkListItemToCV(CheckListItem item) {
        ContentValues tmp_cv = new ContentValues();

        tmp_cv.put(COLUMN_CHECKLIST_ITEM_ID, item.getId());
        tmp_cv.put(COLUMN_CHECKLIST_ITEM_SORTNUMBER, item.getSortNumber());
        tmp_cv.put(COLUMN_CHECKLIST_ITEM_DESCRIPTION, item.getDescription());
        tmp_cv.put(COLUMN_CHECKLIST_ITEM_ACTION, item.getAction());

        return tmp_cv;
    }

    /**
     * Leaves out both parent ids; addAnswers adds them. min and max go into varchar columns as
     * given.
     */
    public ContentValues answerToCV(Answer item) {
        ContentValues tmp_cv = new ContentValues();

        tmp_cv.put(COLUMN_ANSWER_ID, item.getId());
        tmp_cv.put(COLUMN_ANSWER_SORTNUMBER, item.getSortNumber());
        tmp_cv.put(COLUMN_ANSWER_TYPE, item.getType());
        tmp_cv.put(COLUMN_ANSWER_DESCRIPTION, item.getDescription());
        tmp_cv.put(COLUMN_ANSWER_MANDATORY, item.getMandatory());
        tmp_cv.put(COLUMN_ANSWER_MIN, item.getMin());
        tmp_cv.put(COLUMN_ANSWER_MAX, item.getMax());
        tmp_cv.put(COLUMN_ANSWER_VALUE, item.getValue());

        return tmp_cv;
    }

    /**
     * Holds only the choice's own three fields; addChoices adds the checklist, item and answer
     * ids.
     */
    public ContentValues choiceToCV(Choice item) {
        ContentValues tmp_cv = new ContentValues();

        tmp_cv.put(COLUMN_CHOICE_ID, item.getId());
        tmp_cv.put(COLUMN_CHOICE_SORTNUMBER, item.getSortNumber());
        tmp_cv.put(COLUMN_CHOICE_DESCRIPTION, item.getDescription());

        return tmp_cv;
    }

    /**
     * Reads columns by name through getColumnIndex, so the column order in the table does not
     * matter. It works with cursors from both query and rawQuery, provided they select every
     * column. Interventions are not loaded here.
     */
    public Order cursorToOrder(Cursor cursor) {
        Order tmp_order = new Order();

        tmp_order.setOrderId(cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER_ID)));
        tmp_order.setOrderType(cursor.getString(cursor.getColumnIndex(COLUMN_ORDER_TYPE)));
        tmp_order.setServiceAdvisor(cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_ADVISOR)));
        tmp_order.setCustomerId(cursor.getInt(cursor.getColumnIndex(COLUMN_CUSTOMER_ID)));
        tmp_order.setCustomerName(cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOMER_NAME)));
        tmp_order.setStreetAddress(cursor.getString(cursor.getColumnIndex(COLUMN_STREET_ADDRESS)));
        tmp_order.setCountryCode(cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY_CODE)));
        tmp_order.setZipCode(cursor.getString(cursor.getColumnIndex(COLUMN_ZIP_CODE)));
        tmp_order.setCity(cursor.getString(cursor.getColumnIndex(COLUMN_CITY)));
        tmp_order.setPhone1(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE1)));
        tmp_order.setPhone2(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE2)));
        tmp_order.setMobile1(cursor.getString(cursor.getColumnIndex(COLUMN_MOBILE1)));
        tmp_order.setMobile2(cursor.getString(cursor.getColumnIndex(COLUMN_MOBILE2)));
        tmp_order.setEmail1(cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL1)));
        tmp_order.setEmail2(cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL2)));
        tmp_order.setCostEstimation(cursor.getString(cursor.getColumnIndex(COLUMN_COST_ESTIMATION)));
        tmp_order.setTimeEstimation(cursor.getString(cursor.getColumnIndex(COLUMN_TIME_ESTIMATION)));
        tmp_order.setFuelLevel(cursor.getString(cursor.getColumnIndex(COLUMN_FUEL_LEVEL)));
        tmp_order.setBatteryEngineLevel(cursor.getString(cursor.getColumnIndex(COLUMN_BATTERY_ENGINE_LEVEL)));
        tmp_order.setAppointmentDate(cursor.getString(cursor.getColumnIndex(COLUMN_APPOINTMENT_DATE)));
        tmp_order.setAppointmentTime(cursor.getString(cursor.getColumnIndex(COLUMN_APPOINTMENT_TIME)));
        tmp_order.setGuideNumber(cursor.getString(cursor.getColumnIndex(COLUMN_GIUDE_NUMBER)));
        // vehicleNumber and customerId are INTEGER columns and are the only order fields besides
        // the id and the flags read with getInt.
        tmp_order.setVehicleNumber(cursor.getInt(cursor.getColumnIndex(COLUMN_VEHICLE_NUMBER)));
        tmp_order.setVehicleMakeCode(cursor.getString(cursor.getColumnIndex(COLUMN_VEHICLE_MAKE_CODE)));
        tmp_order.setVehicleMakeDescription(cursor.getString(cursor.getColumnIndex(COLUMN_VEHICLE_MAKE_DESCRIPTION)));
        tmp_order.setVehicleType(cursor.getString(cursor.getColumnIndex(COLUMN_VEHICLE_TYPE)));
        tmp_order.setVin(cursor.getString(cursor.getColumnIndex(COLUMN_VIN)));
        tmp_order.setNumberPlate(cursor.getString(cursor.getColumnIndex(COLUMN_NUMBER_PLATE)));
        tmp_order.setMileage(cursor.getString(cursor.getColumnIndex(COLUMN_MILEAGE)));
        tmp_order.setNextServiceDate(cursor.getString(cursor.getColumnIndex(COLUMN_NEXT_SERVICE_DATE)));
        tmp_order.setFlagLoaded(cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER_LOADED)));
        tmp_order.setFlagUpdated(cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER_UPDATED)));
        tmp_order.setFirstRegistrationDate(cursor.getString(cursor.getColumnIndex(COLUMN_ORDER_FIRST_REGISTRATION)));

        return tmp_order;
    }

    /**
     * Reads id, not iid, and does not copy orderid into the object.
     */
    public Intervention cursorToIntervention(Cursor cursor) {
        Intervention inter = new Intervention();

        inter.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_INTERVENTION_ID)));
        inter.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_INTERVENTION_DESCRIPTION)));
        inter.setWarrantyFlag(cursor.getString(cursor.getColumnIndex(COLUMN_INTERVENTION_WARRANTY)));
        // The flags are declared boolean, which SQLite stores as numbers, so getInt returns the
        // stored value.
        inter.setFlagNew(cursor.getInt(cursor.getColumnIndex(COLUMN_INTERVENTION_FLAG_NEW)));
        inter.setFlagUpdated(cursor.getInt(cursor.getColumnIndex(COLUMN_INTERVENTION_FLAG_UPDATED)));
        inter.setCost(cursor.getString(cursor.getColumnIndex(COLUMN_INTERVENTION_COST)));

        return inter;
    }

    /**
     * Copies the checklist's own columns, then queries its items on db, so db must stay open. The
     * orderId column is not copied into the object.
     */
    public CheckList cursorToCheckList(Cursor cursor, SQLiteDatabase db) {
        CheckList tmp_CheckList = new CheckList();

        tmp_CheckList.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_CHECKLIST_ID)));
        tmp_CheckList.setMake(cursor.getString(cursor.getColumnIndex(COLUMN_CHECKLIST_MAKE)));
        tmp_CheckList.setMakeCode(cursor.getString(cursor.getColumnIndex(COLUMN_CHECKLIST_MAKE_CODE)));
        tmp_CheckList.setModel(cursor.getString(cursor.getColumnIndex(COLUMN_CHECKLIST_MODEL)));
        tmp_CheckList.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_CHECKLIST_DESCRIPTION)));
        tmp_CheckList.setModelDescription(cursor.getString(cursor.getColumnIndex(COLUMN_CHECKLIST_MODEL_DESCRIPTION)));

        tmp_CheckList.setCheckListItems(getAllCheckListItems(tmp_CheckList.getId(), db));

        return tmp_CheckList;
    }

    /**
     * Loads the item's answers on the same db, using the checkListId passed down from
     * cursorToCheckList because the item row's own checkListId is not read.
     */
    public CheckListItem cursorToCheckListItem(Cursor cursor, SQLiteDatabase db, int checkListId) {
        CheckListItem tmp_CheckListItem = new CheckListItem();

        tmp_CheckListItem.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_CHECKLIST_ITEM_ID)));
        tmp_CheckListItem.setSortNumber(cursor.getInt(cursor.getColumnIndex(COLUMN_CHECKLIST_ITEM_SORTNUMBER)));
        tmp_CheckListItem.setAction(cursor.getInt(cursor.getColumnIndex(COLUMN_CHECKLIST_ITEM_ACTION)));
        tmp_CheckListItem.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_CHECKLIST_ITEM_DESCRIPTION)));

        tmp_CheckListItem.setAnswers(getAllAnswers(db, tmp_CheckListItem.getId(), checkListId));

        return tmp_CheckListItem;
    }

    /**
     * Takes (checkListId, checkListItemId) in this order, while getAllAnswers takes them the other
     * way round; getAllAnswers passes them in this method's order.
     */
    public Answer cursorToAnswer(Cursor cursor, SQLiteDatabase db, int checkListId, int checkListItemId) {
        Answer tmp_answer = new Answer();

        tmp_answer.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ANSWER_ID)));
        tmp_answer.setSortNumber(cursor.getInt(cursor.getColumnIndex(COLUMN_ANSWER_SORTNUMBER)));
        tmp_answer.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_ANSWER_DESCRIPTION)));
        tmp_answer.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_ANSWER_TYPE)));
        tmp_answer.setMandatory(cursor.getInt(cursor.getColumnIndex(COLUMN_ANSWER_MANDATORY)));
        // min and max are stored as text and read with getInt, so SQLite's text-to-integer
        // conversion decides the value; for example, "12" reads as 12.
        tmp_answer.setMin(cursor.getInt(cursor.getColumnIndex(COLUMN_ANSWER_MIN)));
        tmp_answer.setMax(cursor.getInt(cursor.getColumnIndex(COLUMN_ANSWER_MAX)));
        tmp_answer.setValue(cursor.getString(cursor.getColumnIndex(COLUMN_ANSWER_VALUE)));

        // Choices are queried only for answers of type 5. For any other type setChoices is not
        // called, even if choice rows were stored for that answer.
        if (tmp_answer.getType() == 5) {
            tmp_answer.setChoices(getAllChoices(db, checkListId, checkListItemId, tmp_answer.getId()));
        }

        return tmp_answer;
    }

    /**
     * Copies only the choice's own fields; the three parent ids stay in the table.
     */
    public Choice cursorToChoice(Cursor cursor) {
        Choice tmp_choice = new Choice();

        tmp_choice.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_CHOICE_ID)));
        tmp_choice.setSortNumber(cursor.getInt(cursor.getColumnIndex(COLUMN_CHOICE_SORTNUMBER)));
        tmp_choice.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_CHOICE_DESCRIPTION)));

        return tmp_choice;
    }
}
