/*
 * Keeps parcel tracking history in one SQLite table, one row per lookup with its carrier id,
 * status, item details, active flag and signature. A fresh install gets the full table at once,
 * and an upgrade adds only the columns each later schema version brought. Writes go through
 * updateOrAddTrackingNumberHistory, which replaces any row for the same tracking number and trims
 * the oldest entry once the history passes a limit. Reads map rows back into TrackingNumberHistory
 * objects, newest query first, and each public method closes the database before returning.
 */
package com.jalrivia.android.parceltracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class TrackingNumberHistoryDBHelper extends SQLiteOpenHelper {

  public static final String ID = "_id";
  public static final String QUERY_DATE = "query_date";
  public static final String SHIPPING_COMPANY_ID = "shipping_company_id";
  public static final String TRACKING_NUMBER = "tracking_number";
  private static final String STATUS = "status";
  private static final String ITEM_NAME = "item_name";
  private static final String POST_CODE = "post_code";
  private static final String DESTINATION_COUNTRY = "destination_country";
  private static final String SHIPMENT_DATE = "shipment_date";
  public static final String TRACKING_NUMBER_HISTORY_TABLE_NAME = "TrackingNumber";

  private static final String ACTIVE = "active";
  private static final String SIGNATURE = "signature";

  /**
   * Holds every column of schema version 5, so a new install never goes through onUpgrade. Only
   * _id has a key constraint; tracking_number is not unique.
   */
  private static final String CREATE_TRACKING_NUMBER_HISTORY_TABLE_SQL =
      "CREATE TABLE "
          + TRACKING_NUMBER_HISTORY_TABLE_NAME
          + "("
          + ID
          + " INTEGER PRIMARY KEY AUTOINCREMENT,"
          + TRACKING_NUMBER
          + " TEXT, "
          + STATUS
          + " TEXT, "
          + QUERY_DATE
          + " NUMBER, "
          + SHIPPING_COMPANY_ID
          + " NUMBER, "
          + ITEM_NAME
          + " TEXT, "
          + POST_CODE
          + " TEXT, "
          + DESTINATION_COUNTRY
          + " TEXT, "
          + SHIPMENT_DATE
          + " NUMBER, "
          + ACTIVE
          + " INTEGER,"
          + SIGNATURE
          + " TEXT)";

  public static final String DATABASE_NAME = "KargoTakibi";
  /**
   * Each schema change needs a matching branch in onUpgrade that adds its columns to older
   * databases.
   */
  public static final int DATABASE_VERSION = 5;

  /**
   * Compared with the row count read before an insert. The oldest entry is dropped only when that
   * count is above 250, so the table tops out at 251 rows.
   */
  public static final int MAX_HISTORY_ITEMS = 250;

  @Inject
  public TrackingNumberHistoryDBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    Log.d("deniz.kargotakibi", "TrackingNumberHistoryDBHelper() called with context = [" + context + "]");
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(CREATE_TRACKING_NUMBER_HISTORY_TABLE_SQL);
  }

  @Override
  public synchronized void onUpgrade(
          SQLiteDatabase db, int oldVersion, int newVersion) {
    // Versions 1 and 2 both lack item_name, so they run every step. A database already at version
    // 5 passes through unchanged.
    if (oldVersion < DATABASE_VERSION) {
      if (oldVersion == 1 || oldVersion == 2) {
        // The steps share one try, so an SQLException from any ALTER, such as one for a column
        // that already exists, skips the ALTERs after it in that branch.
        try {
          addDBVersion3Columns(db);
          addDBVersion4Columns(db);
          addDBVersion5Columns(db);
        } catch (SQLException e) {
          // Columns already exist.
        }
      } else if (oldVersion == 3) {
        try {
          addDBVersion4Columns(db);
          addDBVersion5Columns(db);
        } catch (SQLException e) {
          // Columns already exist.
        }
      } else if(oldVersion == 4) {
        try {
          addDBVersion5Columns(db);
        } catch (SQLException e) {
          // Columns already exist.
        }
      }
    }
  }

  /**
   * ALTER TABLE ADD COLUMN leaves existing rows with NULL in the new column.
   */
  private void addDBVersion3Columns(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TRACKING_NUMBER_HISTORY_TABLE_NAME + " ADD COLUMN " + ITEM_NAME + " TEXT");
  }

  private void addDBVersion4Columns(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TRACKING_NUMBER_HISTORY_TABLE_NAME + " ADD COLUMN " + POST_CODE + " TEXT");
    db.execSQL("ALTER TABLE " + TRACKING_NUMBER_HISTORY_TABLE_NAME + " ADD COLUMN " + DESTINATION_COUNTRY + " TEXT");
    db.execSQL("ALTER TABLE " + TRACKING_NUMBER_HISTORY_TABLE_NAME + " ADD COLUMN " + SHIPMENT_DATE + " NUMBER");
  }

  private void addDBVersion5Columns(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TRACKING_NUMBER_HISTORY_TABLE_NAME + " ADD COLUMN " + ACTIVE + " INTEGER");
    db.execSQL("ALTER TABLE " + TRACKING_NUMBER_HISTORY_TABLE_NAME + " ADD COLUMN " + SIGNATURE + " TEXT");
  }

  public void updateOrAddTrackingNumberHistory(
          TrackingNumberHistory trackingNumberHistory) {
    // The read must come first. executeSQL closes the helper's database, and SQLiteOpenHelper
    // hands out one shared database object, so reading after getWritableDatabase would close the
    // handle used below.
    List<TrackingNumberHistory> allTrackingNumbers = getAllTrackingNumbers();
    SQLiteDatabase database = getWritableDatabase();
    try {
      // Removing every row with this tracking number makes the insert below act as an update,
      // keeping one entry per number.
      database.delete(
              TRACKING_NUMBER_HISTORY_TABLE_NAME,
              TRACKING_NUMBER + " = ?",
              new String[] {trackingNumberHistory.trackingNumber});
      // Uses the size read before the delete above. The list is sorted newest first, so its last
      // element is the oldest query. Example: with 251 rows and a new number, the oldest number's
      // rows go and the insert brings the count back to 251.
      if (allTrackingNumbers.size() > MAX_HISTORY_ITEMS) {
        TrackingNumberHistory last = allTrackingNumbers.get(allTrackingNumbers.size() - 1);
        database.delete(
                TRACKING_NUMBER_HISTORY_TABLE_NAME,
                TRACKING_NUMBER + " = ?",
                new String[] {last.trackingNumber});
      }
      ContentValues values = new ContentValues();
      values.put(TRACKING_NUMBER, trackingNumberHistory.trackingNumber);
      values.put(STATUS, trackingNumberHistory.status);
      values.put(SHIPPING_COMPANY_ID, trackingNumberHistory.shippingCompany);
      values.put(QUERY_DATE, trackingNumberHistory.queryDateTime);
      values.put(ITEM_NAME, trackingNumberHistory.getItemName());
      values.put(POST_CODE, trackingNumberHistory.getPostCode());
      values.put(DESTINATION_COUNTRY, trackingNumberHistory.getDestinationCountry());
      values.put(SHIPMENT_DATE, trackingNumberHistory.getShipmentDate());
      values.put(ACTIVE, trackingNumberHistory.isActiveAsInt());
      values.put(SIGNATURE, trackingNumberHistory.getSignature());
      // No _id is supplied, so no key can clash. A negative id means the insert failed, and the
      // deletes above stay in effect when the exception is thrown.
      long insertedRowId =
              database.insertWithOnConflict(
                      TRACKING_NUMBER_HISTORY_TABLE_NAME,
                      null,
                      values,
                      SQLiteDatabase.CONFLICT_REPLACE);
      if (insertedRowId < 0) {
        throw new RuntimeException("Can not insert row:" + insertedRowId);
      }
    } finally {
      database.close();
    }
  }

  public int getSavedTrackingNumberCount() {
    SQLiteDatabase db = getReadableDatabase();
    String sql = "SELECT COUNT(*) FROM " + TRACKING_NUMBER_HISTORY_TABLE_NAME;
    // COUNT(*) yields a single row. Any exception while reading leaves count at 0.
    Cursor cursor = db.rawQuery(sql, null);
    int count = 0;
    try {
      while (cursor.moveToNext()) {
        count = cursor.getInt(0);
      }
    } catch (Exception e) {
      // return the count read so far
    } finally {
      cursor.close();
      db.close();
    }
    return count;
  }

  public List<TrackingNumberHistory> getAllTrackingNumbers() {
    // updateOrAddTrackingNumberHistory relies on this newest-first order to find the oldest entry
    // at the end of the list.
    String sql = "SELECT * FROM " + TRACKING_NUMBER_HISTORY_TABLE_NAME + " ORDER BY query_date DESC";
    return executeSQL(sql);
  }

  /**
   * Takes complete SQL with no bind arguments. The cursor and database are closed even if mapping
   * a row throws.
   */
  private List<TrackingNumberHistory> executeSQL(String sql) {
    List<TrackingNumberHistory> trackingNumberHistoryList = new ArrayList<>();
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.rawQuery(sql, null);
    try {
      while (cursor.moveToNext()) {
        TrackingNumberHistory trackingNumberHistory = getTrackingNumberHistoryFromCursor(cursor);
        trackingNumberHistoryList.add(trackingNumberHistory);
      }
    } finally {
      cursor.close();
      db.close();
    }
    return trackingNumberHistoryList;
  }

  public List<TrackingNumberHistory> getActiveTrackingNumbers() {
    // Rows whose active column is NULL, such as rows from before version 5 that have not been
    // rewritten, do not match active = 1.
    String sql = "SELECT * FROM " + TRACKING_NUMBER_HISTORY_TABLE_NAME + " WHERE active = 1  ORDER BY query_date DESC";
    return executeSQL(sql);
  }

  /**
   * Columns are found by name, so the column order of SELECT * does not matter. active becomes
   * true only for the value 1.
   */
  private TrackingNumberHistory getTrackingNumberHistoryFromCursor(Cursor cursor) {
    String trackingNumber = cursor.getString(cursor.getColumnIndex(TRACKING_NUMBER));
    long queryDateInMilis = cursor.getLong(cursor.getColumnIndex(QUERY_DATE));
    String status = cursor.getString(cursor.getColumnIndex(STATUS));
    int shipping_company_id = cursor.getInt(cursor.getColumnIndex(SHIPPING_COMPANY_ID));
    String item_name = cursor.getString(cursor.getColumnIndex(ITEM_NAME));
    String postCode = cursor.getString(cursor.getColumnIndex(POST_CODE));
    String destinationCountry = cursor.getString(cursor.getColumnIndex(DESTINATION_COUNTRY));
    long shipmentDate = cursor.getLong(cursor.getColumnIndex(SHIPMENT_DATE));
    int aktif = cursor.getInt(cursor.getColumnIndex(ACTIVE));
    String signature = cursor.getString(cursor.getColumnIndex(SIGNATURE));
    return new TrackingNumberHistory(shipping_company_id, trackingNumber, status, queryDateInMilis, item_name, postCode, destinationCountry, shipmentDate, aktif == 1, signature);
  }

  public TrackingNumberHistory getTrackingNumberHistory(String trackingNumber) {
    SQLiteDatabase db = getReadableDatabase();
    String sql =
            "SELECT * FROM "
                    + TRACKING_NUMBER_HISTORY_TABLE_NAME
                    + " WHERE "
                    + TRACKING_NUMBER
                    + " = ?";
    // String.valueOf turns a null argument into the text "null", which is then matched literally.
    // Only the first matching row is returned, or null when none match.
    Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(trackingNumber)});
    try {
      while (cursor.moveToNext()) {
        return getTrackingNumberHistoryFromCursor(cursor);
      }
    } finally {
      cursor.close();
      db.close();
    }
    return null;
  }

  /**
   * Removes every row for that tracking number. A failure is logged, not thrown, so callers cannot
   * tell whether anything was deleted.
   */
  public void delete(TrackingNumberHistory trackingNumberHistory) {
    SQLiteDatabase database = getWritableDatabase();
    try {
      database.delete(
              TRACKING_NUMBER_HISTORY_TABLE_NAME,
              TRACKING_NUMBER + " = ?",
              new String[] {trackingNumberHistory.trackingNumber});
    } catch (Exception e) {
      Log.e("deniz.kargotakibi", e.getMessage(), e);
    } finally {
      database.close();
    }
  }
}
