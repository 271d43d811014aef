/*
 * Runs a background Android service that turns action intents into calls on per-account cloud
 * storage clients, and drives an upload queue and download bookkeeping kept in a content
 * provider's document table. onStartCommand dispatches each action; clients are cached in the
 * services map keyed by account id, and findOrCreateService takes a client out of that map, so
 * each caller must put it back to keep it cached. Two content observers react to document and
 * opened-document changes by starting downloads, resuming or cancelling tasks and polling opened
 * files every ten seconds through the main-thread handler. Uploads run one at a time:
 * uploadingDbId holds the current row, processUploadQueue and resumeUploads pick the next one,
 * yesWifi starts it with a progress notification, and onUploadFinished clears the hold and looks
 * again. Two AsyncTasks check account permission and fetch a license, posting a notification when
 * something fails.
 */
package com.lordedor.androidpc.cloud_service.service;

import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACCOUNT_URI;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_CANCEL_DOWNLOAD;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_CANCEL_UPLOAD;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_CHECK_PERMISSION;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_CREATE_FOLDER;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_DELETE_ITEMS;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_EDIT_PACKAGE;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_ENQUEUE_UPLOADS;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_FETCH_LICENSE;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_INIT_SERVICE;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_LOAD_FOLDER;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_MOVE_ITEMS;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_RENAME_ITEM;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_RESTART_SERVICES;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_RESUME_UPLOADS;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_SEARCH;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_SYNC_OPENED_FILE;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.ACTION_UPDATE_WIFI_CHECK;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.CACHE_URI;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.DOCUMENT_URI;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.FOLDER_URI;
import static com.lordedor.androidpc.cloud_service.data.CloudConstants.OPENED_DOCUMENT_URI;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.lordedor.androidpc.cloud_service.CloudMaxUploadDialogActivity;
import com.lordedor.androidpc.cloud_service.CloudWifiConfirmDialogActivity;
import com.lordedor.androidpc.cloud_service.R;
import com.lordedor.androidpc.cloud_service.data.AccountInfo;
import com.lordedor.androidpc.cloud_service.data.CloudHelper;
import com.lordedor.androidpc.cloud_service.online.BoxService;
import com.lordedor.androidpc.cloud_service.online.CloudCallback;
import com.lordedor.androidpc.cloud_service.online.DropboxService;
import com.lordedor.androidpc.cloud_service.online.GoogleDriveService;
import com.lordedor.androidpc.cloud_service.online.Netffice24Service;
import com.lordedor.androidpc.cloud_service.online.OneDriveService;
import com.lordedor.androidpc.cloud_service.online.OnlineService;
import com.lordedor.androidpc.cloud_service.online.YandexService;
import com.lordedor.androidpc.cloud_service.util.CloudFileUtils;
import com.lordedor.androidpc.common.netffice.NetfficePermissionData;
import com.tf.thinkdroid.drive.util.ThinkFreeException;
import com.tf.thinkdroid.drive.util.ThinkFreeOnlineUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Implements CloudCallback and passes itself to every client it builds, so the cancel, progress
 * and finish methods below serve all clients and feed the notification and queue logic.
 */
public class CloudService extends Service implements CloudCallback {

	/**
	 * Handler message codes; the literals 0x6e and 110 used below equal MSG_PROCESS_UPLOAD_TASK,
	 * so they must stay in step with this value.
	 */
	private static final int MSG_QUERY_OPENED_FILES = 100;
	private static final int MSG_PROCESS_UPLOAD_TASK = 110;

	private NotificationManager notificationManager;
	/**
	 * Builder of the current upload's progress notification; set to null on cancel or finish so
	 * onUploadProgress stops posting updates for that upload.
	 */
	private Notification.Builder notificationBuilder;
	/**
	 * Id of the progress notification, picked at random per upload in yesWifi and reset to 0 when
	 * the upload finishes.
	 */
	private int notificationId;
	/**
	 * Document-table row id of the upload that is running or held behind a dialog; 0 means nothing
	 * holds the queue. processUploadQueue and resumeUploads refuse to start another upload while
	 * it is set and its row still exists.
	 */
	private int uploadingDbId;
	/**
	 * Raised by the cancel action and reported to clients through isUploadCancelled; yesWifi
	 * clears it when the next upload starts.
	 */
	private boolean uploadCancelled;

	private UploadObserver uploadObserver;
	private OpenedDocumentObserver openedDocumentObserver;
	/**
	 * Cached clients keyed by account id. onDestroy sets the map to null, which is why the code
	 * checks it for null before use.
	 */
	private HashMap<Integer, OnlineService> services = new HashMap<Integer, OnlineService>();

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding is not supported, so null is returned.
		return null;
	}

	@Override
	public void onCreate() {
		// Both observers are registered with notifyForDescendants true, so a change to any child
		// URI of the document or opened-document table also triggers them.
		uploadObserver = new UploadObserver();
		this.getContentResolver().registerContentObserver(DOCUMENT_URI, true, uploadObserver);
		openedDocumentObserver = new OpenedDocumentObserver();
		this.getContentResolver().registerContentObserver(OPENED_DOCUMENT_URI, true, openedDocumentObserver);

		// Creates the local folders the file helpers rely on before any action is handled.
		CloudFileUtils.initFolders(this);

		ContentResolver resolver = this.getContentResolver();
		// Tells observers of the account table to refresh once the service has started.
		resolver.notifyChange(ACCOUNT_URI, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent, such as a sticky restart delivers, or an intent without an action has
		// nothing to dispatch, so the service stops itself.
		if (intent == null || intent.getAction() == null) {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		String action = intent.getAction();
		// Holds the client used by the chosen branch; most branches store it back in services
		// because findOrCreateService took it out.
		OnlineService service = null;
		if (action.equals(ACTION_EDIT_PACKAGE)) {
			String editPackage = intent.getStringExtra("edit_packagename");
			int taskId = intent.getIntExtra("task_id", 0);
			// A missing package name or a task id of 0, the default, skips the update.
			if (editPackage != null && taskId > 0) {
				CloudFileUtils.updateEditPackage(this, editPackage, taskId);
			}
			String serviceVersion = intent.getStringExtra("cloud_service_version");
			// Any version string other than the one compared here wipes all cached files and the
			// folder, document and cache tables, then deletes each account's folderData_<id>
			// database; for account 5 that is the file folderData_5.
			if (serviceVersion != null && !serviceVersion.equals("1.001.000")) {
				ContentResolver resolver = getContentResolver();
				CloudFileUtils.clearDirectory(this, getExternalCacheDir().getAbsolutePath());
				CloudFileUtils.clearDirectory(this, CloudFileUtils.getCacheRoot(this));
				resolver.delete(FOLDER_URI, null, null);
				resolver.delete(DOCUMENT_URI, null, null);
				resolver.delete(CACHE_URI, null, null);
				Cursor cursor = resolver.query(ACCOUNT_URI, null, null, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						// Each account row's _id names one database file, so every account's
						// folder data is removed, not just the first.
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						File file = this.getDatabasePath("folderData_" + id);
						file.delete();
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
			}
		} else if (action.equals(ACTION_INIT_SERVICE)) {
			String serviceType = intent.getStringExtra("service_type");
			int accountId = intent.getIntExtra("account_id", 0);
			// The account must still exist in the account table; a null cursor or zero rows leaves
			// isValid false and nothing happens.
			boolean isValid = true;
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(ACCOUNT_URI, new String[] { "service_type" }, "_id = " + accountId, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				isValid = false;
			}
			if (cursor != null)
				cursor.close();

			if (isValid) {
				// The client is signed out and released but not put back into services, so this
				// account's next action builds a fresh one.
				service = findOrCreateService(serviceType, accountId);
				if (service != null) {
					service.signOut();
					service.release();
				}
			}
		} else if (action.equals(ACTION_LOAD_FOLDER)) {
			String serviceType = intent.getStringExtra("service_type");
			int accountId = intent.getIntExtra("account_id", 0);
			// Lookup-then-store pattern shared by the client actions below: a null client, from an
			// unknown type name or an account id of 0, turns the action into a no-op.
			service = findOrCreateService(serviceType, accountId);
			if (service != null) {
				// The map key is taken from the client's own info rather than the extra, so the
				// client is cached under the id it reports.
				accountId = service.getServiceInfo().id;
				services.put(accountId, service);
				String folderId = intent.getStringExtra("update_folderId");
				service.loadFolder(folderId);
			}
		} else if (action.equals(ACTION_UPDATE_WIFI_CHECK)) {
			// Debounce: any pending queue pass (0x6e is MSG_PROCESS_UPLOAD_TASK) is dropped and a
			// single one is posted one second later, so repeated requests within a second start at
			// most one pass.
			if (handler != null) {
				handler.removeMessages(0x6e);
				Message msg = new Message();
				msg.what = 0x6e;
				Bundle bundle = new Bundle();
				// A missing _id becomes 0, which never matches a held upload, so
				// processUploadQueue then checks the held row's state.
				int docId = intent.getIntExtra("_id", 0);
				boolean wifiCheck = intent.getBooleanExtra("update_wificheck", true);
				bundle.putInt("_id", docId);
				bundle.putBoolean("update_wificheck", wifiCheck);
				msg.setData(bundle);
				handler.sendMessageDelayed(msg, 1000);
			}
		} else if (action.equals(ACTION_RESUME_UPLOADS)) {
			resumeUploads(intent);
		} else if (action.equals(ACTION_CANCEL_UPLOAD)) {
			// The flag reaches clients through isUploadCancelled; dropping the builder stops
			// onUploadProgress from posting further progress for this upload.
			uploadCancelled = true;
			notificationBuilder = null;

			// These extras come from the delete intent that yesWifi attaches to the progress
			// notification, so dismissing that notification cancels the upload.
			int id = intent.getIntExtra("upload_dbid", 0);
			int apiKey = intent.getIntExtra("upload_apikey", 0);
			// Deleting the row takes it out of the upload queue; an id of 0 leaves the table
			// alone.
			if (id > 0) {
				ContentResolver resolver = getContentResolver();
				resolver.delete(DOCUMENT_URI, "_id = " + id, null);
			}

			// Only a client already cached for that account can be told to stop; otherwise only
			// the row deletion takes effect.
			if (services != null && services.containsKey(apiKey)) {
				service = services.get(apiKey);
				service.cancelUpload();
			}
		} else if (action.equals(ACTION_CREATE_FOLDER)) {
			String serviceType = intent.getStringExtra("service_type");
			String folderId = intent.getStringExtra("parent_id");
			String folderName = intent.getStringExtra("document_name");
			int accountId = intent.getIntExtra("account_id", 0);
			service = findOrCreateService(serviceType, accountId);
			if (service != null) {
				accountId = service.getServiceInfo().id;
				services.put(accountId, service);
				service.createFolder(folderId, folderName);
			}
		} else if (action.equals(ACTION_RENAME_ITEM)) {

			String serviceType = intent.getStringExtra("service_type");
			String parentId = intent.getStringExtra("parent_id");
			String documentId = intent.getStringExtra("document_id");
			String newName = intent.getStringExtra("document_name");
			int accountId = intent.getIntExtra("account_id", 0);
			service = findOrCreateService(serviceType, accountId);
			if (service != null) {
				accountId = service.getServiceInfo().id;
				services.put(accountId, service);
				service.renameItem(parentId, documentId, newName);
			}
		} else if (action.equals(ACTION_DELETE_ITEMS)) {
			String serviceType = intent.getStringExtra("service_type");
			int accountId = intent.getIntExtra("account_id", 0);
			String parentId = intent.getStringExtra("parent_id");
			// document_id carries an array of ids here, all under parent_id.
			String[] documentIds = intent.getStringArrayExtra("document_id");
			service = findOrCreateService(serviceType, accountId);
			if (service != null) {
				accountId = service.getServiceInfo().id;
				services.put(accountId, service);
				service.deleteItems(parentId, documentIds);
			}
		} else if (action.equals(ACTION_MOVE_ITEMS)) {
			String serviceType = intent.getStringExtra("service_type");
			int accountId = intent.getIntExtra("account_id", 0);
			String parentId = intent.getStringExtra("parent_id");
			String moveToId = intent.getStringExtra("move_to_folderid");
			String[] documentIds = intent.getStringArrayExtra("document_id");
			service = findOrCreateService(serviceType, accountId);
			if (service != null) {
				accountId = service.getServiceInfo().id;
				services.put(accountId, service);
				service.moveItems(parentId, moveToId, documentIds);
			}
		} else if (action.equals(ACTION_ENQUEUE_UPLOADS)) {
			String serviceType = intent.getStringExtra("service_type");
			int accountId = intent.getIntExtra("account_id", 0);
			String folderId = intent.getStringExtra("move_to_folderid");
			// For uploads the document_id and document_name extras carry parallel arrays of local
			// paths and target names, placed in the folder given by move_to_folderid.
			String[] localPaths = intent.getStringArrayExtra("document_id");
			String[] fileNames = intent.getStringArrayExtra("document_name");
			service = findOrCreateService(serviceType, accountId);
			if (service != null) {
				accountId = service.getServiceInfo().id;
				services.put(accountId, service);
				service.enqueueUploads(folderId, localPaths, fileNames);
			}
		} else if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
			// Unlike the other client actions this never creates a client; an account without a
			// cached one is ignored.
			int accountId = intent.getIntExtra("account_id", 0);
			if (services != null && services.containsKey(accountId)) {
				service = services.get(accountId);
				service.cancelDownload();
			}
		} else if (action.equals(ACTION_SYNC_OPENED_FILE)) {
			if (intent != null) {
				String localPath = intent.getStringExtra("local_path");
				// -1 marks a missing page extra, so the sync runs only when both path and page
				// were supplied.
				int page = intent.getIntExtra("document_focused_page", -1);
				if (localPath != null && page >= 0) {
					// The account id is derived from the local path itself, and only a cached
					// client is used.
					int apiKey = CloudFileUtils.getLocalId(localPath);
					if (services != null && services.containsKey(apiKey)) {
						service = services.get(apiKey);
						service.openFile(localPath, page);
						String folder = CloudFileUtils.getParentDir(localPath);
						// A file whose parent folder is a temporary one also kicks the upload
						// queue, reusing this intent's task_id and update_wificheck extras.
						if (CloudFileUtils.isTempFile(folder)) {
							resumeUploads(intent);
						}
					}
				}
			}
		} else if (action.equals(ACTION_SEARCH)) {
			String serviceType = intent.getStringExtra("service_type");
			int accountId = intent.getIntExtra("account_id", 0);
			String searchText = intent.getStringExtra("searchText");
			service = findOrCreateService(serviceType, accountId);
			if (service != null) {
				accountId = service.getServiceInfo().id;
				services.put(accountId, service);
				service.search(searchText);
			}
		} else if (action.equals(ACTION_CHECK_PERMISSION)) {
			int taskId = intent.getIntExtra("task_id", 0);
			// Runs on the AsyncTask serial executor, while the license fetch below uses the thread
			// pool, so the two do not wait on each other.
			new PermissionCheckTask(this, taskId).execute();
		} else if (action.equals(ACTION_FETCH_LICENSE)) {
			// No fetch is attempted when no license info is stored.
			if (CloudHelper.getLicenseInfo(this) != null) {
				int taskId = intent.getIntExtra("task_id", 0);
				new LicenseTask(this, taskId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else if (action.equals(ACTION_RESTART_SERVICES)) {
			restartAllServices();
		}

		// The service is not stopped after an action, so it stays available for the callbacks and
		// observers.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// Every cached client is released before the map is dropped; the null map makes later
		// callbacks skip their loops.
		if (services != null) {
			Iterator<Integer> i = services.keySet().iterator();
			while (i != null && i.hasNext()) {
				Integer id = i.next();
				services.get(id).release();
			}
			services.clear();
			services = null;
		}

		// Observers are unregistered so the resolver no longer calls into a destroyed service.
		if (uploadObserver != null) {
			getContentResolver().unregisterContentObserver(uploadObserver);
			uploadObserver = null;
		}
		if (openedDocumentObserver != null) {
			getContentResolver().unregisterContentObserver(openedDocumentObserver);
			openedDocumentObserver = null;
		}

		super.onDestroy();
	}

	/**
	 * Returns the cached client for accountId and removes it from services, so the caller owns it
	 * and must put it back to keep it cached. With no cached client it builds one from the type
	 * name; a null name, an account id of 0 or less, or an unknown name returns null. Passing null
	 * as the name therefore only looks in the cache, which the upload and download paths do before
	 * reading the account's service_type.
	 */
	private OnlineService findOrCreateService(String serviceName, int accountId) {
		if (services != null && services.size() > 0) {
			if (services.containsKey(accountId)) {
				OnlineService service = services.get(accountId);
				services.remove(accountId);
				return service;
			}
		}

		if (serviceName != null && accountId > 0) {
			// The string switch compares the exact type names stored in the account table; any
			// other spelling falls through to null.
			switch (serviceName) {
			case "Dropbox":
				return new DropboxService(this, accountId, this);
			case "Google Drive":
				return new GoogleDriveService(this, accountId, this);
			case "Box":
				return new BoxService(this, accountId, this);
			case "OneDrive":
				return new OneDriveService(this, accountId, this);
			case "Yandex":
				return new YandexService(this, accountId, this);
			case "Netffice 24":
				return new Netffice24Service(this, accountId, this);
			}
		}

		return null;
	}

	/**
	 * Created while the service is constructed on the main thread, so its messages run on the same
	 * thread as onStartCommand and the observers' onChange calls.
	 */
	private Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			// Carries the row id and Wi-Fi flag posted by the debounced requests in
			// onStartCommand, resumeUploads and the busy-file retry.
			case MSG_PROCESS_UPLOAD_TASK: {
				Bundle bundle = msg.getData();
				int docId = bundle.getInt("_id");
				boolean wifiCheck = bundle.getBoolean("update_wificheck");
				processUploadQueue(docId, wifiCheck);
				break;
			}
			// Polling loop: while the opened-document table has rows, clients sync opened files
			// and the check repeats every 10 seconds; an empty table ends the loop until
			// OpenedDocumentObserver starts it again.
			case MSG_QUERY_OPENED_FILES: {
				Uri uri = OPENED_DOCUMENT_URI;
				ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(uri, null, null, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					syncServiceTasks(CloudService.this);
					handler.sendEmptyMessageDelayed(MSG_QUERY_OPENED_FILES, 10000);
				}
				if (cursor != null)
					cursor.close();
				break;
			}
			}
		}
	};

	/**
	 * Starts at most one pending upload and does nothing without a network. A held upload blocks
	 * the queue unless docId names it or its row is in state 3, which is reset to 0 so it is taken
	 * again; a held id whose row is gone is cleared. Rows of loding_type 1 in state 0 are then
	 * walked: unusable rows are deleted, busy files schedule a retry, and the first row with a
	 * client opens the size-limit dialog, starts through yesWifi, or is set to state 3 behind a
	 * Wi-Fi confirmation dialog.
	 */
	private void processUploadQueue(int docId, boolean wifiCheck) {
		Cursor cursor;
		boolean shouldRetry = false;

		if (!CloudFileUtils.isNetworkReady(this)) {
			return;
		}

		// another upload is held; it blocks the queue unless it was cancelled
		if (uploadingDbId > 0 && docId != uploadingDbId) {
			cursor = getContentResolver().query(DOCUMENT_URI, null, "_id = " + uploadingDbId, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int state = cursor.getInt(cursor.getColumnIndex("loding_state"));
				// Any state other than 3 means the held upload is still in progress, so this pass
				// gives up. Example: uploadingDbId 12 in state 1 with docId 0 returns here; in
				// state 3, row 12 is reset to 0 and can be picked up below.
				if (state != 3) {
					if (cursor != null)
						cursor.close();
					return;
				}
				CloudFileUtils.setLodingState(this, uploadingDbId, 0);
			}

			uploadingDbId = 0;

			if (cursor != null)
				cursor.close();
		}

		// Only upload rows (loding_type 1) waiting in state 0 are considered; rows moved to 2 or 3
		// elsewhere stay out until reset.
		String selection = "loding_type = 1 AND loding_state = 0";
		cursor = getContentResolver().query(DOCUMENT_URI, null, selection, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int apiKey = cursor.getInt(cursor.getColumnIndex("account_id"));
				String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
				String documentId = cursor.getString(cursor.getColumnIndex("document_id"));
				String fileName = cursor.getString(cursor.getColumnIndex("document_name"));

				String editorPackage = cursor.getString(cursor.getColumnIndex("edit_packagename"));
				String parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
				// A row without a local path can never be uploaded, so it is removed.
				if (localPath == null) {
					uploadingDbId = 0;
					getContentResolver().delete(DOCUMENT_URI, "_id = " + id, null);
				} else {
					File file = new File(localPath);
					if (!file.exists()) {
						uploadingDbId = 0;
						// A missing file removes the row, except when document_id is "new", in
						// which case the row is kept.
						if (!documentId.equals("new")) {
							getContentResolver().delete(DOCUMENT_URI, "_id = " + id, null);
						}
					} else if (CloudFileUtils.isFileBusy(this, localPath, 0)) {
						uploadingDbId = 0;
						shouldRetry = true;
					} else {
						// The null name makes this a cache lookup only; on a miss the account's
						// service_type is read to build a client.
						OnlineService service = findOrCreateService(null, apiKey);
						if (service != null) {
							services.put(apiKey, service);
						} else {
							ContentResolver resolver = getContentResolver();
							String where = "_id = " + apiKey;
							Cursor accountCursor = resolver.query(ACCOUNT_URI, new String[] { "service_type" }, where, null, null);
							if (accountCursor != null && accountCursor.getCount() > 0) {
								accountCursor.moveToFirst();
								String serviceType = accountCursor.getString(accountCursor.getColumnIndex("service_type"));
								service = findOrCreateService(serviceType, apiKey);
								services.put(apiKey, service);
							}
							if (accountCursor != null)
								accountCursor.close();
						}

						if (service != null) {
							// Files at or above OnlineService.MAX_FILE_SIZE are not uploaded here;
							// the row is held and a dialog activity receives its id, document id,
							// path and editor package.
							if (file.length() >= OnlineService.MAX_FILE_SIZE) {
								uploadingDbId = id;
								Intent intent = new Intent(this, CloudMaxUploadDialogActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("_id", uploadingDbId);
								intent.putExtra("document_id", documentId);
								intent.putExtra("local_path", localPath);
								intent.putExtra("edit_packagename", editorPackage);
								startActivity(intent);
							} else {
								uploadingDbId = id;

								// With wifiCheck false the upload starts on any network;
								// otherwise, off Wi-Fi, the row moves to state 3 and a
								// confirmation dialog gets its id, while uploadingDbId stays set
								// and blocks the queue.
								if (!wifiCheck || CloudFileUtils.isWifiConnected(this)) {
									yesWifi(documentId, service, localPath, apiKey, parentId, editorPackage, fileName);
								} else {
									CloudFileUtils.setLodingState(this, uploadingDbId, 3);

									Intent confirmIntent = new Intent(this, CloudWifiConfirmDialogActivity.class);
									confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									confirmIntent.putExtra("_id", uploadingDbId);
									startActivity(confirmIntent);
								}
							}
							// Leaves the loop after the first row handed to a client, which keeps
							// a single upload in flight.
							break;
						} else {
							// An account that no longer yields a client has its row deleted.
							uploadingDbId = 0;
							getContentResolver().delete(DOCUMENT_URI, "_id = " + id, null);
						}
					}
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		// The retry repeats the same docId and Wi-Fi flag after one second.
		if (shouldRetry) {
			Message msg = new Message();
			msg.what = MSG_PROCESS_UPLOAD_TASK;
			Bundle bundle = new Bundle();
			bundle.putInt("_id", docId);
			bundle.putBoolean("update_wificheck", wifiCheck);
			msg.setData(bundle);
			handler.sendMessageDelayed(msg, 1000);
		}
	}

	/**
	 * Starts one upload: clears the cancel flag, makes sure the notification manager and its
	 * channel exist, posts a progress notification for the file and hands the row to the client.
	 * The manager and channel are created once and kept; a new builder is made for every upload.
	 */
	private void yesWifi(String documentId, OnlineService service, String localPath, int apiKey, String parentId, String editorPackage, String fileName) {
		uploadCancelled = false;
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// N_MR1 is API 25, so this branch runs on API 26 and later, where a notification must
			// name a channel.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
				NotificationChannel channel = new NotificationChannel("CloudService_Notification", "CloudService", NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableLights(false);
				channel.enableVibration(false);
				channel.setShowBadge(false);
				notificationManager.createNotificationChannel(channel);
			}
		}

		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1)
			notificationBuilder = new Notification.Builder(this, "CloudService_Notification");
		else
			notificationBuilder = new Notification.Builder(this);

		// Dismissing the notification fires this back at the service as ACTION_CANCEL_UPLOAD with
		// the row and account ids; FLAG_CANCEL_CURRENT replaces an earlier pending intent with
		// request code 0, so the extras describe this upload.
		Intent clickIntent = new Intent(ACTION_CANCEL_UPLOAD);
		clickIntent.putExtra("upload_dbid", uploadingDbId);
		clickIntent.putExtra("upload_apikey", apiKey);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
		notificationBuilder.setContentTitle(fileName);
		// Progress runs on a 0 to 1000 scale, the same scale onUploadProgress expects.
		notificationBuilder.setProgress(1000, 0, false);
		notificationBuilder.setContentText(service.getServiceInfo().name);
		notificationBuilder.setContentInfo("0%");
		notificationBuilder.setDeleteIntent(pendingIntent);

		// A random id keeps this notification apart from the completion notices, which get their
		// own ids.
		notificationId = (new Random()).nextInt();
		notificationManager.notify(notificationId, notificationBuilder.build());

		// setOngoing is applied after the first notify, so it takes effect from the next progress
		// update, which rebuilds the notification.
		if (service.getServiceInfo().name.equals("OneDrive")) {
			notificationBuilder.setOngoing(true);
		}

		// The row id passed here is the uploadingDbId that onUploadFinished later clears.
		service.startUpload(uploadingDbId, localPath, parentId, documentId, fileName, editorPackage);
	}

	/**
	 * Restarts uploads after an editor or sync request. If an upload is held, a row in state 3 is
	 * reset to 0 and the method returns, any other existing row returns as well, and a held id
	 * whose row is gone is cleared. Otherwise the first upload row whose file exists, is not busy
	 * and is not in state 2 is matched against the intent's task_id: a match schedules processing
	 * of that row one second later, a different task sets the row to state 2.
	 */
	private void resumeUploads(Intent intent) {
		Cursor cursor;
		if (!CloudFileUtils.isNetworkReady(this)) {
			return;
		}

		// an upload is held; a cancelled one is reset, otherwise nothing is resumed
		if (uploadingDbId > 0) {
			cursor = getContentResolver().query(DOCUMENT_URI, null, "_id = " + uploadingDbId, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int state = cursor.getInt(cursor.getColumnIndex("loding_state"));
				if (state == 3) {
					CloudFileUtils.setLodingState(this, uploadingDbId, 0);
					cursor.close();
					return;
				}
				if (cursor != null)
					cursor.close();
				return;
			}

			uploadingDbId = 0;

			if (cursor != null)
				cursor.close();
		}

		// task_id defaults to 0 and is also passed to isFileBusy, whereas processUploadQueue
		// always passes 0.
		int taskId = intent.getIntExtra("task_id", 0);
		// Upload rows in every state are read here; state 2 rows are skipped further down.
		String selection = "loding_type = 1";
		cursor = getContentResolver().query(DOCUMENT_URI, null, selection, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int apiKey = cursor.getInt(cursor.getColumnIndex("account_id"));
				int state = cursor.getInt(cursor.getColumnIndex("loding_state"));
				String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
				int docTaskId = cursor.getInt(cursor.getColumnIndex("task_id"));

				if (localPath == null) {
					uploadingDbId = 0;
					getContentResolver().delete(DOCUMENT_URI, "_id = " + id, null);
				} else {
					File file = new File(localPath);
					if (!file.exists()) {
						uploadingDbId = 0;
						getContentResolver().delete(DOCUMENT_URI, "_id = " + id, null);
					} else if (CloudFileUtils.isFileBusy(this, localPath, taskId)) {
						uploadingDbId = 0;
					} else if (state != 2) {
						OnlineService service = findOrCreateService(null, apiKey);
						if (service != null) {
							services.put(apiKey, service);
						} else {
							ContentResolver resolver = getContentResolver();
							String where = "_id = " + apiKey;
							Cursor accountCursor = resolver.query(ACCOUNT_URI, new String[] { "service_type" }, where, null, null);
							if (accountCursor != null && accountCursor.getCount() > 0) {
								accountCursor.moveToFirst();
								String serviceType = accountCursor.getString(accountCursor.getColumnIndex("service_type"));
								service = findOrCreateService(serviceType, apiKey);
								services.put(apiKey, service);
							}
							if (accountCursor != null)
								accountCursor.close();
						}

						if (service != null) {
							// Example: intent task_id 7 and a row whose task_id is 7 schedules
							// processing for that row; a row of task 9 is set to state 2, which
							// keeps processUploadQueue from taking it since it only takes state 0.
							if (taskId == docTaskId) {
								// 0x6e and 110 both equal MSG_PROCESS_UPLOAD_TASK, so this
								// replaces any pending queue pass with one aimed at this row.
								handler.removeMessages(0x6e);
								Message msg = new Message();
								msg.what = 110;
								Bundle bundle = new Bundle();
								boolean wifiCheck = intent.getBooleanExtra("update_wificheck", true);
								bundle.putInt("_id", id);
								bundle.putBoolean("update_wificheck", wifiCheck);
								msg.setData(bundle);
								handler.sendMessageDelayed(msg, 1000);
							} else {
								CloudFileUtils.setLodingState(CloudService.this, id, 2);
							}
							break;
						} else {
							uploadingDbId = 0;
							getContentResolver().delete(DOCUMENT_URI, "_id = " + id, null);
						}
					}
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Signs out and releases a client for every account row; since findOrCreateService removes
	 * cached clients, each listed account's client leaves services and later actions build new
	 * ones.
	 */
	private void restartAllServices() {
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(ACCOUNT_URI, new String[] { "_id", "service_type" }, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				int apiKey = cursor.getInt(cursor.getColumnIndex("_id"));
				String serviceType = cursor.getString(cursor.getColumnIndex("service_type"));
				OnlineService service = findOrCreateService(serviceType, apiKey);
				if (service != null) {
					service.signOut();
					service.release();
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
	}

	@Override
	public final boolean isUploadCancelled() {
		return uploadCancelled;
	}

	@Override
	public final void onWifiStateChanged(boolean wifiOn) {

	}

	@Override
	public final void onUploadFinished(int result, String fileName) {

		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
			notificationId = 0;
			notificationBuilder = null;
		}
		uploadingDbId = 0;
		if (result == 0) {
			if (notificationManager != null) {
				Intent intent = new Intent();
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				Notification notification;

				if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1){
					notification = new Notification.Builder(this, "CloudService_Notification")
							.setSmallIcon(R.drawable.notification_cloud)
							.setContentTitle(fileName)
							.setContentText(getText(R.string.upload_complete))
							.setAutoCancel(true)
							.setContentIntent(pendingIntent)
							.setStyle(new Notification.BigTextStyle().bigText(getText(R.string.upload_complete)))
							.build();
				}else{
					Notification.Builder notificationBuilder = new Notification.Builder(this);
					notification = notificationBuilder
							.setSmallIcon(R.drawable.notification_cloud)
							.setContentTitle(fileName)
							.setContentText(getText(R.string.upload_complete))
							.setAutoCancel(true)
							.setContentIntent(pendingIntent)
							.setStyle(new Notification.BigTextStyle().bigText(getText(R.string.upload_complete)))
							.build();
				}

				// The id comes from the hash of a fresh Random object, apart from the progress
				// notification's id.
				notificationManager.notify(new Random().hashCode(), notification);
			}
		} else if (result == 2) {
			if (notificationManager != null) {
				Intent intent = new Intent();
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				Notification notification;
				if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1){
					notification = new Notification.Builder(this, "CloudService_Notification")
							.setSmallIcon(R.drawable.notification_cloud)
							.setContentTitle(fileName)
							.setContentText(getText(R.string.upload_fail))
							.setAutoCancel(true)
							.setContentIntent(pendingIntent)
							.setStyle(new Notification.BigTextStyle().bigText(getText(R.string.upload_fail)))
							.build();
				}else{
					Notification.Builder notificationBuilder = new Notification.Builder(this);
					notification = notificationBuilder
							.setSmallIcon(R.drawable.notification_cloud)
							.setContentTitle(fileName)
							.setContentText(getText(R.string.upload_fail))
							.setAutoCancel(true)
							.setContentIntent(pendingIntent)
							.setStyle(new Notification.BigTextStyle().bigText(getText(R.string.upload_fail)))
							.build();
				}
				notificationManager.notify(new Random().hashCode(), notification);
			}
		}
		// docId 0 matches no held row and wifiCheck false lets the next upload start on any
		// network without the Wi-Fi dialog.
		processUploadQueue(0, false);

		// uploadingDbId still 0 means the pass started nothing, so clients are asked to send their
		// document data.
		if (uploadingDbId == 0 && services != null) {
			Iterator<Integer> i = services.keySet().iterator();
			while (i != null && i.hasNext()) {
				Integer id = i.next();
				OnlineService service = services.get(id);
				service.uploadDocumentData();
			}
		}
	}

	@Override
	public final void onUploadProgress(float progress) {

		if (notificationBuilder != null && notificationManager != null) {
			NumberFormat numberFormatter = NumberFormat.getPercentInstance();
			numberFormatter.setMaximumFractionDigits(0);
			if (numberFormatter != null) {
				String progressFormat = numberFormatter.format(progress / 1000.0);
				SpannableString content = new SpannableString(progressFormat);
				// The percentage is shown in bold in the notification's info area.
				content.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				notificationBuilder.setContentInfo(content);
			}
			notificationBuilder.setProgress(1000, (int) progress, false);
			notificationManager.notify(notificationId, notificationBuilder.build());
		}

	}

	/**
	 * Static helper that asks every cached client to sync its opened files; called from the
	 * polling loop and OpenedDocumentObserver.
	 */
	private static void syncServiceTasks(CloudService service) {
		if (service.services != null) {
			Iterator<Integer> i = service.services.keySet().iterator();
			while (i != null && i.hasNext()) {
				Integer id = i.next();
				OnlineService onlineService = service.services.get(id);
				onlineService.checkOpenedDocuments();
			}
		}
	}

	/**
	 * Hands waiting downloads (loding_type 0, state 0) to their clients: the client comes from the
	 * cache or is built from the account's service_type, the row is registered as a task and
	 * downloadFile starts. A row without local_path gets one built under the cache root's
	 * per-account folder; if none can be built the row is set to state 8.
	 */
	private static void registerPendingTransfers(CloudService service) {
		String selection = "loding_type = 0";
		Cursor cursor = service.getContentResolver().query(DOCUMENT_URI, null, selection, null, null);

		// On API 21 and later the foreground and visible process ids are gathered; earlier
		// versions refresh process state through CloudHelper instead.
		if (Build.VERSION.SDK_INT > 20) {
			ActivityManager manager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
			List<Integer> runningPids = new ArrayList<>();
			List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
					runningPids.add(info.pid);
				}
			}
		} else {
			CloudHelper.refreshProcessState(service);
		}

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int state = cursor.getInt(cursor.getColumnIndex("loding_state"));

				if (state == 0) {
					int apiKey = cursor.getInt(cursor.getColumnIndex("account_id"));
					String fullPath = cursor.getString(cursor.getColumnIndex("local_path"));
					String documentId = cursor.getString(cursor.getColumnIndex("document_id"));
					String fileName = cursor.getString(cursor.getColumnIndex("document_name"));
					String parentId = cursor.getString(cursor.getColumnIndex("parent_id"));

					OnlineService onlineService = service.findOrCreateService(null, apiKey);
					if (onlineService != null) {
						service.services.put(apiKey, onlineService);
					} else {
						Uri resource = ACCOUNT_URI;
						ContentResolver resolver = service.getContentResolver();
						String where = "_id = " + apiKey;
						Cursor accountCursor = resolver.query(resource, new String[] { "service_type" }, where, null, null);
						if (accountCursor != null && accountCursor.getCount() > 0) {
							accountCursor.moveToFirst();
							String serviceType = accountCursor.getString(accountCursor.getColumnIndex("service_type"));
							onlineService = service.findOrCreateService(serviceType, apiKey);
							service.services.put(apiKey, onlineService);
						}
						if (accountCursor != null) {
							accountCursor.close();
						}
					}

					if (onlineService != null) {
						onlineService.registerTask(id);

						if (fullPath == null) {
							// Example: for account 4 the path is built from <cache root>/4, the
							// parent id and the file name.
							fullPath = OnlineService.buildLocalPath(CloudFileUtils.getCacheRoot(service) + "/" + apiKey, parentId, fileName);
						}
						if (fullPath != null) {
							onlineService.downloadFile(id, fullPath, documentId);
						} else {
							CloudFileUtils.setLodingState(service, id, 8);
						}
					}
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Returns at once when no client is cached. Rows of loding_type 2 in state 0 go to their
	 * account's client through addTask, or to handleMissingService when none is cached. Then
	 * each client's task ids are checked against the table: state 6 resumes an upload, state 3
	 * cancels the task, and ids with no row are removed from the client.
	 */
	private static void resumePendingTransfers(CloudService service) {
		if (service.services == null || service.services.size() == 0) {
			return;
		}

		String selection = "loding_type = 2 AND loding_state = 0";
		Cursor cursor = service.getContentResolver().query(DOCUMENT_URI, null, selection, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int apiKey = cursor.getInt(cursor.getColumnIndex("account_id"));
				String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
				String documentId = cursor.getString(cursor.getColumnIndex("document_id"));

				// Never creates a client; rows of uncached accounts go to
				// CloudFileUtils.handleMissingService.
				if (service.services.containsKey(apiKey)) {
					OnlineService onlineService = service.services.get(apiKey);
					onlineService.addTask(id, localPath, documentId);
				} else {
					CloudFileUtils.handleMissingService(service, id, documentId);
				}

			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		Iterator<Integer> i = service.services.keySet().iterator();
		while (i != null && i.hasNext()) {
			Integer key = i.next();
			OnlineService onlineService = service.services.get(key);
			if (onlineService != null) {
				Iterator<Integer> j = onlineService.getTaskIds();
				// Ids whose rows are gone are collected and removed only after the iterator is
				// done, so the client's tasks are not changed while they are walked.
				ArrayList<Integer> invalidTasks = new ArrayList<Integer>();
				while (j != null && j.hasNext()) {
					Integer id = j.next();
					cursor = service.getContentResolver().query(DOCUMENT_URI, new String[] { "loding_state", "local_path", "document_id" }, "_id = " + id, null, null);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						int lodingState = cursor.getInt(cursor.getColumnIndex("loding_state"));
						String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
						String documentId = cursor.getString(cursor.getColumnIndex("document_id"));
						if (onlineService != null) {
							// Other states leave the task as it is.
							switch (lodingState) {
							case 6:
								onlineService.resumeUpload(id, localPath, documentId);
								break;
							case 3:
								onlineService.cancelTask(id);
								break;
							}
						}
					} else {
						invalidTasks.add(id);
					}
					if (cursor != null)
						cursor.close();
				}

				if (invalidTasks.size() > 0) {
					for (int k = 0; k < invalidTasks.size(); k++) {
						onlineService.removeTask(invalidTasks.get(k));
					}
					invalidTasks.clear();
				}
			}
		}

	}

	/**
	 * Reacts to any change under DOCUMENT_URI; registerPendingTransfers runs first because it may
	 * add clients to services, and resumePendingTransfers returns early when that map is empty.
	 */
	final class UploadObserver extends ContentObserver {

		public UploadObserver() {
			// new Handler() binds to the looper of the thread running onCreate, so onChange is
			// delivered on the main thread.
			super(new Handler());
		}

		@Override
		public final void onChange(boolean selfChange) {
			registerPendingTransfers(CloudService.this);
			resumePendingTransfers(CloudService.this);
		}

	}

	/**
	 * Watches the opened-document table: for each row with opened_type 0 a client is created for
	 * the account derived from its local path when none is cached, and the 10-second polling loop
	 * starts unless already pending. An empty result stops the loop.
	 */
	final class OpenedDocumentObserver extends ContentObserver {

		public OpenedDocumentObserver() {
			super(new Handler());
		}

		@Override
		public final void onChange(boolean selfChange) {
			Uri uri = OPENED_DOCUMENT_URI;
			String selection = "opened_type = 0";
			Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
					int apiKey = CloudFileUtils.getLocalId(localPath);
					if (services != null && !services.containsKey(apiKey)) {
						// OnlineService.createService is called here rather than
						// findOrCreateService, so cached clients are not taken out of the map.
						OnlineService service = OnlineService.createService(CloudService.this, apiKey, CloudService.this);
						if (service != null) {
							services.put(apiKey, service);
						}
					}
				} while (cursor.moveToNext());

				// hasMessages keeps a second loop from starting while one is already scheduled.
				if (!handler.hasMessages(MSG_QUERY_OPENED_FILES)) {
					syncServiceTasks(CloudService.this);
					handler.sendEmptyMessageDelayed(MSG_QUERY_OPENED_FILES, 10000);
				}
			} else if (handler != null) {
				handler.removeMessages(MSG_QUERY_OPENED_FILES);
			}
			if (cursor != null)
				cursor.close();
		}

	}

	/**
	 * Checks the primary account's session and product permission off the main thread, stores the
	 * server reply in the account table, and posts a notification when a message was recorded.
	 */
	final class PermissionCheckTask extends AsyncTask<Void, Void, Boolean> {

		Context context;
		int taskId;
		/**
		 * Set by checkPermission when the reply's code differs from the success code or an
		 * exception is caught; read by onPostExecute.
		 */
		String errorMessage;
		NetfficePermissionData permissionData;

		public PermissionCheckTask(Context context, int taskId) {
			this.context = context;
			this.taskId = taskId;
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			return checkPermission();
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A false result, from a failed session check or a revoked permission, posts nothing;
			// true with no message means success.
			if (result && errorMessage != null) {
				if (notificationManager == null) {
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
						NotificationChannel channel = new NotificationChannel("CloudService_Notification", "CloudService", NotificationManager.IMPORTANCE_DEFAULT);
						channel.enableLights(false);
						channel.enableVibration(false);
						channel.setShowBadge(false);
						notificationManager.createNotificationChannel(channel);
					}
				}
				Intent intent = new Intent();
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				Notification notification;
				long[] none = new long[] {};
				Notification.Builder builder;
				if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1)
					builder = new Notification.Builder(CloudService.this, "CloudService_Notification");
				else
					builder = new Notification.Builder(CloudService.this);

				builder.setSmallIcon(R.drawable.notification_cloud).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_cloud))
						.setContentTitle(getText(R.string.IDS_AppTitle)).setContentIntent(pendingIntent).setVibrate(none).setPriority(1)
						.setAutoCancel(true);
				// One server code gets a notice with two web-page actions, added only above API
				// 19; any other message is shown as the generic license error followed by the
				// message.
				if (permissionData != null && permissionData.code != null && permissionData.code.equals("02.008")) {
					String message = getText(R.string.netffice_dlg_slot_over_message).toString();
					builder.setStyle(new Notification.BigTextStyle().bigText(message));
					builder.setContentTitle(getText(R.string.netffice_dlg_slot_over));
					Intent intent1 = new Intent("android.intent.action.VIEW", Uri.parse("https://www.cloudoffice.example"));
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
					if (Build.VERSION.SDK_INT > 19)
						builder.addAction(new Notification.Action(android.R.drawable.ic_menu_info_details, getText(R.string.netffice_dlg_goto_netffice), pi));
					Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("https://www.cloudoffice.example/plans"));
					PendingIntent pip = PendingIntent.getActivity(getApplicationContext(), 0, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
					if (Build.VERSION.SDK_INT > 19)
						builder.addAction(new Notification.Action(android.R.drawable.ic_menu_info_details, getText(R.string.netffice_dlg_goto_count_device), pip));
				} else {
					String message = getText(R.string.tfc_get_license_error).toString();
					message += "\n\n" + errorMessage;
					SpannableStringBuilder finalMessage = new SpannableStringBuilder();
					finalMessage.append(message);
					finalMessage.setSpan(new ForegroundColorSpan(Color.GRAY), message.length() - errorMessage.length(), message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setContentText(message);
					builder.setStyle(new Notification.BigTextStyle().bigText(message));
				}
				notification = builder.build();
				notificationManager.notify(new Random().hashCode(), notification);
			}
		}

		/**
		 * Reads the primary account; without one it returns true with no message. A
		 * ThinkFreeException from the session check revokes and resets the license and returns
		 * false. Otherwise it sends a product auth request with the encoded ANDROID_ID and parses
		 * the JSON reply.
		 */
		private Boolean checkPermission() {
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(ACCOUNT_URI, null, "primary_account = 1", null, null);
			AccountInfo cloudAccount = null;
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				cloudAccount = new AccountInfo();
				cloudAccount.id = cursor.getInt(cursor.getColumnIndex("_id"));
				cloudAccount.serverUrl = cursor.getString(cursor.getColumnIndex("server_url"));
				cloudAccount.sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
			}
			if (cursor != null)
				cursor.close();

			if (cloudAccount != null) {
				try {
					// Only the exception matters here; the returned user name is not kept.
					ThinkFreeOnlineUtils.getUserName(cloudAccount.serverUrl, cloudAccount.sessionId);
				} catch (ThinkFreeException e) {
					CloudHelper.revokeLicense(context);
					CloudHelper.resetLicense(context);
					return false;
				}
			}

			if (cloudAccount != null) {
				String deviceAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				if (deviceAndroidId != null) {
					try {
						String deviceId = CloudHelper.encodeDeviceId(deviceAndroidId);
						String result = ThinkFreeOnlineUtils.requestProductAuth(cloudAccount, deviceId, "02", "5");
						permissionData = (NetfficePermissionData) new NetfficePermissionData().fromJson(result);
						// && binds tighter than ||, so either permission "3" or code "01.003",
						// compared ignoring case, revokes the license.
						if (permissionData.permission != null && permissionData.permission.equals("3") || permissionData.code.equalsIgnoreCase("01.003")) {
							CloudHelper.revokeLicense(context);
							CloudHelper.resetLicense(context);
							return false;
						} else {
							// The raw reply and the update time are stored in this branch; user id
							// and plan only for code "01.000".
							ContentValues values = new ContentValues();
							if (permissionData.code.equals("01.000")) {
								values.put("user_id", permissionData.permission);
								values.put("user_plan", permissionData.account_plan);
							}
							values.put("update_time", System.currentTimeMillis());
							values.put("permission_data", result);
							String selection = "_id = " + cloudAccount.id;
							resolver.update(ACCOUNT_URI, values, selection, null);
							// The task is marked done even when the code is not the success code;
							// that code then becomes the notification message.
							CloudHelper.markTaskDone(context, taskId);
							if (!permissionData.code.equals("01.000")) {
								errorMessage = permissionData.code;
							}
						}
					} catch (Exception e) {
						// Any exception from the request, parsing or update ends here, and its
						// message becomes the notification text.
						e.printStackTrace();
						errorMessage = e.getMessage();
					}
				}
			}
			return true;
		}
	}

	/**
	 * Fetches the license on the thread pool; a 200 status marks the task done, anything else
	 * resets the license and posts a notification whose text and action depend on the status.
	 */
	final class LicenseTask extends AsyncTask<Void, Void, Integer> {

		Context context;
		int taskId;
		String errorMessage;

		public LicenseTask(Context context, int taskId) {
			this.context = context;
			this.taskId = taskId;
		}

		@Override
		protected final Integer doInBackground(Void... params) {
			return fetchLicense();
		}

		@Override
		protected final void onPostExecute(Integer result) {
			// The result is the status from CloudHelper.requestLicense, or 0 when that call threw.
			if (result == 200) {
				CloudHelper.markTaskDone(context, taskId);
			} else {
				CloudHelper.resetLicense(context);
				if (notificationManager == null) {
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
						NotificationChannel channel = new NotificationChannel("CloudService_Notification", "CloudService", NotificationManager.IMPORTANCE_DEFAULT);
						channel.enableLights(false);
						channel.enableVibration(false);
						channel.setShowBadge(false);
						notificationManager.createNotificationChannel(channel);
					}
				}
				Intent intent = new Intent();
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				Notification notification;
				long[] none = new long[] {};
				Notification.Builder builder;
				if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1)
					builder = new Notification.Builder(CloudService.this, "CloudService_Notification");
				else
					builder = new Notification.Builder(CloudService.this);

				builder.setSmallIcon(R.drawable.notification_tfc).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_tfc))
						.setContentTitle(getText(R.string.tfc_login_title)).setContentIntent(pendingIntent).setVibrate(none).setPriority(1).setAutoCancel(true);
				String message = getText(R.string.tfc_get_license_msg).toString();
				// 403 and 471 each add a web-link action on API 20 and later; every other status,
				// including 0, shows the generic error plus the exception message when there is
				// one.
				if (result == 403) {
					Intent intent1 = new Intent("android.intent.action.VIEW", Uri.parse("http://www.office.example"));
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
					if (Build.VERSION.SDK_INT > 19)
						builder.addAction(new Notification.Action(android.R.drawable.ic_menu_info_details, getText(R.string.tfc_goto_store), pi));
				} else if (result == 471) {
					message = getText(R.string.tfc_device_exceeded).toString();
					Intent intent1 = new Intent("android.intent.action.VIEW", Uri.parse("http://connect.office.example"));
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
					if (Build.VERSION.SDK_INT > 19)
						builder.addAction(new Notification.Action(android.R.drawable.ic_menu_info_details, getText(R.string.tfc_go), pi));
				} else {
					message = getText(R.string.tfc_get_license_error).toString();
					if(errorMessage != null){
						message += "\n\n" + errorMessage;
						SpannableStringBuilder finalMessage = new SpannableStringBuilder();
						finalMessage.append(message);
						finalMessage.setSpan(new ForegroundColorSpan(Color.GRAY), message.length() - errorMessage.length(), message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				builder.setContentText(message);
				builder.setStyle(new Notification.BigTextStyle().bigText(message));
				notification = builder.build();
				notificationManager.notify(new Random().hashCode(), notification);
			}
		}

		/**
		 * Returns 0 when requestLicense throws, which onPostExecute treats as a failure and
		 * reports with errorMessage.
		 */
		private Integer fetchLicense() {
			int status = 0;
			try {
				status = CloudHelper.requestLicense(context);
			} catch (Exception e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
			}

			return status;
		}
	}
}
