/*
 * Runs a worker thread that polls the firmware root directory for subfolders, each holding a
 * downloadrecord.txt JSON object whose keys name files to fetch. For each key a FirmwareTask
 * downloads into that folder. On completion, finishDownload checks the file against the folder's
 * md5.txt, removes the key from the record and marks productinfo.txt finished once no remaining
 * entry maps to the folder. Reads and rewrites of the record take FirmwareFileUtils.lock. The
 * thread is created in onCreate and interrupted in onDestroy.
 */
package com.galsaza.utils.FirmwareUpdateWithApp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.galsaza.action.log.AppLogger;
import com.galsaza.utils.FirmwareUpdateWithApp.download.DownloadListener;
import com.galsaza.utils.FirmwareUpdateWithApp.download.FirmwareTask;
import com.galsaza.utils.NetworkUtils;
import com.galsaza.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareDownloadService extends Service {
	
	private final int startMode = Service.START_STICKY;   
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {  
        return super.onStartCommand(intent, flags, startId);
    }  

	@Override
	public void onCreate() { 
		AppLogger.logTagged("DEVICE-UI firmware", "onCreate() executed");
		super.onCreate();
		// Set before the worker starts, because processFolder uses it for the network check and
		// for each FirmwareTask.
		serviceContext = this; 
		if (workerThread == null) {
			workerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while(!Thread.currentThread().isInterrupted()){   
						File cachePath = new File(FirmwarePaths.rootDir);
						if(!cachePath.exists()){
							cachePath.mkdirs();
						}
						// Only subdirectories are listed. listFiles returns null if the directory
						// cannot be read, which is handled like an empty one.
						File[] children = cachePath.listFiles(File::isDirectory);
						if (children == null || children.length == 0) {
							try {
								Thread.sleep(15*1000);
							} catch (InterruptedException e) { 
								e.printStackTrace();
								// Catching the exception clears the interrupt flag. Re-setting it
								// lets the while condition end the loop.
								Thread.currentThread().interrupt();
							}
							continue;
						}
						
						// Folders are handled one after another on this thread, and each
						// processFolder call may sleep for up to 30 s.
						for (File f : children) {
							if (f.isDirectory()) {
								String UUIDFolder = f.getName();
								processFolder(UUIDFolder);
 							}
						}
					}
				}
			});
			workerThread.start();
		}
	}

	private void processFolder(String UUIDFolder) {

		String recordPath = FirmwarePaths.rootDir + "/" + UUIDFolder + "/downloadrecord.txt";
		AppLogger.logTagged("DEVICE-UI firmware", "download recordpath "+recordPath);
		File desFile = new File(recordPath); 
		String key = "";
		try {  
			// A missing record or no network pauses for 30 s and returns, so the loop retries the
			// folder on its next pass.
			if(!desFile.exists()){
				Thread.sleep(30*1000);
				return;
			}
			if(!NetworkUtils.isNetworkAvailable(serviceContext)){
				Thread.sleep(30*1000);
				return;
			} 
			byte[] data = null;
			// Read under the same lock finishDownload holds while it rewrites this record.
			synchronized (FirmwareFileUtils.lock) {
				data = FirmwareFileUtils.readBytes(FirmwarePaths.rootDir + "/" + UUIDFolder + "/downloadrecord.txt");
			}
			String recordContent = new String(data, "UTF8");
			// An empty record causes only a short 2 s wait before the next pass.
			if(StringUtils.isEmpty(recordContent)){ 
				Thread.sleep(2*1000);
				return;
			}
			
			JSONObject dataHashTable = new JSONObject(recordContent);

			Iterator keys = dataHashTable.keys();
			AppLogger.logTagged("DEVICE-UI firmware", "iterator创建完毕，准备开线程下载");
			while (keys.hasNext()) {
				key = (String) keys.next();
				AppLogger.logTagged("DEVICE-UI firmware", "key == "+key);
				AppLogger.logTagged("DEVICE-UI firmware", "UUIDFolder == "+UUIDFolder);
				
				File firmwareFolder = new File(FirmwarePaths.rootDir + "/" + UUIDFolder); 
				// One task per key. The listener's onComplete passes the key back to
				// finishDownload for verification and record removal.
				FirmwareTask task = new FirmwareTask(serviceContext, key, firmwareFolder, 1);
				AppLogger.logTagged("DEVICE-UI firmware", "start download "+key+"  file size="+task.getFileSize());
				task.download(key, UUIDFolder , new DownloadListener() {
					
					@Override
					public void onProgress(int progress) {
						AppLogger.logTagged("DEVICE-UI firmware", "down size ="+progress);						
					}
					
					@Override
					public void onComplete(String downloadedKey , String UUIDFolder) {
						AppLogger.logTagged("DEVICE-UI firmware", "download complete  "+downloadedKey+"-----"+UUIDFolder);
						finishDownload(downloadedKey , UUIDFolder);
					}
				}); 
			}
			Thread.sleep(2*1000);
		} catch (InterruptedException e) {
			AppLogger.logTagged("DEVICE-UI firmware", "InterruptedException");
			e.printStackTrace();
			// Restores the interrupt flag so the worker loop exits.
			Thread.currentThread().interrupt();
		} catch (UnsupportedEncodingException e) {
			AppLogger.logTagged("DEVICE-UI firmware", "UnsupportedEncodingException");
			e.printStackTrace();
		} catch (JSONException e) {
			AppLogger.logTagged("DEVICE-UI firmware", "JSONException");
			e.printStackTrace();
		} catch (Exception e) {
			AppLogger.logTagged("DEVICE-UI firmware", "Exception");
			e.printStackTrace();
			AppLogger.logTagged("DEVICE-UI firmware", "Exception   "+key+"-----"+UUIDFolder);
			// For keys containing "jffs2", finishDownload still runs after an exception. It
			// removes the key only if the file's checksum matches.
			if(key.contains("jffs2")){
				AppLogger.logTagged("DEVICE-UI firmware", "Exception delete  "+key+"-----"+UUIDFolder);
				finishDownload(key , UUIDFolder) ;
			}
		} 
	}

	@Override
	public void onDestroy() {
		super.onDestroy(); 
		AppLogger.logTagged("DEVICE-UI firmware", "onDestroy() executed");
		// Interrupting lets the worker's loop condition or sleep end the thread.
		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
		}
		 
		if(pendingHandler!=null){
			throw null;
		} 
		
	}

	FirmwarePlaceholder pendingHandler;

	public static boolean verifyFirmware(String filePath, String folderPath) {
		 
		if(StringUtils.isEmpty(filePath)){
			return false;
		}

		// Only the text after the last "/" is used as the file name, so a path without a "/" fails
		// verification.
		int sep = filePath.lastIndexOf("/");
		if(sep<0){
			return false;
		}
		
		String fileName = filePath.substring(sep+1);
		AppLogger.logTagged("DEVICE-UI firmware", "firmware verify fileName = "+fileName);
		if (fileName.equals("md5.txt")) return true;	// the list the other files are checked against
		
		byte[] data;
		File md5FileFolder = new File(FirmwarePaths.rootDir+ "/" + folderPath +"/md5.txt");
		if(md5FileFolder.exists()){
			data = FirmwareFileUtils.readBytes(FirmwarePaths.rootDir+ "/" + folderPath + "/md5.txt");		// 读取md5文件
		} else {
			return false;
		}	
		
			String md5 = "";
			try {
				md5 = new String(data, "UTF8");
			} catch (UnsupportedEncodingException e) { 
				e.printStackTrace();
				return false;
			}
			
			if(StringUtils.isEmpty(md5)){
				return false;
			}
			
			File dowmFirmware = new File(FirmwarePaths.rootDir+"/" + folderPath + "/" + fileName);
			if(!dowmFirmware.exists()){
				return false;
			}

			String localMD5FileContent = "";
			localMD5FileContent = FileHashUtils.getFileMd5(dowmFirmware);		 
			// Each md5.txt line is expected as a hash, two spaces, then a file name, such as
			// "<hash>  fw.bin". Lines without that separator are skipped.
			String[] localMD5s = md5.split("\n");	
			if (null == localMD5s || localMD5s.length <= 0)	{
				return false;
			}
			boolean isTrue = false;
			boolean noFoundFileName = true;
			for(int j = 0; j < localMD5s.length; j++){
				String localComprative = localMD5s[j];
				
				String [] localArray = localComprative.split("  ");	 
				if (localArray.length < 2) {
					continue;
				}
				String realMD5String = localArray[0];
				String realFileNameString = localArray[1];
				
				// The first line whose name matches decides the result. The hash comparison is an
				// exact string match.
				if(fileName.equals(realFileNameString)){ 
					noFoundFileName = false;
					if (realMD5String.equals(localMD5FileContent)) {
						isTrue = true;
					}
					break;
				}
			}
			
			if(isTrue){
				return true;
			} else {
				// A listed file with a wrong hash is deleted so it can be fetched again. A file
				// that is not listed returns false and is kept.
				if(!noFoundFileName){
					FirmwareFileUtils.deleteVerifiedFile(dowmFirmware);					
					return false;
				}
			}
			
		return false;
	}

	private void finishDownload(String downloadedKey, String UUIDFolder) {
		// The whole read, modify and write of the record happens under the lock, so the worker's
		// read cannot interleave with it.
		synchronized (FirmwareFileUtils.lock) {
			AppLogger.logTagged("DEVICE-UI firmware", "get FileTool.lockObject");
			try { 
				if(!verifyFirmware(downloadedKey,UUIDFolder)){
					return;
				}
				AppLogger.logTagged("DEVICE-UI firmware", " verify ok");
				byte[] data = FirmwareFileUtils.readBytes(FirmwarePaths.rootDir + "/" + UUIDFolder + "/downloadrecord.txt");
				String recordContent = new String(data, "UTF8");
				JSONObject dataHashTable = new JSONObject(recordContent);
				
				dataHashTable.remove(downloadedKey);
				Iterator keys = dataHashTable.keys(); 
				boolean bFinished = false; 
				while (keys.hasNext()) {
					String key = (String) keys.next(); 
					// Record values are folder names. Any remaining key that maps to this folder
					// means the folder still has pending downloads.
					String UUIDFolder_link_UUID = (String) dataHashTable.getString(key);
					if(UUIDFolder_link_UUID.equals(UUIDFolder)){
						bFinished = true;
						break;
					}
				} 
				if (bFinished == false) {
					String productInfoPath = FirmwarePaths.rootDir + "/" + UUIDFolder + "/productinfo.txt";
					byte[] productInfoData = FirmwareFileUtils.readBytes(productInfoPath);
					String productInfoContent = new String(productInfoData, "UTF8");
					
					// Returning here skips the record write below, so the removed key is not
					// saved.
					if (StringUtils.isEmpty(productInfoContent))
						return;
					
					JSONObject productInfo = new JSONObject(productInfoContent);
					productInfo.put("finish", "YES");
					FirmwareFileUtils.writeText(productInfo.toString(), productInfoPath);
				}
				
				// Written after productinfo.txt, whether or not the folder was marked finished. An
				// exception above leaves the record unchanged.
				FirmwareFileUtils.writeText(dataHashTable.toString(), FirmwarePaths.rootDir + "/"   + UUIDFolder + "/downloadrecord.txt"); 
				return;
			} catch (UnsupportedEncodingException e) { 
				e.printStackTrace();
			} catch (JSONException e) { 
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) { 
		// Returning null means clients cannot bind to this service; it is only started.
		return null;
	}

	public FirmwareDownloadService() {}

	Thread workerThread = null;

	private Context serviceContext;
 
}
