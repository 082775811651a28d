/*
 * Defines the schema of the local lock database and moves it forward one version at a time. A
 * fresh database gets the first-version tables in onCreate and is then run through onUpgrade from
 * version 1. This way new and upgraded installs end up with the same columns. addColumn offers a
 * table rebuild that adds columns while keeping existing rows.
 */
package cn.edu.galtanex.peric_lock.sqllite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import cn.edu.galtanex.peric_lock.util.LogUtil;

public class MySqliteHelper extends SQLiteOpenHelper {
    private static final String TAG = "MySqliteHelper";

    /**
     * FileManager also uses this name to find the database file, so the backup code follows
     * whatever name is set here.
     */
    public static String DBNAME = "locks.db";

    // 数据库版本号,updata数据库时必须提高版本
    private static final int DATABASE_VERSION = 2;

    /**
     * The name argument is ignored and DBNAME is always used. The version is passed through, so
     * the caller decides which version triggers onUpgrade.
     */
    public MySqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, DBNAME, factory, version);

    }

    public MySqliteHelper(Context context) {
        super(context, DBNAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table locks (mac varchar(12) primary key, k1 blob, k2 blob)");
        db.execSQL("create table identity(id8A blob)");
        LogUtil.logDebug(TAG, "onCreate:   执行了建表操作，并且建表成功");

        // Reuses the upgrade steps instead of a second create script. With DATABASE_VERSION 2 the
        // loop runs once: version 1 calls upgradeToVersion2, becomes 2 and stops.
        onUpgrade(db, 1, DATABASE_VERSION);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.logDebug(TAG, "onUpgrade:   更新数据库");
        LogUtil.logDebug(TAG, "onUpgrade:   上一代数据库是：  " + oldVersion);
        LogUtil.logDebug(TAG, "onUpgrade:   要更新到的数据库是：  " + newVersion);

        // Each pass applies the step for the current version and then increments it. For example,
        // going from 1 to 3 runs upgradeToVersion2 and then upgradeToVersion3; versions with no
        // case only advance.
        while (oldVersion < newVersion) {
            switch (oldVersion) {
                case 1:
                    upgradeToVersion2(db);
                    break;
                case 2:
                    upgradeToVersion3(db);
                default:

            }
            //逐级升级，每次版本号+1
            oldVersion  ++;
        }
    }

    /**
     * Existing rows get NULL in the five new columns. Running this a second time fails, because
     * the columns already exist.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE locks ADD COLUMN serial blob");
        db.execSQL("ALTER TABLE locks ADD COLUMN number blob");
        db.execSQL("ALTER TABLE locks ADD COLUMN lock_name text");
        db.execSQL("ALTER TABLE locks ADD COLUMN type blob");
        db.execSQL("ALTER TABLE locks ADD COLUMN lock_version blob");

        LogUtil.logDebug(TAG, "upgradeToVersion2:  二代数据库更新");
    }

    private void upgradeToVersion3(SQLiteDatabase db) {

        //维修记录表
        db.execSQL("create table repairedlocks (serial blob primary key,id text,progress integer,worker text,workerPhone text,repairTime text)");
    }
    private void upgradeToVersion2Used(SQLiteDatabase db) {
        LogUtil.logDebug(TAG, "二代数据库更新");
        String[] newcolumn = {
                "number blob",
                "serial blob",
                "lock_name text",
                "type blob",
                "lock_version blob",

        };
        addColumn(db, newcolumn, "locks");
    }


    /**
     * 为表中增添字段,并将原有的数据保存
     *
     * @param db 数据库对象
     * @param columns 表中新增的字段组
     * @param tablename 表名
     */
    private void addColumn(SQLiteDatabase db, String[] columns, String tablename) {
        // Does nothing for a null database, an empty column array or an empty table name.
        if (db == null || columns == null || columns.length < 1 || TextUtils.isEmpty(tablename)){
            return;
        }
        String sql = "select * from " + tablename;
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor == null){
            Log.i(TAG,"游标为空，即表中没有数据");
            db.execSQL("drop table if exests "+tablename);
        }else{
            String[] nameList = cursor.getColumnNames();
            Log.i(TAG, "addColumn: 表中的字段数量："+ nameList.length);
            for (String name:nameList) {
                Log.i(TAG, "各字段的名称：" +
                        "name   "+name);
            }
            // The old table is renamed rather than dropped, so its rows survive until the insert
            // below moves them into the rebuilt table under the original name.
            String temporarytable = "_temp_" + tablename;
            String rename = "alter table " + tablename + " rename to " + temporarytable;
           db.execSQL(rename);
           if (nameList.length >= 1){
               StringBuffer createbuffer = new StringBuffer();
              // The first old column becomes varchar(12) primary key and the rest are untyped,
              // followed by the new definitions. For example, locks(mac,k1,k2) with {"a blob","b
              // blob"} gives "create table if not exists locks(mac varchar(12) primary key,k1,k2,a
              // blob,b blob)".
              createbuffer.append("create table if not exists " + tablename + "(");
               for (int x = 0;x<nameList.length;x++){
                   if(x ==0){
                       createbuffer.append(nameList[x]+" varchar(12) primary key,");
                   }else{
                       createbuffer.append(nameList[x]+",");
                   }

               }
               for (int x = 0; x < columns.length;x++){
                   if(x == columns.length-1){
                       createbuffer.append(columns[x]+")");
                   }else{
                       createbuffer.append(columns[x]+",");
                   }
               }
               db.execSQL(createbuffer.toString());
               StringBuffer inserbuffer = new StringBuffer();
               // select * yields the old columns in the order the create statement lists them, and
               // one '' is appended per new column. In the example this gives "insert into locks
               // select *,'','' from _temp_locks", so every copied row holds an empty string in
               // each new column.
               inserbuffer.append("insert into " + tablename + " select *,");
               for (int y = 0; y < columns.length;y++){
                   if (y == columns.length - 1){
                       inserbuffer.append("\'\'"+" from " + temporarytable);
                   }else {
                       inserbuffer.append("\'\'"+",");
                   }
               }
               db.execSQL(inserbuffer.toString());
               db.execSQL("drop table "+ temporarytable);
               cursor.close();
               Log.i("addColumn","表中添加了字段");
           }

        }
    }


}
