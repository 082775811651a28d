/*
 * Copies the app's SQLite database file to a folder on external storage, or copies that backup
 * back over the live file, depending on the command string. dbFileOperation works out both paths
 * and creates the folder when it is missing. It then passes the byte copy to fileCopy and turns
 * any exception into a -1 result. The backup keeps the database file's own name, so each backup
 * replaces the previous one.
 */
package cn.edu.galtanex.peric_lock.sqllite;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.edu.galtanex.peric_lock.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileManager {

   public static final String TAG = "FileManager";
   //备份的命令
   public static final String COMMAND_BACKUP = "backup";
   //还原的命令
   public static final String COMMAND_RESTORE = "restore";


   /**
    * 备份或还原数据库文件
    *
    * @param context 上下文
    * @param command 命令，是备份还是还原
    * @return -1 表示备份或还原失败，或命令无效；0 表示备份完成；1 表示还原成功。
    */
   public static int dbFileOperation(Context context, String command) {
      //得到数据库文件
      File fileLocal = context.getDatabasePath(MySqliteHelper.DBNAME);

      //得到sd卡上的备份文件夹
      File fileSD = new File(Environment.getExternalStorageDirectory(), "contactsBackup");

      LogUtil.logDebug(TAG, "dbFileOperation: !backupDir.exists() :" + (!fileSD.exists()));
      if (!fileSD.exists()) {
         LogUtil.logDebug(TAG, "dbFileOperation: 创建了文件夹");
         //如果文件夹不存在，创建文件夹
         fileSD.mkdirs();
         LogUtil.logDebug(TAG, "dbFileOperation: backupDir.mkdirs()" + fileSD.mkdirs());
      }

      LogUtil.logDebug(TAG, "备份文件的名字是： " + fileLocal.getName());
      LogUtil.logDebug(TAG, "备份文件夹是：  " + fileSD);

      //将备份文件放到文件夹中
      File dbFileBackup = new File(fileSD, fileLocal.getName());
      LogUtil.logDebug(TAG, "dbFileOperation: backup: " + dbFileBackup.getName());

      // Starts at 0, so a backup that finishes without an exception returns 0. Only the restore
      // branch sets 1, and any failure or unknown command sets -1.
      int flag = 0;

      // The command is compared with command.equals, so a null command throws instead of returning
      // -1.
      if (command.equals(COMMAND_BACKUP)) {
         //备份
         try {
            dbFileBackup.createNewFile();             //这里没有判断新建是否成功
            //将数据库文件 复制到备份的文件中
            fileCopy(fileLocal, dbFileBackup);
         } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "备份抛出异常");
            flag = -1;
         }

      } else if (command.equals(COMMAND_RESTORE)) {
         //还原
         try {
            // Restore writes the backup over the live database file. fileCopy opens the source
            // first, so a missing backup throws before the live file is opened, leaving it
            // untouched and returning -1.
            fileCopy(dbFileBackup, fileLocal);
            flag = 1;
         } catch (Exception e) {
            Log.e(TAG, "还原抛出异常");
            e.printStackTrace();
            flag = -1;
         }
      } else {
         flag = -1;
      }
      return flag;
   }

   /**
    * 进行文件复制
    *
    * @param source 原始文件
    * @param target 目标文件
    */
   private static void fileCopy(File source, File target) throws IOException {
      //进行文件的复制，Channel通道的复制
      FileInputStream fileInputStream = new FileInputStream(source);
      FileOutputStream fileOutputStream;
      try {
         // Opening the target truncates it, which is why it is opened only after the source
         // opened. If this fails, the input stream is closed before rethrowing so its handle is
         // not left open.
         fileOutputStream = new FileOutputStream(target);
      } catch (IOException e) {
         fileInputStream.close();
         throw e;
      }

      FileChannel inChannel = fileInputStream.getChannel();
      FileChannel outChannel = fileOutputStream.getChannel();
      try {
         // Copies from offset 0 for the source's size at this moment, channel to channel.
         inChannel.transferTo(0, inChannel.size(), outChannel);
      } catch (IOException e) {
         e.printStackTrace();
         // The caller reports the failed copy.
         throw e;
      } finally {
         // Runs on success and on failure alike, closing each channel and its stream in turn.
         if (inChannel != null) {
            inChannel.close();
         }
         if (fileInputStream != null) {
            fileInputStream.close();
         } if (outChannel != null) {
            outChannel.close();
         } if (fileOutputStream != null) {
            fileOutputStream.close();
         }
      }
   }
}
