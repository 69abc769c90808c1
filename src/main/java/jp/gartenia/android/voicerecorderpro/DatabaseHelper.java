package jp.gartenia.android.voicerecorderpro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
SQLiteOpenHelper クラスを継承し、
1. コンストラクタの作成
2. テーブル作成時の onCreate() を実装
3. バージョンが上がった時の onUpgrade() を実装
を行います。
*/
public class DatabaseHelper extends SQLiteOpenHelper {
 /*
  コンストラクタ
  第1引数：   アプリケーションの Context
  第2引数：　 データベースの名前
  第3引数：   CursorFactory CursorFactory を指定します。
  第4引数:    データベースのバージョン
 */
    public DatabaseHelper(Context context){
     //親 クラス SQLiteOpenHelper のコンストラクタを呼ぶ
    /*
     第1引数: 　アプリケーションの Context
     第2引数:　 データーベース名
     第3引数:    CursorFactory
     第4引数：　データベースバージョン
    */
        super(context,"voicerecorder.db",null,1);
    }

 //テーブル作成時に呼ばれる
 @Override
 public void onCreate(SQLiteDatabase db) {
  //テーブル作成のSQLを実行
   db.execSQL("create table mytable ("
           + " _id integer primary key autoincrement,"
           + " data1 text not null,"
           + " data2 text not null ,"
           + " data3 integer not null ,"
           + " data4 text not null ,"
           + " data5 text not null ,"
           + " data6 text not null ,"
           + " data7 text not null ,"
           + " data8 text not null ,"
           + " data9 text not null ,"
           + " data10 text not null ,"
           + " data11 integer not null ,"
           + " data12 integer not null ,"
           + " data13 text not null ,"
           + " data14 text not null ,"
           + " data15 text not null ,"
           + " data16 integer not null"
           + ");"  ); }

 //引数で古バージョンと新バージョンが渡される (ここではテーブルの削除と再生成)
 @Override
 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  //単純にテーブルを削除して、再度DB の生成
   db.execSQL("drop table mytable;");
   // The upgrade drops mytable and creates it again, so all stored rows are lost whenever the
   // version passed to super is raised.
   onCreate(db);
 }
}
