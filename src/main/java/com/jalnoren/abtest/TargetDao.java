package com.jalnoren.abtest;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads and writes the mark counters in tb_targetcnt and the report timestamps in tb_posttime,
 * each row keyed by (key, value, target). ABTestCore counts marks with hasTarget, insertTarget and
 * updateCount. A report is gated by the two canPost checks and queryCount, then recorded with
 * updateCount and insertPostTime. Every method closes the database it is given, so each call needs
 * a freshly obtained one; errors are printed and swallowed.
 */
class TargetDao {
    private static TargetDao instance;

    private TargetDao() {
    }

    /**
     * Lazily creates the single instance; it holds no state.
     */
    public static TargetDao getInstance() {
        if (instance == null) {
            instance = new TargetDao();
        }
        return instance;
    }

    /**
     * 查询条件的绑定参数
     */
    private static String[] whereArgs(String key, String value, String target) {
        // String.valueOf turns a null argument into the text "null", so no bind argument is null.
        return new String[]{String.valueOf(key), String.valueOf(value), String.valueOf(target)};
    }

    /**
     * 插入一条目标记录
     *
     * @param key    abkey
     * @param value  实验结果
     * @param target 实验目标
     */
    public void insertTarget(SQLiteDatabase db, String key, String value, String target) {
        try {
            // The insert commits only if it succeeds; an insert of an existing triple breaks the
            // UNIQUE constraint and is only printed.
            db.beginTransaction();
            db.execSQL("INSERT INTO tb_targetcnt(key,value,target, cnt) VALUES(?,?,?, 1);", new Object[]{key, value, target});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 判断目标是否存在
     *
     * @param key    abkey
     * @param value  实验结果
     * @param target 实验目标
     * @return 存在返回true，否则返回false
     */
    public boolean hasTarget(SQLiteDatabase db, String key, String value, String target) {
        boolean hasTarget = false;
        String sql = "SELECT COUNT(*) FROM tb_targetcnt WHERE key=? and value=? and target=?;";
        try {
            try {
                // Because of the UNIQUE constraint the count is 0 or 1.
                Cursor cursor = db.rawQuery(sql, whereArgs(key, value, target));
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count != 0) {
                        hasTarget = true;
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        } finally {
            db.close();
        }

        return hasTarget;
    }

    /**
     * 插入一条目标上报记录
     *
     * @param key    abkey
     * @param value  实验结果
     * @param target 实验目标
     */
    public void insertPostTime(SQLiteDatabase db, String key, String value, String target) {
        try {
            db.beginTransaction();
            // posttime is left to its column default, the current local time.
            db.execSQL("INSERT INTO tb_posttime(key,value,target) VALUES(?,?,?);", new Object[]{key, value, target});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 修改目标报点次数
     *
     * @param key    abkey
     * @param value  实验结果
     * @param target 实验目标
     * @param count  增加的次数，为0时清零
     */
    public void updateCount(SQLiteDatabase db, String key, String value, String target, int count) {
        try {
            String sql;
            // 0 resets the counter and any other value is added, so negative values subtract, as
            // reportTarget does after a send. Example: cnt 4 with count -3 leaves 1.
            if (count == 0) {
                sql = "UPDATE tb_targetcnt SET cnt=0 WHERE key=?  and value=? and target=?;";
            } else {
                // count is an int written into the SQL text, while the row is still selected
                // through bind arguments.
                sql = "UPDATE tb_targetcnt SET cnt=cnt+" + count + " WHERE key=?  and value=? and target=?;";
            }
            db.beginTransaction();
            db.execSQL(sql, whereArgs(key, value, target));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 获得目标报点总计数
     *
     * @param key    abkey
     * @param value  实验结果
     * @param target 实验目标
     * @return 报点总计数
     */
    public int queryCount(SQLiteDatabase db, String key, String value, String target) {
        int count = 0;
        String sql = "SELECT cnt FROM tb_targetcnt WHERE key=?  and value=? and target=?;";
        try {
            try {
                Cursor cursor = db.rawQuery(sql, whereArgs(key, value, target));
                if (cursor.moveToNext()) {
                    // A missing row leaves count at 0, which reportTarget treats as nothing to
                    // send.
                    count = cursor.getInt(0);
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        } finally {
            db.close();
        }

        return count;
    }

    /**
     * 判断在过去的1天内，是否还能继续上报目标
     *
     * @param key    abkey
     * @param value  实验结果
     * @param target 实验目标
     * @return 可以返回true, 否则返回false
     */
    public boolean canPostWithinDay(SQLiteDatabase db, String key, String value, String target) {
        int count = 0;
        String sql;
        boolean canPostMore = false;
        sql = "SELECT COUNT(*) FROM tb_posttime WHERE ";
        sql += "key=? and ";
        sql += "value=? ";
        sql += "and target=? ";
        sql += "and posttime>";
        // Counts reports whose local timestamp falls within the last 24 hours.
        sql += "DATETIME('now','-1 day','localtime');";

        try {
            try {
                Cursor cursor = db.rawQuery(sql, whereArgs(key, value, target));
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                    // Fewer than 3 such reports allows another; a query error leaves the answer
                    // false.
                    if (count < 3) {
                        canPostMore = true;
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        } finally {
            db.close();
        }

        return canPostMore;
    }

    /**
     * 判断再过去的1个小时是否能继续上报目标
     *
     * @param key    abkey
     * @param value  实验结果
     * @param target 实验目标
     * @return 可以返回true, 否则返回false
     */
    public boolean canPostWithinHour(SQLiteDatabase db, String key, String value, String target) {
        int countWithHour = 0;
        String sql;
        boolean canPostMore = false;
        sql = "SELECT COUNT(*) FROM tb_posttime WHERE ";
        sql += "key=? and ";
        sql += "value=? ";
        sql += "and target=? ";
        sql += "and posttime>";
        sql += "DATETIME('now', '-1 hour', 'localtime');";

        try {
            try {
                Cursor cursor = db.rawQuery(sql, whereArgs(key, value, target));
                if (cursor.moveToNext()) {
                    countWithHour = cursor.getInt(0);
                    // Any report in the last hour blocks the next. Outside debug mode, together
                    // with the day check, this allows at most one report per hour and three per
                    // rolling day for each triple.
                    if (countWithHour == 0) {
                        canPostMore = true;
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        } finally {
            db.close();
        }

        return canPostMore;
    }
}
