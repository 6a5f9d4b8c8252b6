/*
 * Creates and upgrades the local SQLite file textbook.db at schema version 4, with tables for
 * textbooks, their chapters, book resources, marks and user-to-book links. SQLiteOpenHelper calls
 * onCreate when the file does not exist yet and onUpgrade when the stored version is lower than 4.
 * onUpgrade uses hasColumn so that it adds only the columns a table lacks.
 */
package com.dorlavio.szjc.sdk.base.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class TextbookDatabaseHelper extends SQLiteOpenHelper {

    public Context context;

    public TextbookDatabaseHelper(Context context) {
        // Version 4 is the schema version; raising it makes the helper run onUpgrade with the old
        // number on existing installs.
        super(context, "textbook.db", null, 4);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The textbook table has no primary key, so inserting the same book_id twice produces two
        // rows; download_status, last_read_page, res_version, tb_version and book_type are its
        // only integer columns.
        db.execSQL("create table textbook (book_id text,book_name text,cover_image_url text,book_size text,resource_size text,zxxkc text,zxxkc_name text," +
                "rkxd text,rkxd_name text,nj text,nj_name text,fascicule text,fascicule_name text,source text,version text,download_status integer," +
                "local_path text,download_path text,last_read_page integer,last_read_time text,ex_books text,ex_booke text,ex_pages text," +
                "ex_rely text,year text,publication_time text,sub_heading text,series text,ed text,publisher text,res_version integer,tb_version integer,book_type integer)");

        db.execSQL("create table chapter (section_id text,section_name text,book_id text,pid text,level text,download_status text," +
                "index_s integer,index_e integer,is_chapter text,zip_size text )");

        db.execSQL("create table bookresource (resource_id text,resource_name text,book_id text,ctree_pos text,zylx text," +
                "zylx_name text,section_id text,zxxkc text,zxxkc_name text,rkxd text,rkxd_name text,nj text,nj_name text," +
                "fascicule text,fascicule_name text,loacl_path text,download_path text,resource_status integer,user_id text," +
                "resource_type text,resource_format text,resource_format_name text,file_size text,mtgslx text,file_format text," +
                "create_file_flag text,range_type text,groupids text,ex_linkcolor text,ex_linktype text,ex_linksort text," +
                "status_modify_time text,s_modify_time text,resource_position text," +
                "file_md5 text,s_state text,ori_tree_name text,year text,dzwjlx text,dzwjlx_name text,ex_gallery text,ex_turnpage text," +
                "ex_zynrlx text,ex_zynrlx_name text,yhlx,s_create_time text,s_creator_name text,s_modifier text,s_modifier_name text,s_creator text," +
                "pvt_biz_type text,ex_rely text)");


        db.execSQL("create table mark (mark_id text,mark_name text,book_id text,page_num text," +
                "file_name text,user_id text,last_modify_time text,del_flag text)");

        db.execSQL("create table bookID (user_id text,book_id text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A database older than version 4 takes this branch; res_version, tb_version and book_type
        // also come last in onCreate, so fresh and upgraded tables end with the same columns in
        // the same order.
        if (oldVersion<4){

            // The existence checks let the upgrade run on a table that already has some of these
            // columns, where a plain ALTER TABLE ADD would fail on a duplicate column.
            if (!hasColumn(db,"textbook","res_version")) {
                db.execSQL("ALTER TABLE textbook ADD  res_version integer(10);");
            }
            if (!hasColumn(db,"textbook","tb_version")) {
                db.execSQL("ALTER TABLE textbook ADD  tb_version integer(10);");
            }

            db.execSQL("ALTER TABLE textbook ADD  book_type integer(0);");
        }
    }


    /**
     * Reads the column names from an empty result of the table (LIMIT 0 fetches no rows) and
     * reports whether columnName is among them; any exception, such as a missing table, is printed
     * and gives false.
     */
    private static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName){
        Cursor cursor = null;
        boolean status = false;
        try {
            String sql = "SELECT * FROM "+ tableName +" LIMIT 0";
            cursor = db.rawQuery(sql, null);
            return (cursor != null && cursor.getColumnIndex(columnName) != -1);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the return expression is evaluated, so the cursor is closed whether the
            // check succeeded or threw.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return status;
    }

}
