/*
 * Deletes a downloaded local file off the UI thread and, when that succeeds, tells the download
 * helper to stop its downloads. doInBackground passes its arguments to deleteFile, and the boolean
 * result reaches onPostExecute and then refreshDownloads.
 */
package com.pv.twonkybeam.download;

import android.os.AsyncTask;

import com.pv.twonkybeam.log.Logger;
import com.pv.twonkyserver.TMSManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * AsyncTask that contains logic to delete a local file
 */
public final class DeleteFileTask extends AsyncTask<String, Integer, Boolean> {
    private final static String TAG = DeleteFileTask.class.getSimpleName();
	
	@Override
	protected Boolean doInBackground(String... params) {
		return deleteFile(params);
	}
	@Override
	protected void onPostExecute(Boolean success){
		refreshDownloads(success);
	}
	
	/**
	 * Only params[0], an object id, is read, and the file path comes from TMSManager's lookup of
	 * that id. The result is false when there are no arguments, the id has no path, the file is
	 * missing or the delete fails.
	 */
	protected Boolean deleteFile(String... params){
		boolean isSuccess = true;
		
		if (	params == null ||
				params.length == 0){

			isSuccess = false;
		}
		else{
			String objectId = params[0];
			String path = TMSManager.getInstance().getItemPath(objectId);
			if (path != null){
				Logger.verbose(TAG, "Path for delete item: " + path);
				File file = new File(path);
					
				if (file != null &&
					file.exists()){

					if (file.delete() == true){
						//Remove ObjectId for this local file
						try {
	                        // The absolute path is URL-encoded in UTF-8 before it is queued, so
	                        // separators and spaces arrive escaped; for example, /sdcard/a b.mp4
	                        // becomes %2Fsdcard%2Fa+b.mp4.
	                        TMSManager.getInstance().queueShareLocalFile(URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e) {
                        	//This never happens but add logging
                    		Logger.error(TAG,"Removing objectId for file " + path + " failed");
                        }
					}
					else{
						//Failed to delete propagate failure
						isSuccess = false;
					}
				}
				else{
					Logger.error(TAG,"Trying to delete non-existent file: " + path);
					isSuccess = false;
				}
			}
			else{
				isSuccess = false;
			}
		}
		return isSuccess;
	}
	
	protected void refreshDownloads(Boolean success){
		// success cannot be null here, because deleteFile returns a primitive boolean that is
		// boxed on the way through doInBackground.
		if (success){
			DownloadManagerHelper.getInstance().stopDownloads();
		}
	}
}
