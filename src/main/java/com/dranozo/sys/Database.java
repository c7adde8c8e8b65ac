package com.dranozo.sys;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranozo.utils.DateTime;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The SQLite database of one account: the file "data path + account + .db". open() is called when
 * the app starts and again on every account switch; the Sys classes then read and write the open
 * database through get(). A new file gets the tables and the baseline rows that the first-run SQL
 * of InitSetActivity links to (time tags, the myToday group, the four seeded things, the two
 * client config keys).
 */
public class Database extends SQLiteOpenHelper {

    private static Database current;
    private static String currentPath;

    private Database(Context context, String path) {
        super(context, path, null, 1);
    }

    /**
     * Opens (creating it when missing) the database at path and makes it the current one. The
     * database open before, if any, is closed.
     */
    public static synchronized void open(Context context, String path) {
        if (current != null) {
            current.close();
        }
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        current = new Database(context.getApplicationContext(), path);
        currentPath = path;
        current.getWritableDatabase();
    }

    public static synchronized SQLiteDatabase get() {
        return current.getWritableDatabase();
    }

    /**
     * The database file of another account: it sits beside the current one. Null when that
     * account has no file.
     */
    static File getAccountFile(String account) {
        File file = new File(new File(currentPath).getAbsoluteFile().getParentFile(), account + ".db");
        return file.exists() ? file : null;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A sort number that puts a row at index of the ordered sort numbers of the other rows.
     */
    static double sortNumberAt(List<Double> others, int index) {
        if (others.isEmpty()) {
            return 100;
        }
        if (index <= 0) {
            return others.get(0) - 1;
        }
        if (index >= others.size()) {
            return others.get(others.size() - 1) + 1;
        }
        return (others.get(index - 1) + others.get(index)) / 2;
    }

    static String now() {
        return DateTime.format(Calendar.getInstance());
    }

    static String toText(Calendar c) {
        return c == null ? "" : DateTime.format(c);
    }

    static Calendar toCalendar(String text) {
        return text == null || text.isEmpty() ? null : DateTime.parse(text);
    }

    static String getString(Cursor c, String column) {
        String s = c.getString(c.getColumnIndexOrThrow(column));
        return s == null ? "" : s;
    }

    static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    static double getDouble(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    static int count(String sql, String... args) {
        Cursor c = get().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE [tbThing] ([ThingId] TEXT NOT NULL, [RecurId] TEXT NOT NULL DEFAULT '',"
                + " [Title] TEXT, [Remark] TEXT, [Status] INTEGER DEFAULT 0, [Priority] INTEGER DEFAULT 1,"
                + " [DtStart] TEXT DEFAULT '', [DtEnd] TEXT DEFAULT '', [DtFinish] TEXT DEFAULT '',"
                + " [ParentId] TEXT DEFAULT '', [ParentRId] TEXT DEFAULT '', [ChildSortNumber] INTEGER DEFAULT 0,"
                + " [RecurRule] TEXT DEFAULT '', [Flag] INTEGER DEFAULT 0, [IsDel] INTEGER DEFAULT 0,"
                + " [IsCollect] INTEGER DEFAULT 0, [IsEncrypt] INTEGER DEFAULT 0,"
                + " [HasRemark] INTEGER DEFAULT 0, [LastModify] TEXT, [CreateTime] TEXT,"
                + " PRIMARY KEY ([ThingId], [RecurId]))");
        db.execSQL("CREATE TABLE [tbThingAlarm] ([ThingId] TEXT NOT NULL, [Action] INTEGER, [Trigger] TEXT,"
                + " [LastModify] TEXT, [CreateTime] TEXT)");
        db.execSQL("CREATE TABLE [tbTag] ([TagId] TEXT PRIMARY KEY, [ParentId] TEXT DEFAULT '0', [Name] TEXT,"
                + " [Expression] TEXT DEFAULT 'General=\"\"', [Status] INTEGER DEFAULT 0, [SortNumber] REAL DEFAULT 100,"
                + " [Remark] TEXT DEFAULT '', [ListStatus] INTEGER DEFAULT 0, [ListOrder] TEXT DEFAULT '',"
                + " [LastModify] TEXT, [CreateTime] TEXT)");
        db.execSQL("CREATE TABLE [tbTagThing] ([ThingId] TEXT NOT NULL, [TagId] TEXT NOT NULL,"
                + " [LastModify] TEXT, [CreateTime] TEXT, PRIMARY KEY ([ThingId], [TagId]))");
        db.execSQL("CREATE TABLE [tbTagGroup] ([GroupId] TEXT PRIMARY KEY, [Name] TEXT, [Remark] TEXT DEFAULT '',"
                + " [SortNumber] REAL DEFAULT 100, [LastModify] TEXT, [CreateTime] TEXT)");
        db.execSQL("CREATE TABLE [tbTagLinkTagGroup] ([GroupId] TEXT NOT NULL, [TagId] TEXT NOT NULL,"
                + " [SortNumber] REAL DEFAULT 100, [State] INTEGER DEFAULT 0, [LastModify] TEXT, [CreateTime] TEXT,"
                + " PRIMARY KEY ([GroupId], [TagId]))");
        db.execSQL("CREATE TABLE [tbOutline] ([ThingId] TEXT NOT NULL, [ThingRId] TEXT NOT NULL DEFAULT '',"
                + " [ListOrder] TEXT DEFAULT '', [ListStatus] INTEGER DEFAULT 2, [LastModify] TEXT, [CreateTime] TEXT,"
                + " PRIMARY KEY ([ThingId], [ThingRId]))");
        db.execSQL("CREATE TABLE [tbClientConfig] ([CKey] TEXT PRIMARY KEY, [CValue] TEXT)");
        insertBaseline(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void insertBaseline(SQLiteDatabase db) {
        // Seeded rows carry the date of the first-run SQL, so they count as made before any period.
        String now = "2016-01-01T00:00:00";
        // Time tags the seed SQL and the default list settings refer to.
        insertTag(db, "today", "Today", "InTime=\"0d~0d\"", 10, now);
        insertTag(db, "tomorrow", "Tomorrow", "InTime=\"1d~1d\"", 20, now);
        insertTag(db, "thisweek", "This week", "InTime=\"0tw~0tw\"", 30, now);

        ContentValues group = new ContentValues();
        group.put("GroupId", "myToday");
        group.put("Name", "My today");
        group.put("SortNumber", 100);
        group.put("LastModify", now);
        group.put("CreateTime", now);
        db.insert("tbTagGroup", null, group);

        insertThing(db, "myideal", "My ideal", now);
        insertThing(db, "mygoal", "My goals", now);
        insertThing(db, "mywent", "Places I want to go", now);
        insertThing(db, "myquest", "My questions", now);

        insertConfig(db, "DefaultThingsParam", "type=Tag;factor=today;");
        insertConfig(db, "ThingsShortMenu", "type=Tag;factor=today;&type=Tag;factor=tomorrow;&type=Tag;factor=thisweek;&type=TagGroup;factor=myToday;");
    }

    private void insertTag(SQLiteDatabase db, String id, String name, String expression, int sortNumber, String now) {
        ContentValues v = new ContentValues();
        v.put("TagId", id);
        v.put("ParentId", "0");
        v.put("Name", name);
        v.put("Expression", expression);
        v.put("SortNumber", sortNumber);
        v.put("LastModify", now);
        v.put("CreateTime", now);
        db.insert("tbTag", null, v);
    }

    private void insertThing(SQLiteDatabase db, String id, String title, String now) {
        ContentValues v = new ContentValues();
        v.put("ThingId", id);
        v.put("Title", title);
        v.put("Remark", "");
        v.put("LastModify", now);
        v.put("CreateTime", now);
        db.insert("tbThing", null, v);
    }

    private void insertConfig(SQLiteDatabase db, String key, String value) {
        ContentValues v = new ContentValues();
        v.put("CKey", key);
        v.put("CValue", value);
        db.insert("tbClientConfig", null, v);
    }
}
