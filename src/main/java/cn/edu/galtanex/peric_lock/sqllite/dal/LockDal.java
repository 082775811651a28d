/*
 * Reads and writes the locks, identity and repairedlocks tables through MySqliteHelper. Most
 * methods fetch a database from the helper, run one statement and close it before returning. The
 * lock inserts first remove any row with the same mac, so they replace a stored lock instead of
 * failing on the primary key. They differ only in how many LockModel fields they write, and
 * columns they skip stay NULL. Write methods report failure as false or stay silent instead of
 * throwing.
 */
package cn.edu.galtanex.peric_lock.sqllite.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.sqllite.MySqliteHelper;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

import java.util.ArrayList;
import java.util.Arrays;

public class LockDal {


    /**
     * One helper per LockDal; its database name and version decide which columns the queries below
     * can find.
     */
    MySqliteHelper helper;

    public LockDal(Context context) {
        helper = new MySqliteHelper(context);
    }



    /**
     * mac is passed as a bound argument, so it is matched literally. The result is true when at
     * least one row has it.
     */
    public boolean exists(String mac) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "select mac from locks where mac = ?;";
        Cursor rawQuery = db.rawQuery(sql, new String[] { mac });
        boolean result = rawQuery.getCount() > 0 ? true : false;
        rawQuery.close();
        db.close();
        return result;
    }

    public ArrayList<LockModel> findAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<LockModel> lockmodels = new ArrayList<LockModel>();
        // The column order here fixes the cursor indexes below. Columns an insert method did not
        // write come back as null.
        String sql = "select k1,k2,mac,number,serial,lock_name,type,lock_version from locks;";
        Cursor rawQuery = db.rawQuery(sql, null);
        while (rawQuery.moveToNext()) {
            byte[] k1 = rawQuery.getBlob(0);
            byte[] k2 = rawQuery.getBlob(1);
            String mac = rawQuery.getString(2);
            byte[] number = rawQuery.getBlob(3);
            byte[] serial = rawQuery.getBlob(4);
            String lockName = rawQuery.getString(5);
            byte[] type = rawQuery.getBlob(6);
            byte[] lock_version = rawQuery.getBlob(7);
            LockModel lockModel = new LockModel(mac, k1, k2, lockName,
                    number, serial, type, lock_version);
            LogUtil.logInfo("LockDal","number"+ Arrays.toString(number));
            lockmodels.add(lockModel);
        }
        rawQuery.close();
        db.close();
        return lockmodels;

    }

    public boolean insert(LockModel lockModel) {
        // exists and delete each open and close the database themselves before this method opens
        // it again. If the insert then fails, the old row is already gone and the result is false.
        if (exists(lockModel.getMac())) {
            delete(lockModel.getMac());
        }
        SQLiteDatabase db = null;
        boolean result;
        try {
            db = helper.getWritableDatabase();
            ContentValues  mvalues = new ContentValues();
            mvalues.put("k1", lockModel.getK1());
            mvalues.put("k2", lockModel.getK2());
            mvalues.put("mac", lockModel.getMac());
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so both that and
            // the catch give false.
            long insert = db.insert("locks", null, mvalues);
            result = insert ==  -1 ? false : true;
        } catch (Exception e) {
            result = false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /*
     *  将 k1 k2、mac、序列号、锁名、类型和版本插入数据表
     *
     * */

    public boolean insertForNewBLE(LockModel lockModel) {


        if (exists(lockModel.getMac())) {
            delete(lockModel.getMac());
        }

        SQLiteDatabase db = null;
        boolean result;
        try {
            db = helper.getWritableDatabase();

            // Writes every field findAll reads except number, which stays NULL.
            ContentValues mvalues = new ContentValues();
            mvalues.put("k1", lockModel.getK1());
            mvalues.put("k2", lockModel.getK2());
            mvalues.put("mac", lockModel.getMac());
            mvalues.put("serial", lockModel.getSerial());
            mvalues.put("lock_name", lockModel.getLockName());
            mvalues.put("type", lockModel.getType());
            mvalues.put("lock_version", lockModel.getLockVersion());


            long insert = db.insert("locks", null, mvalues);

            result = insert ==  -1 ? false : true;
        } catch (Exception e) {
            result = false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    public boolean insertForH300(LockModel lockModel) {

        if (exists(lockModel.getMac())) {
            delete(lockModel.getMac());
        }

        SQLiteDatabase db = null;
        boolean result;
        try {
            db = helper.getWritableDatabase();
            ContentValues mvalues = new ContentValues();
            mvalues.put("k1", lockModel.getK1());
            mvalues.put("k2", lockModel.getK2());
            mvalues.put("mac", lockModel.getMac());
            // This is the only insert that also writes number, so it fills all eight columns
            // findAll reads.
            mvalues.put("number", lockModel.getNumber());
            mvalues.put("serial", lockModel.getSerial());
            mvalues.put("lock_name", lockModel.getLockName());
            mvalues.put("type", lockModel.getType());
            mvalues.put("lock_version", lockModel.getLockVersion());

            long insert = db.insert("locks", null, mvalues);
            result = insert ==  -1 ? false : true;
        } catch (Exception e) {
            result = false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }


    public boolean delete(String mac) {
        SQLiteDatabase db = null;
        boolean result;
        try {
            db = helper.getWritableDatabase();
            // True only when a row was removed. Both an unknown mac and an exception give false.
            int delete = db.delete("locks", "mac=?", new String[] { mac });
            result = delete>0?true:false;
        } catch (Exception e) {
            result = false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }
    public void deleteAll() {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // A null where clause removes every row of locks. Exceptions are swallowed, so the
            // caller gets no sign of failure.
            db.delete("locks", null,null);

        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    //updateLocksByMac修改的锁名，更新数据库

    public boolean updateLockNameByMac(String mac, String LockName) {

        SQLiteDatabase db = null;
        boolean result;
        try {
            Log.i("LockDal", "updateLocksByMac:  mac： " +mac);
            Log.i("LockDal", "updateLocksByMac:  lockName： " +LockName);
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("lock_name", LockName);
            // The update also runs inside this log message. The result is taken from the second
            // update, which still counts an existing mac's row because SQLite counts rows matched
            // by the where clause, not rows whose value changed.
            Log.i("LockDal", "insertForGaiJin:  升级操作返回的结果："
                    + db.update("locks", values, "mac = ?", new String[]{mac}));
            int update = db.update("locks", values, "mac = ?", new String[]{mac});

            result = update>0?true:false;
        } catch (Exception e) {

            result = false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    //查询数据库的所有字段并返回结果
    public ArrayList<String> queryAllField(){
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<String> filiedlist = new ArrayList<>();
        // With every other argument null this is select * from locks.
        Cursor rawQurey = db.query("locks",null,null,null,null,null,null);
        // Column names come with the cursor, rows or not.
        String[] name = rawQurey.getColumnNames();
        for (String strname:name ) {
            filiedlist.add(strname);
        }
        rawQurey.close();
        return filiedlist;
    }

    public byte[] find8A() {
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "select id8A from identity";
        Cursor rawQuery = db.rawQuery(sql, null);
        byte[] id8A = null;
        // Only the first row is read, and the result is null when identity is empty. insert8A adds
        // rows without clearing earlier ones, so delete8A before insert8A keeps a single value for
        // this to return.
        if (rawQuery.moveToNext()) {
            id8A = rawQuery.getBlob(0);
        }
        rawQuery.close();
        db.close();
        return id8A;

    }

    public boolean insert8A(byte[] the8AByte) {
        SQLiteDatabase db = null;
        boolean result;
        try {
            db = helper.getWritableDatabase();
            ContentValues  mvalues = new ContentValues();
            mvalues.put("id8A", the8AByte);
            long insert = db.insert("identity", null, mvalues);
            result = insert == -1? false:true;
        } catch (Exception e) {
            result = false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    public void delete8A() {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.delete("identity", null,null);
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    public boolean insertRepairedLocks(byte[] serial){
        SQLiteDatabase db = null;
        boolean result;
        try {
            db = helper.getWritableDatabase();
            ContentValues  mvalues = new ContentValues();
            // Only serial is written, and the other repairedlocks columns stay NULL. Because
            // serial is the primary key, inserting the same serial twice fails and returns false.
            mvalues.put("serial", serial);
            long insert = db.insert("repairedlocks", null, mvalues);
            result = insert == -1? false:true;
        } catch (Exception e) {
            result = false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }


}
