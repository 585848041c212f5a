/*
 * Exercises the database bridge through one app start: inserts from JSON arrays, parameterised
 * selects that come back as JSON text, statement batches run as one transaction, and the stored
 * version number. Failures come back as strings that start with "el:" instead of exceptions, so
 * each error case is checked by that prefix.
 */
package com.rennelin.eminview.mobile.plt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennelin.eminview.mobile.AppTestBase;

import org.junit.Test;

public class EminDbHelperTest extends AppTestBase {

	@Test
	public void selectInsertExecuteAndVersion() {
		EminDbHelper db = bridge(start(), "emindb");
		// The null element between the two rows is skipped and does not fail the insert: the
		// insert answers success, and two rows are counted later.
		assertEquals("success", db.insertJsonArrayString("Person",
				"[{\"id\":1,\"name\":\"张三\",\"cellnumber\":\"13800000001\"},null,{\"id\":2,\"name\":\"李四\",\"cellnumber\":\"13800000002\"}]"));
		assertEquals("[{\"name\":\"李四\"}]", db.selectSql("SELECT name FROM Person WHERE id=?", new String[] { "2" }));
		assertTrue(db.insertJsonArrayString("Person", "not json").startsWith("el:"));
		assertTrue(db.insertJsonArrayString("NoSuchTable", "[{\"id\":1}]").startsWith("el:"));

		// one transaction: the second statement fails, so the first is undone
		String r = db.executeSqls(new String[] { "DELETE FROM Person", "INSERT INTO NoSuchTable VALUES (1)" });
		assertTrue(r, r.startsWith("el:"));
		// Rows are counted by splitting on the "},{" between objects, so two objects give two
		// pieces and prove the failed batch left both rows in place.
		assertEquals(2, db.selectSql("SELECT * FROM Person").split("\\},\\{").length);
		assertEquals("success", db.executeSqls(new String[] { "DELETE FROM Person WHERE id='1'" }));
		assertEquals("[{\"id\":\"2\"}]", db.selectSql("SELECT id FROM Person"));
		assertTrue(db.selectSql("SELECT * FROM NoSuchTable").startsWith("el:"));

		db.setDbVersion(3);
		assertEquals(3, db.getDbVersion());
		// the file goes at once: a new, empty database takes its place
		db.delDatabaseFile();
		assertEquals(0, db.getDbVersion());
		assertTrue(db.selectSql("SELECT id FROM Person").startsWith("el:no such table"));
	}
}
