/*
 * Runs a DTCP move download through the native DMS-CP bindings in tm_dms_cp_j, passing holder
 * objects whose Value is read after each call and treating a zero return as success. Init, start,
 * cancel and finish each launch a fresh AsyncTask that does the native step off the main thread;
 * its result code comes back in onPostExecute to CallbackRelay, which tags it with the step type
 * and passes it to the listener. InitTask stores the context id and download id in shared fields
 * that later tasks and getStatus read, so init must complete with 0 before the other steps do
 * native work. canCopy and canMove are synchronous and create and delete their own context.
 */
package com.pv.download.dtcptest;

import android.os.AsyncTask;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.twonkybeam.log.Logger;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;

public class DtcpMoveController {

    private static final String TAG = DtcpMoveController.class.getSimpleName();

    /**
     * Stays -1 until InitTask obtains a download id; every step that takes this value skips its
     * native call while it is negative. It is public so the test screen can display it.
     */
    public Integer downloadId = -1;
    
    private IDTCPMoveTestListener listener;
    
    /**
     * Context created by the last InitTask; FinishTask deletes it.
     */
    private int contextId;
    
    /**
     * One relay instance serves all four task types and tells them apart by class.
     */
    public final CallbackRelay callbackRelay = new CallbackRelay();
    
    public void setListener(IDTCPMoveTestListener listener) {
    	this.listener = listener;
    }
    
    /**
     * Returns the fixed 14 set here whatever happens; the native outcome arrives later through the
     * listener, and an exception from execute is only logged. The same holds for start, cancel and
     * finish.
     */
    public int init(String bookmarkKey) {
        int result = 14;

        try {
            InitTask initTask = new InitTask();
            initTask.setCallback(callbackRelay);
            initTask.execute(bookmarkKey);

        } catch (Exception ex) {
            Logger.error(TAG, "DTCP MOVE Init execution failed, exception: " + ex.getLocalizedMessage());
        }

        return result;
    }

    public int start() {
        int result = 14;

        try {
            StartTask startTask = new StartTask();
            startTask.setCallback(callbackRelay);
            // The current downloadId is captured when the task is queued, so starting before init
            // has completed passes -1 and the task reports 0 without a native call.
            startTask.execute(downloadId);

        } catch (Exception ex) {
        	Logger.error(TAG, "DTCP MOVE Start execution failed, exception: " + ex.getLocalizedMessage());
        }

        return result;
    }

    public int cancel() {
        int result = 14;

        try {
            CancelTask cancelTask = new CancelTask();
            cancelTask.setCallback(callbackRelay);
            cancelTask.execute(downloadId);

        } catch (Exception ex) {
        	Logger.error(TAG, "DTCP MOVE Cancel execution failed, exception: " + ex.getLocalizedMessage());
        }

        return result;
    }

    public int finish() {
        int result = 14;

        try {
            FinishTask finishTask = new FinishTask();
            finishTask.setCallback(callbackRelay);
            finishTask.execute(downloadId);

        } catch (Exception ex) {
        	Logger.error(TAG, "DTCP MOVE Finish execution failed, exception: " + ex.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Opens a temporary context, moves it to the bookmark and reads the copy flag from the
     * move-download query; any nonzero native return leaves the answer false. The context is
     * deleted whenever it was created, even when the bookmark step or the query failed.
     */
    public Boolean canCopy(String bookmarkKey) {
        boolean result = false;

        // create DMS-CP context
        com.pv.types.tm_int32_class_j contextIdJ = new com.pv.types.tm_int32_class_j(0);

        if (tm_dms_cp_j.tm_dmscp_create_context_jni(contextIdJ) == 0) {

            // retrieve bookmark
            if (tm_dms_cp_j.tm_dmscp_go_bookmark_jni(contextIdJ.Value, bookmarkKey) == 0) {

                // get copy permission
                com.pv.types.tm_boolean_class_j canCopyJ = new com.pv.types.tm_boolean_class_j(false);
                com.pv.types.tm_boolean_class_j canMoveJ = new com.pv.types.tm_boolean_class_j(false);

                if (tm_dms_cp_j.tm_dmscp_dtcp_move_download_enabled_jni(contextIdJ.Value, canCopyJ, canMoveJ) == 0) {
                	result = canCopyJ.Value;
                }
            }

            // delete DMS-CP context
            tm_dms_cp_j.tm_dmscp_delete_context_jni(contextIdJ.Value);
        }

        return result;
    }

    /**
     * Same sequence as canCopy, but returns the move flag from the same query.
     */
    public Boolean canMove(String bookmarkKey) {
        boolean result = false;

        // create DMS-CP context
        com.pv.types.tm_int32_class_j contextIdJ = new com.pv.types.tm_int32_class_j(0);

        if (tm_dms_cp_j.tm_dmscp_create_context_jni(contextIdJ) == 0) {

            // retrieve bookmark
            if (tm_dms_cp_j.tm_dmscp_go_bookmark_jni(contextIdJ.Value, bookmarkKey) == 0) {

                // get move permission
                com.pv.types.tm_boolean_class_j canCopyJ = new com.pv.types.tm_boolean_class_j(false);
                com.pv.types.tm_boolean_class_j canMoveJ = new com.pv.types.tm_boolean_class_j(false);

                if (tm_dms_cp_j.tm_dmscp_dtcp_move_download_enabled_jni(contextIdJ.Value, canCopyJ, canMoveJ) == 0) {
                	result = canMoveJ.Value;
                }
            }

            // delete DMS-CP context
            tm_dms_cp_j.tm_dmscp_delete_context_jni(contextIdJ.Value);
        }

        return result;
    }

    /**
     * Polls the native download status for the current downloadId; with no id yet it makes no call
     * and returns resultCode 0 with received, fileSize and status all 0. The test screen calls it
     * from its Timer thread.
     */
    public MoveStatus getStatus() {
         tm_int64_class_j received = new tm_int64_class_j(0L);
         tm_int64_class_j fileSize = new tm_int64_class_j(0L);
         tm_int32_class_j status = new tm_int32_class_j(0);
         
         int res = 0;
         
        if (downloadId >= 0) {
        	res = tm_dms_cp_j.tm_dmscp_dtcp_move_download_status_jni(downloadId, received, fileSize, status);
        }

        return new MoveStatus(res, received.Value, fileSize.Value, status.Value);
    }

    /**
     * Marker type that lets the one callback signature accept any of the four tasks.
     */
    private interface MoveTask {
    }
    
    private class InitTask extends AsyncTask<String, Void, Integer> implements MoveTask {

		private MoveTaskCallback callback;

		@Override
		protected Integer doInBackground(String... params) {
			return initMove(params);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			notifyResult(result);
		}
		
		/**
		 * Runs create context, go to bookmark and download init in order, stopping at the first
		 * nonzero return, which becomes the reported result. For example, if the bookmark step
		 * fails, no download is initialised, downloadId keeps its old value and that step's code
		 * goes to the listener. The four metadata lookups only log their values; a failed lookup
		 * does not change the result.
		 */
		protected Integer initMove(String... params) {
	        int result;

	        // create DMS-CP context
	        tm_int32_class_j contextIdJ = new tm_int32_class_j(0);

	        if ((result = tm_dms_cp_j.tm_dmscp_create_context_jni(contextIdJ)) == 0) {
	        	// Stored before the bookmark step so FinishTask can delete this context later,
	        	// even if a following step fails.
	        	contextId = contextIdJ.Value;
	            // retrieve bookmark
	            if ((result = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(contextId, params[0])) == 0) {

	                tm_string_class_j deviceName = new tm_string_class_j("");

	                if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(contextIdJ.Value, "friendlyName", 0, 0, deviceName) == 0) {
	                    Logger.error(TAG, "Parent device: " + deviceName.Value);
	                }

	                tm_string_class_j serverBaseURL = new tm_string_class_j("");

	                if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(contextIdJ.Value, "baseURL", 0, 0, serverBaseURL) == 0) {
	                    Logger.error(TAG, "Server base URL: " + serverBaseURL.Value);
	                }

	                tm_string_class_j resourceURI = new tm_string_class_j("");

	                if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(contextIdJ.Value, "Resource@URI", 0, 0, resourceURI) == 0) {
	                    Logger.error(TAG, "Resource URI: " + resourceURI.Value);
	                }
	                
	                tm_string_class_j mimeType = new tm_string_class_j("");

	                if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(contextIdJ.Value, "Resource@MIMEType", 0, 0, mimeType) == 0) {
	                    Logger.error(TAG, "mimeType: " + mimeType.Value);
	                }
	                
	                tm_int32_class_j downloadIdJ = new tm_int32_class_j(0);
	                tm_string_class_j targetURI = new tm_string_class_j("");

	                // init new download
	                if ((result = tm_dms_cp_j.tm_dmscp_dtcp_move_download_init_jni(contextId, downloadIdJ, targetURI)) == 0) {
	                	// Published only on success; start, cancel, finish and getStatus all read
	                	// this field.
	                	downloadId = downloadIdJ.Value;
	                }
	            }
	        }
	        
	        return result;
		}
		
		protected void notifyResult(Integer result) {
			if (callback != null) {
				callback.onTaskComplete(this, result);
			}
		}
		
		public void setCallback(MoveTaskCallback callback) {
			this.callback = callback;
		}
    }

    private class StartTask extends AsyncTask<Integer, Void, Integer> implements MoveTask {

		private MoveTaskCallback callback;

		@Override
		protected Integer doInBackground(Integer... params) {
			return startMove(params);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			notifyResult(result);
		}
		
        /**
         * A negative id skips the native start and yields 0.
         */
        protected Integer startMove(Integer... params) {
            int result = 0;
            if (params[0] >= 0) {
            	result = tm_dms_cp_j.tm_dmscp_dtcp_move_download_start_jni(params[0]);
            }

            return result;
        }
		
		protected void notifyResult(Integer result) {
			if (callback != null) {
				callback.onTaskComplete(this, result);
			}
		}

		public void setCallback(MoveTaskCallback callback) {
			this.callback = callback;
		}
    }

    private class CancelTask extends AsyncTask<Integer, Void, Integer> implements MoveTask {

		private MoveTaskCallback callback;

		@Override
		protected Integer doInBackground(Integer... params) {
			return cancelMove(params);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			notifyResult(result);
		}
		
        /**
         * As in startMove, a negative id makes no native call and reports 0.
         */
        protected Integer cancelMove(Integer... params) {
            int result = 0;
            if (params[0] >= 0) {
            	result = tm_dms_cp_j.tm_dmscp_dtcp_move_download_cancel_jni(params[0]);
            }

            return result;
        }
		
		protected void notifyResult(Integer result) {
			if (callback != null) {
				callback.onTaskComplete(this, result);
			}
		}

		public void setCallback(MoveTaskCallback callback) {
			this.callback = callback;
		}
    }

    private class FinishTask extends AsyncTask<Integer, Void, Integer> implements MoveTask {

		private MoveTaskCallback callback;

		@Override
		protected Integer doInBackground(Integer... params) {
			return finishMove(params);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			notifyResult(result);
		}
		
        /**
         * The context from init is deleted after the finish call even when no download id exists,
         * and the finish code, not the delete result, is returned.
         */
        protected Integer finishMove(Integer... params) {
            int result = 0;
            if (params[0] >= 0) {
            	result = tm_dms_cp_j.tm_dmscp_dtcp_move_download_finish_jni(params[0]);
            }

            // delete DMS-CP context
            tm_dms_cp_j.tm_dmscp_delete_context_jni(contextId);

            return result;
        }
		
		protected void notifyResult(Integer result) {
			if (callback != null) {
				callback.onTaskComplete(this, result);
			}
		}

		public void setCallback(MoveTaskCallback callback) {
			this.callback = callback;
		}
    }

    private interface MoveTaskCallback {
    	public void onTaskComplete(MoveTask task, int responseCode);
    }
    
    private final class CallbackRelay implements MoveTaskCallback {

		@Override
		public void onTaskComplete(MoveTask task, int responseCode) {
			// With no listener set, results are dropped; otherwise the task's class selects the
			// step type reported with the code.
			if (task != null && listener != null) {
				if (task instanceof InitTask) {
					listener.onMoveTestResult(IDTCPMoveTestListener.DTCPMoveTestType.DTCPMoveInit, responseCode);
				} else if (task instanceof StartTask) {
					listener.onMoveTestResult(IDTCPMoveTestListener.DTCPMoveTestType.DTCPMoveStart, responseCode);
				} else if (task instanceof CancelTask) {
					listener.onMoveTestResult(IDTCPMoveTestListener.DTCPMoveTestType.DTCPMoveCancel, responseCode);
				} else if (task instanceof FinishTask) {
					listener.onMoveTestResult(IDTCPMoveTestListener.DTCPMoveTestType.DTCPMoveFinish, responseCode);
				}
			}
		}
    }

    /**
     * Snapshot returned by getStatus: resultCode is the native status call's return, and the other
     * fields hold the values it wrote to its holders.
     */
    public class MoveStatus {
        public int resultCode;
        public long received;
        public long fileSize;
        public int status;

        protected MoveStatus(int resultCode, long received, long fileSize, int status) {
            this.resultCode = resultCode;
            this.received = received;
            this.fileSize = fileSize;
            this.status = status;
        }
    }
}
