/*
 * Compares the installed version name with a server version and, when they differ, asks the user
 * through a dialog to download and install an update APK. A static Handler turns message codes
 * into the dialog or toasts. init must run first, since every method uses instance. doCheckVersion
 * stores the URL. downLoadApk fetches the file with DownLoadManager on a background thread, and
 * installApk checks the archive's package name and signatures against the running app before
 * opening the installer.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

public class CheckVersion {
	/* 更新地址 */
	public static String _url;
	/**
	 * Values for Message.what that the handler below switches on.
	 */
	private static final int UPDATA_NONEED = 0;
	private static final int UPDATA_CLIENT = 1;
	private static final int GET_UNDATAINFO_ERROR = 2;
	private static final int SDCARD_NOMOUNTED = 3;
	private static final int DOWN_ERROR = 4;
	
	static public void init(){
		instance = AppActivity.instance;
	};
	/**
	 * A Handler built with no arguments binds to the looper of the thread that first loads this
	 * class, so every case runs on that thread.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATA_CLIENT:
				showOKDialog();
				break;

			case GET_UNDATAINFO_ERROR:
				Toast.makeText(instance.getApplicationContext(),
						"", Toast.LENGTH_SHORT).show();
				break;

			case SDCARD_NOMOUNTED:
				Toast.makeText(instance.getApplicationContext(), "",
						Toast.LENGTH_SHORT).show();
				break;

			case DOWN_ERROR:

				Toast.makeText(instance.getApplicationContext(), "下载出错,请检查网络连接是否打开", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	

	

	/**
	 * 
	 * 下载新版本
	 * 
	 */
	protected static void downLoadApk() {

		final ProgressDialog pd; // 进度条对话框
		pd = new ProgressDialog(instance);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("");
		// Back cannot dismiss the dialog, and the cancel listener does nothing.
		pd.setCancelable(false);//表示设置是否可以按退回按键取消   
		pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
      @Override
      public void onCancel(DialogInterface dialog)
      {
      }
        });
		
		// When external storage is not mounted the dialog is never shown; only the
		// SDCARD_NOMOUNTED message is sent.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Message msg = new Message();
			msg.what = SDCARD_NOMOUNTED;
			handler.sendMessage(msg);
		}
		else{
			pd.show();
			new Thread() {
				@Override
				public void run() {
					try {
						String path = _url; //你下载的绝对路径
						// The download runs on this thread, and DownLoadManager updates pd's
						// progress while it reads.
						File file = DownLoadManager.getFileFromServer(path, pd,instance);
						AppActivity.instance.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	String head = "";
	            	String tail = "";
	        		Toast.makeText(instance.getApplicationContext(), head + tail, Toast.LENGTH_SHORT).show();
	            }
	        });
						// Waits 200 ms after posting the toast, then starts the install.
						sleep(200);
						installApk(file);
						NotificationManager notificationManager = (NotificationManager)instance.getSystemService(Context.NOTIFICATION_SERVICE);  
						// Notification 0 is cancelled on both the success and the failure paths.
						notificationManager.cancel(0);
						pd.dismiss();
					} catch (Exception e) {
						NotificationManager notificationManager = (NotificationManager)instance.getSystemService(Context.NOTIFICATION_SERVICE);  
						notificationManager.cancel(0);
						pd.dismiss();
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						handler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * 
	 * 安装apk
	 * 
	 */
	protected static void installApk(File file) throws Exception {
		PackageManager packageManager = instance.getPackageManager();
		PackageInfo archive = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		// The install goes ahead only if the archive parses, has this app's package name, and has
		// a signature array equal to the installed app's; Arrays.equals compares element by
		// element, so count and order must match.
		if (archive == null || !instance.getPackageName().equals(archive.packageName) || !Arrays.equals(archive.signatures,
				packageManager.getPackageInfo(instance.getPackageName(), PackageManager.GET_SIGNATURES).signatures)) {
			throw new SecurityException(file + " is not this app signed with its key");
		}

		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_VIEW);
		
		// Opens a file URI with the APK MIME type so the system package installer handles it.
		intent.setDataAndType(Uri.fromFile(file),    
                "application/vnd.android.package-archive");    
		
		instance.startActivity(intent);

	}
	
	/**
	 * The dialog cannot be cancelled, so the positive button, which starts downLoadApk, is the way
	 * forward.
	 */
	public static void showOKDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);

		builder.setTitle("" );
		builder.setMessage("" );
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									downLoadApk();
								}
		});

		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void doCheckVersion(String serverVersion, String url){
		_url = url;
		String localVersion = "";
		try {
			localVersion = getVersionName();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Any difference in the strings triggers an update, not only a newer version; "1.2"
		// against "1.10" counts as different. If reading the local version failed, localVersion
		// keeps its initial value and is compared as it is.
		if (!localVersion.equals(serverVersion)) {

			try {
				// Deleting the old file means the ranged download in DownLoadManager starts from
				// byte zero.
				File file = new File(Environment.getExternalStorageDirectory(), "updata.apk");
				if (file.exists() && file.isFile()) {
					Log.i("TAG", "删除旧更新文件");
					file.delete();
				}

				Message msg = new Message();
				msg.what = UPDATA_CLIENT;
				handler.sendMessage(msg);

			} catch (Exception e) {
				Message msg = new Message();
				msg.what = GET_UNDATAINFO_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
			}

		}
	}

	public static Activity instance;
	/**
	 * Reads versionName of this app's own package with flags 0.
	 */
	private static String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = instance.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(
				instance.getPackageName(), 0);
		return packInfo.versionName;
		
	}
}
