/*
 * Exercises the content provider only through the ContentResolver, over seven tables described by
 * parallel arrays indexed by table number. One test round-trips a row per table through list and
 * item URIs. Others check that item URIs add their key to the caller's selection, and that URIs
 * matching no pattern raise UnsupportedOperationException. The rest check that bulkInsert counts
 * its rows and notifies observers, and that one bad row undoes its batch. row and cv build the
 * input, and column reads one column back in _id order.
 */
package com.raltefen.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.raltefen.provider.QualityValveContract.Company;
import com.raltefen.provider.QualityValveContract.Request;
import com.raltefen.provider.QualityValveContract.User;
import com.raltefen.provider.QualityValveContract.UserType;
import com.raltefen.provider.QualityValveContract.Valve;
import com.raltefen.provider.QualityValveContract.ValveImage;
import com.raltefen.provider.QualityValveContract.ValveManufacture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The provider as a caller reaches it: through the app's ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class QualityValveProviderTest {
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  /**
   * LISTS, DIR_TYPES, ITEM_TYPES, KEYS, COLS and row all share one index, so position t is the
   * same table in each; a table added to one array must sit at the same position in all of them.
   */
  private static final Uri[] LISTS = {User.CONTENT_URI, Company.CONTENT_URI, UserType.CONTENT_URI,
      Request.CONTENT_URI, Valve.CONTENT_URI, ValveManufacture.CONTENT_URI, ValveImage.CONTENT_URI};
  private static final String[] DIR_TYPES = {User.CONTENT_TYPE, Company.CONTENT_TYPE,
      UserType.CONTENT_TYPE, Request.CONTENT_TYPE, Valve.CONTENT_TYPE, ValveManufacture.CONTENT_TYPE,
      ValveImage.CONTENT_TYPE};
  private static final String[] ITEM_TYPES = {User.CONTENT_ITEM_TYPE, Company.CONTENT_ITEM_TYPE,
      UserType.CONTENT_ITEM_TYPE, Request.CONTENT_ITEM_TYPE, Valve.CONTENT_ITEM_TYPE,
      ValveManufacture.CONTENT_ITEM_TYPE, ValveImage.CONTENT_ITEM_TYPE};

  /** Per table: the column its item URIs are keyed by, and a column the tests change. */
  private static final String[] KEYS = {"_id", "_id", "_id", "requestId", "_id", "_id", "_id"};
  /**
   * The changed column also serves as the value read back after an insert, so it must be one that
   * row sets.
   */
  private static final String[] COLS = {"name", "company_name", "type", "requestNumber", "size",
      "manufacture", "image"};

  /** Row n of a table, with the NOT NULL columns the schema asks for. */
  private static ContentValues row(int table, int n) {
    // Cases 2 and 5 start their ids at 10 + n; the first test shows those two tables already hold
    // rows before anything is inserted.
    switch (table) {
      case 0: return cv("_id", n, "name", "Ann" + n, "type", "agent");
      case 1: return cv("_id", n, "company_name", "Acme" + n, "destination", "Tulsa");
      case 2: return cv("_id", 10 + n, "type", "inspector" + n);
      // The key is 40 + n, so row(3, 1) is reached at the item URI ending in 41.
      case 3: return cv("requestId", 40 + n, "requestNumber", "R-" + n);
      // Every valve row points at requestId 41, the key that row(3, 1) gives its request.
      case 4: return cv("_id", n, "size", "2in" + n, "manufacture", "Crosby", "requestId", 41);
      case 5: return cv("_id", 10 + n, "manufacture", "Anderson" + n);
      // Any index past 5 lands here; position equals n, which is why the bulk test reads back
      // positions 3 and 4.
      default: return cv("_id", n, "image", "v" + n + ".jpg", "position", n, "thumbnail", "t.jpg",
          "valveId", 1);
    }
  }

  /**
   * Arguments alternate column name and value, and each value is stored as text through
   * String.valueOf, so ints go in as strings. An odd count makes the last name read past the array
   * and throw ArrayIndexOutOfBoundsException.
   */
  private static ContentValues cv(Object... pairs) {
    ContentValues values = new ContentValues();
    for (int i = 0; i < pairs.length; i += 2) {
      values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
    }
    return values;
  }

  /**
   * Projects the single column and sorts by _id, so the list follows insertion order; an item URI
   * with no matching row gives an empty list.
   */
  private List<String> column(Uri uri, String column, String selection, String... args) {
    List<String> out = new ArrayList<>();
    try (Cursor c = resolver.query(uri, new String[] {column}, selection, args, "_id")) {
      while (c.moveToNext()) {
        out.add(c.getString(0));
      }
    }
    return out;
  }

  @Test
  public void callerKeepsRowsOfEveryTableThroughListAndItemUris() {
    // These rows are in the database before the test writes anything, listed in _id order.
    assertEquals(List.of("technician", "agent"), column(UserType.CONTENT_URI, "type", null));
    assertEquals(List.of("AGCO", "Crosby", "Farris", "Dresser Consolidated"),
        column(ValveManufacture.CONTENT_URI, "manufacture", null));

    for (int t = 0; t < LISTS.length; t++) {
      ContentValues values = row(t, 1);
      String col = COLS[t];
      // The item URI is the list URI plus the row's key value; for table 3, row(3, 1) has
      // requestId 41, so the path ends in 41 rather than an _id.
      Uri item = LISTS[t].buildUpon().appendPath(values.getAsString(KEYS[t])).build();
      assertEquals(DIR_TYPES[t], resolver.getType(LISTS[t]));
      assertEquals(ITEM_TYPES[t], resolver.getType(item));

      // insert must answer with exactly that item URI, so the provider builds it from the table's
      // key column.
      assertEquals(item, resolver.insert(LISTS[t], values));
      assertEquals(List.of(values.getAsString(col)), column(item, col, null));
      assertEquals(1, resolver.update(item, cv(col, "changed"), null, null));
      // The list query with a value selection confirms that the single changed row really holds
      // the new text.
      assertEquals(List.of("changed"), column(LISTS[t], col, col + "=?", "changed"));
      assertEquals(1, resolver.delete(item, null, null));
      assertEquals(List.of(), column(item, col, null));
    }
  }

  @Test
  public void itemUrisAddTheirKeyToTheCallersSelection() {
    // This creates users with _id 1 and 2 (Ann1, Ann2, both agents) and requests with _id 1 and 2
    // but requestId 41 and 42.
    for (int n = 1; n <= 2; n++) {
      resolver.insert(User.CONTENT_URI, row(0, n));
      resolver.insert(Request.CONTENT_URI, cv("_id", n, "requestId", 40 + n, "requestNumber", "R"));
    }
    Uri first = User.buildUserUri("1");
    assertEquals(List.of("Ann1"), column(first, "name", "type=?", "agent"));
    // Ann2 exists, but the URI's key limits the query to _id 1, so the key is added to the
    // caller's selection rather than replacing it.
    assertEquals(List.of(), column(first, "name", "name=?", "Ann2"));
    assertEquals(0, resolver.update(first, cv("name", "x"), "type=?", new String[] {"technician"}));
    assertEquals(1, resolver.update(first, cv("name", "Bo"), "type=?", new String[] {"agent"}));
    assertEquals(List.of("Bo", "Ann2"), column(User.CONTENT_URI, "name", null));
    assertEquals(0, resolver.delete(first, "name=?", new String[] {"Ann2"}));
    assertEquals(1, resolver.delete(first, "name=?", new String[] {"Bo"}));
    assertEquals(List.of("Ann2"), column(User.CONTENT_URI, "name", null));

    // request items are keyed by requestId, never by _id
    assertEquals(List.of("41"), column(Request.buildRequestUri("41"), "requestId", null));
    // A request row with _id 1 exists, yet nothing comes back, because request items match on
    // requestId.
    assertEquals(List.of(), column(Request.buildRequestUri("1"), "requestId", null));
    assertEquals(1,
        resolver.update(Request.buildRequestUri("42"), cv("requestNumber", "R2"), null, null));
    assertEquals(List.of("R", "R2"), column(Request.CONTENT_URI, "requestNumber", null));
    assertEquals(0, resolver.delete(Request.buildRequestUri("2"), null, null));
    assertEquals(1,
        resolver.delete(Request.buildRequestUri("42"), "requestNumber=?", new String[] {"R2"}));
    assertEquals(List.of("41"), column(Request.CONTENT_URI, "requestId", null));
  }

  @Test
  public void unknownUrisAreRefusedByEveryCall() {
    // A valve item URI with an extra image segment matches no pattern the provider knows.
    Uri uri = Valve.buildValveUri("1").buildUpon().appendPath("image").build();
    List<Runnable> calls = List.of(() -> resolver.getType(uri),
        () -> resolver.query(uri, null, null, null, null),
        () -> resolver.insert(uri, row(0, 1)),
        () -> resolver.update(uri, cv("name", "x"), null, null),
        () -> resolver.delete(uri, null, null));
    for (Runnable call : calls) {
      // fail throws AssertionError, which this catch does not take, so a call that returns
      // normally still fails the test.
      try {
        call.run();
        fail("accepted " + uri);
      } catch (UnsupportedOperationException expected) {
        // refused before the database is touched
      }
    }
    // bulkInsert on the unmatched URI returns 0 instead of throwing.
    assertEquals(0, resolver.bulkInsert(uri, new ContentValues[] {row(0, 1)}));
    try {
      resolver.insert(User.buildUserUri("1"), row(0, 1));
      fail("insert took an item URI");
    } catch (UnsupportedOperationException expected) {
      // inserts go to list URIs only
    }
    // The user table stays empty, so neither refused insert wrote a row.
    assertEquals(List.of(), column(User.CONTENT_URI, "name", null));
  }

  @Test
  public void bulkInsertStoresEveryRowOfEachTableCountsThemAndTellsObservers() {
    List<Uri> changed = new ArrayList<>();
    // Listening at the authority root with descendants included lets one observer hear every
    // table's URI.
    resolver.registerContentObserver(Uri.parse("content://" + QualityValveContract.AUTHORITY), true, new ContentObserver(null) {
      @Override
      public void onChange(boolean selfChange, Uri uri) {
        changed.add(uri);
      }
    });
    for (int t = 0; t < LISTS.length; t++) {
      // Counting first makes the check independent of rows already seeded in that table.
      int before = column(LISTS[t], COLS[t], null).size();
      ContentValues[] rows = {row(t, 3), row(t, 4)};
      assertEquals(LISTS[t].toString(), 2, resolver.bulkInsert(LISTS[t], rows));
      assertEquals(LISTS[t], changed.get(changed.size() - 1));
      List<String> stored = column(LISTS[t], COLS[t], null);
      assertEquals(before + 2, stored.size());
      // The two new rows must come last in _id order, in the order they were given.
      assertEquals(List.of(rows[0].getAsString(COLS[t]), rows[1].getAsString(COLS[t])),
          stored.subList(before, before + 2));
    }
    assertEquals(List.of("3", "4"), column(ValveImage.CONTENT_URI, "position", null));
  }

  @Test
  public void aFailingBulkRowRollsBackTheWholeBatch() {
    // The middle row lacks a column the schema requires; the result is 0 rows and an empty table,
    // so even row(4, 1), sent before it, is undone.
    ContentValues noManufacture = row(4, 2);
    noManufacture.remove("manufacture");
    assertEquals(0, resolver.bulkInsert(Valve.CONTENT_URI,
        new ContentValues[] {row(4, 1), noManufacture, row(4, 3)}));
    assertEquals(List.of(), column(Valve.CONTENT_URI, "size", null));
  }
}
