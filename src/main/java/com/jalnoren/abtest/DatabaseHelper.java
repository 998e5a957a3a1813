package com.jalnoren.abtest;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Defines the SQLite schema. tb_targetcnt holds one mark counter per (key, value, target), and
 * tb_posttime holds one row per successful report, stamped with local time. ABTestCore calls
 * onCreate directly after opening, so table creation is guarded by tableExists; an upgrade drops
 * both tables and recreates them.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    private static String DB_NAME = "ab.db";

    public DatabaseHelper(Context context) {
        // Schema version 2; raising it runs onUpgrade, which discards all counters and post times.
        super(context, DB_NAME, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建tb_targetcnt表
        if (!tableExists("tb_targetcnt", db)) {
            // UNIQUE(key, value, target) keeps one counter row per triple, which markTarget relies
            // on when choosing between insert and increment.
            String sql = "CREATE TABLE tb_targetcnt(id INTEGER PRIMARY KEY AUTOINCREMENT,key VARCHAR(50) NOT NULL,value VARCHAR(50) NOT NULL,target VARCHAR(50) NOT NULL,cnt INTEGER DEFAULT 0,UNIQUE(key, value, target))";
            db.execSQL(sql);
        }

        // 创建tb_posttime表
        if (!tableExists("tb_posttime", db)) {
            // posttime defaults to local time as 'YYYY-MM-DD HH:MM:SS' text, the same form
            // TargetDao's DATETIME(..., 'localtime') bounds use, so string comparison orders them
            // by time.
            String sql = "CREATE TABLE tb_posttime(id INTEGER PRIMARY KEY AUTOINCREMENT,key VARCHAR(50) NOT NULL,value VARCHAR(50) NOT NULL,target VARCHAR(50) NOT NULL,posttime TIMESTAMP NOT NULL DEFAULT (datetime('now', 'localtime')))";
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            dropTable("tb_posttime", db);
            dropTable("tb_targetcnt", db);
            onCreate(db);
        }
    }

    /**
     * 判断表格是否存在
     *
     * @param tableName 表名
     * @param db        数据库
     * @return 存在返回true，否则返回false
     */
    private boolean tableExists(String tableName, SQLiteDatabase db) {
        boolean exist = false;
        if (db != null) {
            // Counts schema entries of type table with this name; only the fixed table names from
            // onCreate are passed in.
            String sql = "SELECT COUNT(*) FROM sqlite_master where type='table' and name='" + tableName + "'";
            try {
                try {
                    Cursor cursor = db.rawQuery(sql, null);
                    if (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        if (count > 0) {
                            exist = true;
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
            }
        }
        return exist;
    }

    /**
     * 删除表
     */
    public void dropTable(String tableName, SQLiteDatabase db) {
        String sql;
        if (db != null) {
            sql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sql);
        }
    }
}
