/*
 * Downloads a URL into updata.apk on external storage, resuming after the bytes already in the
 * file through a Range request, and reports progress to a ProgressDialog in units of 1000 bytes.
 * One connection is opened only to read the total length, then a second fetches the rest. A
 * timestamp query parameter is added to the URL. It returns null when storage is not mounted.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {
	public static File getFileFromServer(String _path, ProgressDialog pd,Activity parent) throws Exception{    
    //如果相等的话表示当前的sdcard挂载在手机上并且是可用的  
    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   
            URL url = new URL(_path + "?temp="+System.currentTimeMillis());    
            //打开连接   
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();   
            conn.setConnectTimeout(5 * 1000);    
            
             // getContentLength returns -1 when the server gives no length; this first connection
             // is used for nothing else.
             int total = conn.getContentLength();
             conn.disconnect(); 
             
             conn = (HttpURLConnection)url.openConnection();   
             conn.setConnectTimeout(5 * 1000);
             
             RandomAccessFile oSavedFile = new RandomAccessFile(Environment.getExternalStorageDirectory()+"/updata.apk", "rw"); 
				// With 4096 bytes already saved the header is "bytes=4096-", and writing starts at
				// offset 4096.
				String sProperty = "bytes=" + oSavedFile.length() + "-" ;  
				Log.v("", sProperty);
				oSavedFile.seek(oSavedFile.length());
				
				conn.setRequestProperty("RANGE", sProperty);
				Log.v("", "total = "+ total);
				// Progress is in units of 1000 bytes: a total of 2,500,000 gives a maximum of
				// 2500.
				pd.setMax( total / 1000 );
				
				File file = new File(Environment.getExternalStorageDirectory(), "updata.apk");
				
				//边下载，边保存到本地
				if(oSavedFile.length() != total)
				{
  	                InputStream is = conn.getInputStream();
  			        BufferedInputStream bis = new BufferedInputStream(is);
  			        
  			        
  					byte[] buffer = new byte[1024];
  					int iLength = -1;
  					// Progress starts from the resumed offset, so it counts bytes saved earlier
  					// too.
  					int readedLength =(int)oSavedFile.length();
  				
  					
  	                //循环读取   
  	                while ((iLength = bis.read(buffer)) != -1) {    
  	                    //写入文件   
  	                    oSavedFile.write(buffer, 0, iLength);    
  	                    readedLength += iLength;
  	                    
  	                  pd.setProgress(readedLength / 1000);
  	                }    
  	                //关闭流   
  	                oSavedFile.close();  
  	                bis.close();    
  	                is.close();
  	                conn.disconnect();
  	                
  	                return file;     
				}
				else
				{
					oSavedFile.close();
					conn.disconnect();
				    Log.v("error", "");
	                return file;   
				}
                
    }   
    else{  
            return null;    
    }   
  }	
	
	
}
