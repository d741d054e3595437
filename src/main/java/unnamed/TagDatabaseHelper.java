/*
 * Opens the local tag database, creating a tags table of tag text and product id with an index on
 * tag.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The local tag database: search tags of the products. Opening it creates the schema.
public class TagDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "tags.db";
	private static final int DATABASE_VERSION = 1;

	public TagDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps row ids from being reused.
		db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT NOT NULL, product_id INTEGER NOT NULL)");
		db.execSQL("CREATE INDEX tags_tag ON tags (tag)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and all its rows before creating it again.
		db.execSQL("DROP TABLE IF EXISTS tags");
		onCreate(db);
	}
}
