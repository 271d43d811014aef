/*
 * Connects one saved account to OneDrive through the com.microsoft.live client and mirrors the
 * account's folders, search results and document transfers into the folder cache and task records
 * that OnlineService and CloudFileUtils expose. The constructor renews a session from the stored
 * refresh token. Until liveClient is set, folder loads and upload starts are queued as
 * PendingOperation entries and replayed when the session reports CONNECTED. Almost every remote
 * call runs on its own thread. These threads share liveClient, currentFolder, documentDataId and
 * documentRev, and they stop early once release or signOut has set liveClient to null. Batch
 * transfers run one at a time from downloadQueue, per-task transfers live in pendingTransfers
 * keyed by task id, and only one upload at a time is tracked in currentUploadTask.
 */
package com.lordedor.androidpc.cloud_service.online;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lordedor.androidpc.cloud_service.CloudContinutyConfirm;
import com.lordedor.androidpc.cloud_service.CloudContinutyToast;
import com.lordedor.androidpc.cloud_service.data.CloudConstants;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfoFactory;
import com.lordedor.androidpc.cloud_service.data.CloudFolderInfo;
import com.lordedor.androidpc.cloud_service.data.CloudHelper;
import com.lordedor.androidpc.cloud_service.util.CloudFileUtils;
import com.lordedor.androidpc.cloud_service.xml.DocumentDataInfo;
import com.microsoft.live.Checks;
import com.microsoft.live.Config;
import com.microsoft.live.DeleteRequest;
import com.microsoft.live.JsonBody;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.MoveRequest;
import com.microsoft.live.OverwriteOption;
import com.microsoft.live.PostRequest;
import com.microsoft.live.RefreshTokenRequest;
import com.microsoft.live.TokenRequestRunner;
import com.tf.base.apc.ApcConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OneDriveService extends OnlineService {
	/**
	 * The scopes are joined with single spaces into the token refresh request and copied into
	 * authClient's scope set before the session is renewed.
	 */
	public static final String[] SCOPES = { "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update" };
	public static final String CLIENT_ID = ApcConstants.LIVE_CLIENT_ID;
	/**
	 * Created once in the constructor and reused by signOut to clear the stored tokens and login
	 * cookies. release sets it to null, after which signOut skips its token clearing.
	 */
	private LiveAuthClient authClient;
	/**
	 * Stays null until the session reaches CONNECTED, and is null again after release or signOut.
	 * Every remote operation checks it first, and background threads treat null as the signal to
	 * stop without saving anything.
	 */
	private LiveConnectClient liveClient = null;
	/**
	 * Holds work requested while authInProgress is true. The CONNECTED handler replays the list in
	 * order and then discards it. The field is null whenever nothing is queued.
	 */
	private List<PendingOperation> pendingOperations;
	/**
	 * Per-task transfers keyed by task id. registerTask and addTask fill it, resumeUpload starts
	 * the transfer for an entry, and removeTask or release drop entries.
	 */
	private HashMap<Integer, DownloadTask> pendingTransfers;
	/**
	 * Sequential batch in which only the head entry is in flight. The batch TransferListener
	 * removes the head when it finishes and starts the next entry. The field is set back to null
	 * when the batch ends, and enqueueUploads reads null as meaning that no batch is running.
	 */
	private ArrayList<DownloadTask> downloadQueue;
	/**
	 * Number of entries in the current batch. Appending to a running batch adds to it, and
	 * starting a new batch resets it.
	 */
	private int totalCount;
	/**
	 * Incremented by uploadNext before each entry starts, so reportCompletion always gets the
	 * 1-based position of the entry now in flight.
	 */
	private int completedCount;
	/**
	 * Set only by the constructor when a saved account starts authentication, and cleared when the
	 * session connects. While it is true, loadFolder and startUpload queue their work instead of
	 * dropping it.
	 */
	private boolean authInProgress = false;
	/**
	 * Only one upload is tracked. Each startUpload overwrites these fields, and uploadCallback
	 * reads them when the result arrives, so the callback always acts on the most recently started
	 * upload.
	 */
	private UploadTask currentUploadTask;
	/**
	 * Task id of the upload in currentUploadTask. uploadCallback passes it to CloudFileUtils to
	 * complete the task or change its state.
	 */
	private int currentTaskId;
	/**
	 * Shared by every startUpload call. The three overrides handle, in order, a finished request,
	 * a progress report and a failed request. All three act on currentUploadTask and
	 * currentTaskId.
	 */
	private LiveUploadOperationListener uploadCallback = new LiveUploadOperationListener() {
		@Override
		public void onUploadCompleted(LiveOperation operation) {
			// A response body that contains "error" counts as a failure. If the user cancelled,
			// the local copy is deleted, the task is completed and result 1 is reported. Otherwise
			// the task state becomes 1 and result 2 is reported.
			if (operation.result.has("error")) {
				File file = new File(currentUploadTask.localPath);
				if (callback != null && callback.isCanceled()) {
					CloudFileUtils.deleteLocalFile(context, file);
					CloudFileUtils.completeUploadTask(context, currentTaskId, currentUploadTask.parentId);
					callback.onUploadResult(1, file.getName());
				} else {
					CloudFileUtils.setTaskState(context, currentTaskId, 1);
					if (callback != null) {
						callback.onUploadResult(2, file.getName());
					}
				}
				return;
			}
			// The parent id "new" marks a document that had no remote copy. Its stored
			// DocumentDataInfo is re-keyed to the id the server just assigned, so that data
			// follows the new item.
			if (currentUploadTask.parentId.equals("new")) {
				DocumentDataInfo info = readDocumentDataInfo(currentUploadTask.localPath);
				if (info != null) {
					info.documentId = operation.result.optString("id");
					saveDocumentDataInfo(operation.result.optString("id"), info);
				}
			}
			// Replacing the parent id with the uploaded item's id lets the thread below fetch that
			// item's metadata. It also means completeUploadTask receives the item id instead of
			// the original destination path.
			currentUploadTask.parentId = operation.result.optString("id");
			// 업로드된 파일의 정보를 받아 저장한다.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (liveClient == null || currentUploadTask == null) {
							return;
						}
						// Blocking metadata request, kept off the callback thread. It reads
						// currentUploadTask at run time, so a startUpload issued in the meantime
						// changes which item is fetched.
						JSONObject entity = liveClient.get(currentUploadTask.parentId).result;
						if (entity.has("error")) {
							File file = new File(currentUploadTask.localPath);
							if (callback != null && callback.isCanceled()) {
								CloudFileUtils.deleteLocalFile(context, file);
								CloudFileUtils.completeUploadTask(context, currentTaskId, currentUploadTask.parentId);
								callback.onUploadResult(1, file.getName());
							} else {
								CloudFileUtils.setTaskState(context, currentTaskId, 1);
								if (callback != null) {
									callback.onUploadResult(2, file.getName());
								}
							}
						} else {
							// The server metadata gets the local path and the stored focus page
							// attached before it is saved, so the cached entry links back to the
							// uploaded local file.
							CloudFileInfo fileInfo = CloudFileInfoFactory.fromJsonObject(entity);
							fileInfo.localPath = currentUploadTask.localPath;
							fileInfo.focusPage = getFocusPage(fileInfo.id);
							saveFileInfo(fileInfo);
							CloudFileUtils.completeUploadTask(context, currentTaskId, currentUploadTask.parentId);
							callback.onUploadResult(0, fileInfo.getFileName());
						}
					} catch (LiveOperationException e) {
						e.printStackTrace();
					}
				}
			}).start();
			// The request handle is cleared as soon as the completion arrives, so cancelUpload or
			// release no longer abort anything while the metadata thread is still running.
			currentUploadTask.request = null;
		}

		@Override
		public void onUploadProgress(int total, int remaining, LiveOperation operation) {
			// Progress is forwarded only while the callback exists and has not been cancelled.
			if (callback != null && !callback.isCanceled()) {
				// Progress is scaled to 0–1000. For example, total 4000 with 1000 remaining gives
				// 3000 / 4000 × 1000 = 750. When total is 0, the float division yields NaN instead
				// of throwing.
				float progress = (float) (total - remaining) / total * 1000.0F;
				if (callback != null) {
					callback.onUploadProgress(progress);
				}
			}
		}

		@Override
		public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
			// A transport failure is handled exactly like an error body: cancelled uploads are
			// cleaned up and reported as 1, any other failure sets task state 1 and reports 2.
			File file = new File(currentUploadTask.localPath);
			if (callback != null && callback.isCanceled()) {
				CloudFileUtils.deleteLocalFile(context, file);
				CloudFileUtils.completeUploadTask(context, currentTaskId, currentUploadTask.parentId);
				callback.onUploadResult(1, file.getName());
			} else {
				CloudFileUtils.setTaskState(context, currentTaskId, 1);
				if (callback != null) {
					callback.onUploadResult(2, file.getName());
				}
			}
		}
	};

	/**
	 * State of the single active upload. request is the handle that cancelUpload and release
	 * abort. parentId starts as the destination path, or "new", and is replaced by the uploaded
	 * item's id on success.
	 */
	final class UploadTask {
		LiveOperation request;
		String localPath;
		String parentId;
		String documentId;
	}

	/**
	 * One transfer entry, used both in the batch queue and in the per-task map. download is the
	 * handle aborted on cancel. paused becomes true on the first progress report, and cancelled is
	 * set by the cancel paths so that the listener's error handler can tell a cancellation from a
	 * failure.
	 */
	final class DownloadTask {
		LiveDownloadOperation download;
		boolean paused;
		boolean cancelled;
		TransferListener listener;
		String localPath;
		String remoteId;
	}

	/**
	 * Only accounts that already have a user name start authentication. For any other account,
	 * liveClient stays null and authInProgress stays false, so later operations return early or
	 * report failure rather than queue.
	 */
	public OneDriveService(Context context, int accountId, CloudCallback target) {
		super(context, target, accountId);
		accountInfo.serviceName = "OneDrive";
		if (accountInfo.userName != null && accountInfo.userName.length() > 0) {
			authInProgress = true;
			// authClient is created only once, and signOut relies on it later.
			if (this.authClient == null) {
				this.authClient = new LiveAuthClient(context, CLIENT_ID);
			}
			LiveAuthClient authClient = this.authClient;
			Iterable<String> scopes = Arrays.asList(SCOPES);
			LiveAuthListener listener = new LiveAuthListener() {

				@Override
				public void onAuthComplete(LiveStatus live, LiveConnectSession session) {
					// Only CONNECTED is handled. Any other status, including the UNKNOWN sent when
					// no refresh token exists, leaves liveClient null.
					if (live == LiveStatus.CONNECTED) {
						// Taken with loadFolder's queuing, so a load either joins the list replayed
						// below or sees the client.
						synchronized (OneDriveService.this) {
							liveClient = new LiveConnectClient(session);
							authInProgress = false;
						}

						// Queued operations are replayed in the order they were added. Type 0
						// reloads the saved folder path. Type 1 holds no upload arguments, so it
						// restarts CloudService by explicit class name instead.
						if (pendingOperations != null && pendingOperations.size() > 0) {
							for (int index = 0; index < pendingOperations.size(); index++) {
								PendingOperation operation = pendingOperations.get(index);
								switch (operation.type) {
								case 0:
									loadFolder(operation.path);
									break;
								case 1:
									Intent intent = new Intent(CloudConstants.ACTION_START_SERVICE);
									intent.setClassName(CloudConstants.PACKAGE_NAME, "com.lordedor.androidpc.cloud_service.service.CloudService");
									getServiceContext().startService(intent);
									break;
								default:
									break;
								}
							}
							// The list is cleared and set to null so that a later queuing starts a
							// fresh list.
							pendingOperations.clear();
							pendingOperations = null;
						}

						// When the document data id is not yet known in memory, it is taken from
						// the cached folder info and checked against the server in the background.
						if (documentDataId == null) {
							CloudFolderInfo folderInfo = getFolderInfo();
							if (folderInfo != null) {
								if (folderInfo.documentDataId != null) {
									documentDataId = folderInfo.documentDataId;
									new Thread(new Runnable() {

										@Override
										public void run() {
											try {
												if (liveClient == null) {
													return;
												}
												if (documentDataId == null) {
													return;
												}
												JSONObject entity = liveClient.get(documentDataId).result;
												// If the server no longer has that item, the id and
												// revision are forgotten both in memory and in the
												// cache, so the next folder listing can find a data
												// file again.
												if (entity.has("error")) {
													documentDataId = null;
													documentRev = null;
													CloudFolderInfo info = getFolderInfo();
													info.documentDataId = null;
													saveFolderInfo(info, "");
												} else {
													CloudFileInfo fileInfo = CloudFileInfoFactory.fromJsonObject(entity);
													// The server revision is remembered before the
													// content download starts, so later checks can
													// decide whether the data file changed on the
													// server.
													documentRev = fileInfo.rev;
													// The data file is always written to external cache
													// dir / account id / lordedor_document_data_info. The
													// success callback reopens that same path and parses
													// it with loadDocumentData.
													File file = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + accountInfo.id
															+ "/lordedor_document_data_info");
													liveClient.download(documentDataId + "/content?type=file", file, new LiveDownloadOperationListener() {

														@Override
														public void onDownloadCompleted(LiveDownloadOperation operation) {
															try {
																File file = new File(context.getExternalCacheDir().getAbsolutePath() + "/"
																		+ accountInfo.id + "/lordedor_document_data_info");
																InputStream inputStream = new FileInputStream(file);
																loadDocumentData(inputStream);
																inputStream.close();
															} catch (IOException e) {
																e.printStackTrace();
															}
														}

														@Override
														public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation) {
															documentRev = "";
														}

														@Override
														public void onDownloadProgress(int total, int remaining, LiveDownloadOperation operation) {

														}
													});
												}
											} catch (NullPointerException e) {
												e.printStackTrace();
												documentDataId = null;
												documentRev = null;
												CloudFolderInfo info = getFolderInfo();
												info.documentDataId = null;
												saveFolderInfo(info, "");
											} catch (LiveOperationException e) {
												e.printStackTrace();
												documentDataId = null;
												documentRev = null;
												CloudFolderInfo info = getFolderInfo();
												info.documentDataId = null;
												saveFolderInfo(info, "");
											}
										}
									}).start();
								}
							}
						}
					}
				}

				@Override
				public void onAuthError(LiveAuthException auth) {
					signOut();
				}
			};
			Integer userState = accountInfo.id;
			String refreshToken = accountInfo.refreshToken;
			// The scope list always exists at this point because it comes from SCOPES, but an
			// empty list is substituted when it is null.
			if (scopes == null) {
				scopes = Arrays.asList(new String[0]);
			}
			// The scopes are copied into a new set on authClient and then replaced by an
			// unmodifiable view, so nothing can change that set afterwards.
			authClient.scopes = new HashSet<>();
			for (String scope : scopes) {
				authClient.scopes.add(scope);
			}
			authClient.scopes = Collections.unmodifiableSet(authClient.scopes);
			// Without a stored refresh token, the listener gets UNKNOWN with a null session, which
			// it ignores. The constructor then returns with authInProgress still true.
			if (refreshToken == null) {
				listener.onAuthComplete(LiveStatus.UNKNOWN, null);
				return;
			}
			// 저장된 refresh token으로 세션을 갱신한다.
			RefreshTokenRequest tokenRequest = new RefreshTokenRequest(authClient.server, authClient.clientId, refreshToken, TextUtils.join(" ", scopes));
			// The saved refresh token and the scopes joined by spaces, such as "wl.signin wl.basic
			// wl.offline_access wl.skydrive_update", go into an asynchronous request. The listener
			// is attached together with the account id as user state before execute starts it.
			TokenRequestRunner requestAsync = new TokenRequestRunner(tokenRequest);
			requestAsync.addObserver(authClient.new SessionObserver(listener, userState));
			requestAsync.addObserver(authClient.new RefreshTokenSaver());
			requestAsync.execute(new Void[0]);
		}
	}

	@Override
	public void release() {
		// The clients are set to null first, so running background threads see a null liveClient
		// at their next check and return without writing.
		authClient = null;
		liveClient = null;
		// An unfinished upload is reported as result 2 before its request is aborted and the task
		// object is dropped.
		if (currentUploadTask != null) {
			if (callback != null) {
				callback.onUploadResult(2, new File(currentUploadTask.localPath).getName());
			}
			if (currentUploadTask.request != null) {
				currentUploadTask.request.cancel();
				currentUploadTask.request = null;
			}
			currentUploadTask = null;
		}
		if (downloadQueue != null && downloadQueue.size() > 0) {
			// Only the head of the batch can have a partial file, so only that file is deleted.
			// finishTransfer is reported once, with code 2, for the whole batch.
			DownloadTask firstTask = downloadQueue.get(0);
			File file = new File(firstTask.localPath);
			CloudFileUtils.deleteLocalFile(context, file);
			finishTransfer(file, 2);
			// The loop checks downloadQueue for null on every pass because the batch listener can
			// set the field to null from its callbacks.
			for (int index = 0; downloadQueue != null && index < downloadQueue.size(); index++) {
				DownloadTask task = downloadQueue.get(index);
				if (task.download != null) {
					task.download.cancel();
					task.download = null;
				}
			}
			if (downloadQueue != null) {
				downloadQueue.clear();
				downloadQueue = null;
			}
		}
		if (pendingTransfers != null) {
			Iterator<Integer> iterator = pendingTransfers.keySet().iterator();
			while (iterator.hasNext()) {
				int key = iterator.next().intValue();
				DownloadTask task = pendingTransfers.get(key);
				// Each per-task entry is marked cancelled before its download is aborted, so any
				// later error callback for it takes the cancelled branch.
				task.cancelled = true;
				if (task.download != null) {
					task.download.cancel();
					task.download = null;
				}
			}
			if (pendingTransfers != null) {
				pendingTransfers.clear();
				pendingTransfers = null;
			}
		}
		// The base class release always runs last, after every transfer has been aborted.
		super.release();
	}

	@Override
	public void signOut() {
		// Token and cookie clearing only happen when authClient exists. super.signOut still runs
		// in every case.
		if (this.authClient != null) {
			// liveClient is set to null first so that background work stops before the tokens
			// disappear.
			liveClient = null;
			LiveAuthClient authClient = this.authClient;
			LiveAuthListener listener = new LiveAuthListener() {

				@Override
				public void onAuthError(LiveAuthException auth) {
				}

				@Override
				public void onAuthComplete(LiveStatus live, LiveConnectSession session) {
				}
			};
			// 세션의 토큰을 모두 지운다.
			LiveConnectSession session = authClient.session;
			// Each token is set to null and then a property change is fired under its name with
			// the old value, so observers of the session see the change from old to null.
			String accessToken = session.accessToken;
			session.accessToken = null;
			session.changes.firePropertyChange("accessToken", accessToken, session.accessToken);
			session = authClient.session;
			String authenticationToken = session.authenticationToken;
			session.authenticationToken = null;
			session.changes.firePropertyChange("authenticationToken", authenticationToken, session.authenticationToken);
			session = authClient.session;
			String refreshToken = session.refreshToken;
			session.refreshToken = null;
			session.changes.firePropertyChange("refreshToken", refreshToken, session.refreshToken);
			authClient.session.setScopes(null);
			session = authClient.session;
			String tokenType = session.tokenType;
			session.tokenType = null;
			session.changes.firePropertyChange("tokenType", tokenType, session.tokenType);
			authClient.forgetRefreshToken();
			// 로그인 쿠키를 만료시킨다.
			CookieSyncManager syncManager = CookieSyncManager.createInstance(authClient.applicationContext);
			CookieManager cookieManager = CookieManager.getInstance();
			Uri logoutUri = Config.INSTANCE.oAuthLogoutUri;
			String logoutUrl = logoutUri.toString();
			String host = logoutUri.getHost();
			// The cookie names come from a comma-separated "cookies" entry read from
			// authClient.preferences(). Each one is rewritten with an empty value, an expiry date in the
			// past, the logout URI's host as domain and path /, so the web view drops the login
			// cookies.
			Iterator<String> iterator = Arrays.asList(TextUtils.split(authClient.preferences().getString("cookies", ""), ",")).iterator();
			while (iterator.hasNext()) {
				cookieManager.setCookie(logoutUrl,
						TextUtils.join("", new String[] { iterator.next(), "=; expires=Thu, 30-Oct-1980 16:00:00 GMT;domain=", host,
								";path=/;version=1" }));
			}
			// sync writes the expired cookies to storage before the no-op listener is told
			// UNKNOWN.
			syncManager.sync();
			listener.onAuthComplete(LiveStatus.UNKNOWN, null);
		}
		super.signOut();
	}

	@Override
	public void loadFolder(String remoteFolderId) {
		if (context != null) {
			// With no network, the call returns silently without any broadcast.
			if (!CloudFileUtils.isNetworkAvailable(context)) {
				return;
			}
		}

		if (currentFolder != null) {
			if (currentFolder.equals(remoteFolderId)) {
				return;
			}
		}

		currentFolder = remoteFolderId;

		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject entity;
				try {
					// When not connected, the request is kept only while authentication is still
					// running. In every case the marker is cleared so that a later call is not
					// ignored.
					synchronized (OneDriveService.this) {
						if (liveClient == null) {

							if (authInProgress) {
								PendingOperation operation = new PendingOperation();
								operation.type = 0;
								operation.path = remoteFolderId;

								if (pendingOperations == null) {
									pendingOperations = new ArrayList<PendingOperation>();
								}
								pendingOperations.add(operation);
							}
							currentFolder = null;
							return;
						}
					}
					// 유저 이름이 바뀌어있을 수도 있으므로 확인해서 변경해 준다.
					entity = liveClient.get("me").result;
					// Each of these checkpoints follows a blocking request and abandons the load
					// if another loadFolder replaced currentFolder in the meantime. The abandoned
					// thread returns without clearing the marker, because the newer load now owns
					// it.
					if (currentFolder != null) {
						if (!currentFolder.equals(remoteFolderId)) {
							return;
						}
					}
					if (!entity.has("error")) {
						if (!accountInfo.userName.equals(entity.optString("name"))) {
							accountInfo.userName = entity.optString("name");
							updateAccountName(accountInfo.userName);
						}
					}

					// A missing cache, or missing maps inside it, are created empty, so the code
					// below can assume folders, parents and names exist.
					CloudFolderInfo folderInfo = getFolderInfo();
					if (folderInfo == null) {
						folderInfo = new CloudFolderInfo();
					}
					if (folderInfo != null && folderInfo.folders == null) {
						folderInfo.folders = new HashMap<String, List<CloudFileInfo>>();
					}
					if (folderInfo != null && folderInfo.parents == null) {
						folderInfo.parents = new HashMap<String, List<String>>();
					}
					if (folderInfo != null && folderInfo.names == null) {
						folderInfo.names = new HashMap<String, String>();
					}
					// 루트 폴더 정보를 새로 받은 경우 그 결과를 폴더 정보로 사용한다.
					if (folderInfo != null && folderInfo.rootFolder == null) {
						// The root id is fetched only once per cache. In that case this response
						// also serves as the folder entity below, and no second metadata request
						// is made.
						entity = liveClient.get("me/skydrive").result;
						if (currentFolder != null) {
							if (!currentFolder.equals(remoteFolderId)) {
								return;
							}
						}
						folderInfo.rootFolder = entity.optString("id");
					} else {
						entity = null;
					}

					String currentFolderId = remoteFolderId;
					// 루트 디렉토리에 대한 요청일 경우 로컬 루트를 id 대신 넣어서 보낸다.
					if (remoteFolderId.equals("<root>")) {
						currentFolderId = folderInfo.rootFolder;
					}
					// The target folder's metadata is requested only when the root lookup above
					// did not already fill entity.
					if (entity == null) {
						entity = liveClient.get(currentFolderId).result;
					}
					if (currentFolder != null) {
						if (!currentFolder.equals(remoteFolderId)) {
							return;
						}
					}
					// A folder the server no longer has is dropped from the cache, and its local
					// directory is deleted unless the id is "/". The load then moves to the
					// nearest known ancestor, or to the root when no ancestors are recorded. The
					// parent load is started before this folder's removal is saved.
					if (entity.has("error")) {
						// 오류인 경우 이전 데이터를 삭제한다.
						if (folderInfo != null && folderInfo.folders != null) {
							if (folderInfo.folders.containsKey(currentFolderId)) {
								folderInfo.folders.get(currentFolderId).clear();
								folderInfo.folders.remove(currentFolderId);
								folderInfo.names.remove(currentFolderId);
								if (!currentFolderId.equals("/")) {
									CloudFileUtils.deleteLocalDirectory(context, CloudFileUtils.getLocalRoot(context) + "/" + accountInfo.id + "/"
											+ currentFolderId); // 존재하지 않는 디렉토리를 로컬에서 삭제, 루트 디렉토리는 제외
								}
							}
						}
						String parentFolderId;
						if (folderInfo.parents.containsKey(currentFolderId)) {
							List<String> parents = folderInfo.parents.get(currentFolderId);
							folderInfo.parents.remove(currentFolderId);
							// The first entry of a parents list is always the immediate parent,
							// because the list is built nearest ancestor first.
							parentFolderId = parents.get(0);
							parents.clear();
						} else {
							parentFolderId = folderInfo.rootFolder;
						}
						loadFolder(parentFolderId);
						saveFolderInfo(folderInfo, currentFolderId); // 디렉토리가 존재하지 않음을 알린다.
						currentFolder = null;
						return;
					}
					if (currentFolder != null) {
						if (!currentFolder.equals(remoteFolderId)) {
							return;
						}
					}
					if (liveClient == null) {
						return;
					}

					// store folder info
					if (!folderInfo.rootFolder.equals(currentFolderId)) {
						if (folderInfo.names.containsKey(currentFolderId)) {
							folderInfo.names.remove(currentFolderId);
						}
						folderInfo.names.put(currentFolderId, entity.optString("name"));

						if (folderInfo.parents.containsKey(currentFolderId)) {
							folderInfo.parents.remove(currentFolderId);
						}
						// The folder's ancestor list starts with its immediate parent. If that
						// parent's chain is already cached, the chain is appended. Otherwise the
						// missing ancestors are fetched one by one.
						List<String> parents = new ArrayList<String>();
						parents.add(entity.optString("parent_id"));
						if (folderInfo.parents.containsKey(entity.optString("parent_id"))) {
							parents.addAll(folderInfo.parents.get(entity.optString("parent_id")));
						} else {
							if (!entity.optString("parent_id").equals(folderInfo.rootFolder)) {
								String parent = entity.optString("parent_id");
								List<String> list = new ArrayList<String>();
								list.add(parent);
								// Walks upward until reaching a folder whose chain is cached, or
								// the root, recording each name on the way. For a chain C → P1 →
								// P2 → R with R as root and nothing cached, list ends as [P1, P2,
								// R].
								do {
									JSONObject parentEntity = liveClient.get(parent).result;
									if (currentFolder != null) {
										if (!currentFolder.equals(remoteFolderId)) {
											return;
										}
									}
									folderInfo.names.put(parent, parentEntity.optString("name"));
									parent = parentEntity.optString("parent_id");
									list.add(parent);
								} while (!(folderInfo.parents.containsKey(parent) || parent.equals(folderInfo.rootFolder)));
								// Turns the walked list into a chain for each ancestor. With [P1,
								// P2, R], this stores parents[P1] = [P2, R] and then parents[P2] =
								// [R], and it stops once only one entry remains. Each chain is
								// extended with the cached chain of its last entry when one
								// exists.
								do {
									List<String> folderlist = new ArrayList<String>();
									String key = list.get(0);
									list.remove(0);
									folderlist.addAll(list);
									if (list.size() > 0) {
										if (folderInfo.parents.containsKey(list.get(list.size() - 1))) {
											folderlist.addAll(folderInfo.parents.get(list.get(list.size() - 1)));
										}
									}
									folderInfo.parents.put(key, folderlist);
								} while (list.size() > 1);
								// Continuing the example, C's list becomes [P1] plus parents[P1],
								// which gives [P1, P2, R].
								if (folderInfo.parents.containsKey(entity.optString("parent_id"))) {
									parents.addAll(folderInfo.parents.get(entity.optString("parent_id")));
								}
							}
						}
						folderInfo.parents.put(currentFolderId, parents);
					}

					// The listing is requested only after the metadata steps, so a folder whose
					// metadata failed never has its stale listing replaced.
					entity = liveClient.get(currentFolderId + "/files").result;
					if (currentFolder != null) {
						if (!currentFolder.equals(remoteFolderId)) {
							return;
						}
					}
					if (liveClient == null) {
						currentFolder = null;
						return;
					}
					// When the listing fails, the folder's cache entries and local directory are
					// removed as in the metadata failure case, but no ancestor folder is loaded.
					if (entity.has("error")) {
						if (folderInfo != null && folderInfo.folders != null) {
							if (folderInfo.folders.containsKey(currentFolderId)) {
								folderInfo.folders.get(currentFolderId).clear();
								folderInfo.folders.remove(currentFolderId);
								folderInfo.parents.remove(currentFolderId);
								folderInfo.names.remove(currentFolderId);
								if (!currentFolderId.equals("/")) {
									// 루트 디렉토리는 제외
									CloudFileUtils.deleteLocalDirectory(context, CloudFileUtils.getLocalRoot(context) + "/" + accountInfo.id + "/"
											+ currentFolderId); // 존재하지 않는 디렉토리를 로컬에서 삭제
								}
							}
						}
						saveFolderInfo(folderInfo, currentFolderId); // 디렉토리가 존재하지 않음을 알린다.
						currentFolder = null;
						return;
					}

					// Folders are inserted at the front, which puts them ahead of files but in
					// reverse server order. Supported files are appended in server order, with
					// localPath set when a local copy exists. All other files are left out of the
					// listing.
					JSONArray fileArr = entity.optJSONArray("data");
					if (fileArr != null) {
						List<CloudFileInfo> list = new ArrayList<CloudFileInfo>();
						for (int index = 0; index < fileArr.length(); index++) {
							if (currentFolder != null) {
								if (!currentFolder.equals(remoteFolderId)) {
									return;
								}
							}
							if (liveClient == null) {
								currentFolder = null;
								return;
							}
							CloudFileInfo fileInfo = CloudFileInfoFactory.fromJsonObject(fileArr.optJSONObject(index));
							if (fileInfo.isDir) {
								if (folderInfo.names.containsKey(fileInfo.id)) {
									folderInfo.names.remove(fileInfo.id);
								}
								folderInfo.names.put(fileInfo.id, fileInfo.getFileName());
								list.add(0, fileInfo);
							} else {
								String extension = CloudFileUtils.getFileExtension(fileInfo.getFileName());
								if (CloudFileUtils.isSupportedFile(extension)) { // 지원하는 문서만 추가
									String localPath = getLocalFilePath(CloudFileUtils.getLocalRoot(context) + "/" + accountInfo.id, fileInfo.parentId,
											fileInfo.getFileName());
									if (localPath != null) {
										File file = new File(localPath);
										if (file.exists()) {
											fileInfo.localPath = file.getAbsolutePath();
										}
									}
									list.add(fileInfo);
								} else if (folderInfo.documentDataId == null && fileInfo.getFileName().equals("lordedor_document_data_info")) {
									// 문서 관련 데이터 파일을 발견한 경우
									folderInfo.documentDataId = fileInfo.id;
									documentDataId = fileInfo.id;
									documentRev = fileInfo.rev;

									File file = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + accountInfo.id
											+ "/lordedor_document_data_info");
									liveClient.download(documentDataId + "/content?type=file", file, new LiveDownloadOperationListener() {

										@Override
										public void onDownloadCompleted(LiveDownloadOperation operation) {
											try {
												File file = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + accountInfo.id
														+ "/lordedor_document_data_info");
												InputStream inputStream = new FileInputStream(file);
												loadDocumentData(inputStream);
												inputStream.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation) {
											documentRev = "";
										}

										@Override
										public void onDownloadProgress(int total, int remaining, LiveDownloadOperation operation) {

										}
									});
								}
							}
						}
						if (currentFolder != null) {
							if (!currentFolder.equals(remoteFolderId)) {
								return;
							}
						}
						// If the client was released during the listing, the results are discarded
						// rather than saved.
						if (liveClient == null) {
							list.clear();
							currentFolder = null;
							return;
						}
						// The cached listing is replaced by a copy of the new list and the whole
						// cache is saved with this folder id.
						if (folderInfo != null && folderInfo.folders != null) {
							if (folderInfo.folders.containsKey(currentFolderId)) {
								folderInfo.folders.get(currentFolderId).clear();
								folderInfo.folders.remove(currentFolderId);
							}
							folderInfo.folders.put(currentFolderId, new ArrayList<CloudFileInfo>(list));
							saveFolderInfo(folderInfo, currentFolderId);
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					if (context != null) {
						Intent intent = new Intent(CloudConstants.ACTION_ERROR);
						intent.putExtra("account_id", accountInfo.id);
						context.sendBroadcast(intent);
					}
				} catch (LiveOperationException e) {
					e.printStackTrace();
					if (context != null) {
						Intent intent = new Intent(CloudConstants.ACTION_ERROR);
						intent.putExtra("account_id", accountInfo.id);
						context.sendBroadcast(intent);
					}
				}
				currentFolder = null;
			}
		}).start();
	}

	@Override
	public void search(String query) {
		if (context != null) {
			if (!CloudFileUtils.isNetworkAvailable(context)) {
				Intent intent = new Intent(CloudConstants.ACTION_ERROR);
				intent.putExtra("account_id", accountInfo.id);
				context.sendBroadcast(intent);
				return;
			}
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final String original = query;
					JSONObject entity;
					if (liveClient == null) {
						return;
					}
					String encodedQuery = null;
					try {
						// The query is form-encoded as UTF-8 before it goes into the URL, so "a&b"
						// becomes "a%26b" and a space becomes "+".
						encodedQuery = URLEncoder.encode(query, "UTF-8").replace(" ", "%20");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// An encoding failure leaves encodedQuery null, and this is reported like any other
					// search error.
					if (encodedQuery == null) {
						if (context != null) {
							Intent intent = new Intent(CloudConstants.ACTION_ERROR);
							intent.putExtra("account_id", accountInfo.id);
							context.sendBroadcast(intent);
						}
						return;
					}
					entity = liveClient.get("me/skydrive/search?q=" + encodedQuery).result;
					if (entity.has("error")) {
						if (context != null) {
							Intent intent = new Intent(CloudConstants.ACTION_ERROR);
							intent.putExtra("account_id", accountInfo.id);
							context.sendBroadcast(intent);
						}
					} else {
						if (liveClient != null && query != null) {
							if (original.equals(query)) {
								JSONArray fileArr = entity.optJSONArray("data");
								if (fileArr != null) {
									// Only files with a supported extension are kept. A matching
									// local copy, found through the parent id and file name, is
									// attached to each result.
									List<CloudFileInfo> list = new ArrayList<CloudFileInfo>();
									for (int index = 0; index < fileArr.length(); index++) {
										if (liveClient == null) {
											return;
										}
										if (query == null) {
											return;
										}
										if (!original.equals(query)) {
											return;
										}
										CloudFileInfo fileInfo = CloudFileInfoFactory.fromJsonObject(fileArr.optJSONObject(index));
										String ext = CloudFileUtils.getFileExtension(fileInfo.getFileName());
										if (CloudFileUtils.isSupportedFile(ext)) {
											String localPath = getLocalFilePath(CloudFileUtils.getLocalRoot(context) + "/" + accountInfo.id,
													fileInfo.parentId, fileInfo.getFileName());
											if (localPath != null) {
												File file = new File(localPath);
												if (file.exists()) {
													fileInfo.localPath = file.getAbsolutePath();
												}
											}
											list.add(fileInfo);
										}
									}
									if (liveClient == null) {
										list.clear();
										return;
									} else {
										if (query == null) {
											list.clear();
											return;
										}
									}
									if (!original.equals(query)) {
										list.clear();
										return;
									}
									// Results are stored in a fresh CloudFolderInfo whose root id
									// and only listing key are both the query string. They are
									// passed to saveSearchResult, never to the folder cache.
									CloudFolderInfo folderInfo = new CloudFolderInfo();
									if (folderInfo.folders == null) {
										folderInfo.folders = new HashMap<String, List<CloudFileInfo>>();
									}
									if (folderInfo.folders != null) {
										folderInfo.rootFolder = original;
										folderInfo.folders.put(original, new ArrayList<CloudFileInfo>(list));
										saveSearchResult(folderInfo, original);
									}
								}
							}
						}
					}
				} catch (LiveOperationException e) {
					e.printStackTrace();
					if (context != null) {
						Intent intent = new Intent(CloudConstants.ACTION_ERROR);
						intent.putExtra("account_id", accountInfo.id);
						context.sendBroadcast(intent);
					}
				}
			}
		}).start();
	}

	@Override
	public void createFolder(String remoteFolderId, String newName) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject entity;
				try {
					if (liveClient == null) {
						if (context != null) {
							Intent intent = new Intent(CloudConstants.ACTION_FAILED);
							intent.putExtra("account_id", accountInfo.id);
							context.sendBroadcast(intent);
						}
						return;
					}
					CloudFolderInfo folderInfo = getFolderInfo();
					String currentFolderId = remoteFolderId;
					// The "<root>" alias is swapped for the cached root id, so folderInfo must
					// already be cached before this is called.
					if (remoteFolderId.equals("<root>")) {
						currentFolderId = folderInfo.rootFolder;
					}
					JSONObject userInfo = new JSONObject();
					userInfo.put("name", newName);
					// 폴더 생성 요청
					LiveConnectClient client = liveClient;
					LiveConnectClient.checkPath(currentFolderId);
					Checks.notNull(userInfo, "body");
					JsonBody body = LiveConnectClient.jsonBody(userInfo);
					// The create request carries only the name in its body. A response body that
					// contains "error" is not broadcast as a failure.
					entity = client.execute(new PostRequest(client.session, client.server, currentFolderId, body)).result;
					if (!entity.has("error")) {
						// The new folder is put at the head of the cached listing only when the
						// parent's listing is cached. Otherwise nothing is saved, and the folder
						// first appears on the next load.
						if (folderInfo != null && folderInfo.folders != null && folderInfo.folders.containsKey(currentFolderId)) { // 목록에 추가
							folderInfo.folders.get(currentFolderId).add(0, CloudFileInfoFactory.fromJsonObject(entity));
							saveFolderInfo(folderInfo, currentFolderId);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (context != null) {
						Intent intent = new Intent(CloudConstants.ACTION_FAILED);
						intent.putExtra("account_id", accountInfo.id);
						context.sendBroadcast(intent);
					}
				} catch (LiveOperationException e) {
					e.printStackTrace();
					if (context != null) {
						Intent intent = new Intent(CloudConstants.ACTION_FAILED);
						intent.putExtra("account_id", accountInfo.id);
						context.sendBroadcast(intent);
					}
				}
			}
		}).start();
	}

	@Override
	public void deleteItems(String remoteFolderId, final String[] fileIdArray) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				CloudFolderInfo folderInfo = getFolderInfo();
				String currentFolderId = remoteFolderId;
				if (remoteFolderId.equals("<root>")) {
					currentFolderId = folderInfo.rootFolder;
				}

				boolean changed = false;
				for (int index = 0; index < fileIdArray.length; index++) {
					// A connection lost in the middle of the batch broadcasts ACTION_FAILED and
					// returns without saving the cache changes made so far.
					if (liveClient == null) {
						if (context != null) {
							Intent intent = new Intent(CloudConstants.ACTION_FAILED);
							intent.putExtra("account_id", accountInfo.id);
							context.sendBroadcast(intent);
						}
						return;
					}
					String fileId = fileIdArray[index];
					try {
						// 삭제 요청
						LiveConnectClient client = liveClient;
						LiveConnectClient.checkPath(fileId);
						// The response is not inspected. Any call that does not throw is treated
						// as a successful deletion.
						client.execute(new DeleteRequest(client.session, client.server, fileId));
						if (folderInfo != null && folderInfo.folders != null && folderInfo.folders.containsKey(currentFolderId)) { // 목록에서 제거
							List<CloudFileInfo> files = folderInfo.folders.get(currentFolderId);
							for (int position = 0; position < files.size(); position++) {
								CloudFileInfo fileInfo = files.get(position);
								if (fileInfo.id.equals(fileId)) {
									files.remove(position);
									// For a folder, the deletion also drops its cached listing,
									// name and ancestor chain, and deletes the local directory
									// named after its id under the account's local root.
									if (fileInfo.isDir) {
										if (folderInfo.folders.containsKey(fileInfo.id)) {
											folderInfo.folders.remove(fileInfo.id);
										}
										changed = true;
										if (folderInfo.names != null && folderInfo.names.containsKey(fileInfo.id)) {
											folderInfo.names.remove(fileInfo.id);
										}
										if (folderInfo.parents != null && folderInfo.parents.containsKey(fileInfo.id)) {
											folderInfo.parents.remove(fileInfo.id);
										}
										String localPath = CloudFileUtils.getLocalRoot(context) + "/" + accountInfo.id + "/" + fileInfo.id;
										CloudFileUtils.deleteLocalDirectory(context, localPath);
									} else {
										changed = true;
										if (fileInfo.localPath != null) {
											CloudFileUtils.deleteLocalFile(context, new File(fileInfo.localPath));
										}
										// For a file, the local copy is deleted and the document
										// info rows whose document_id matches the id are removed
										// for this account.
										context.getContentResolver().delete(CloudConstants.DOCUMENT_INFO_URI,
												"account_id = " + accountInfo.id + " AND document_id LIKE ? ", new String[] { fileId });
									}
									break;
								}
							}
						}
					} catch (LiveOperationException e) {
						e.printStackTrace();
						if (context != null) {
							Intent intent = new Intent(CloudConstants.ACTION_FAILED);
							intent.putExtra("account_id", accountInfo.id);
							context.sendBroadcast(intent);
						}
					}
				}
				if (changed) {
					saveFolderInfo(folderInfo, currentFolderId);
				}
			}
		}).start();
	}

	@Override
	public void moveItems(String remoteFolderId, final String destFolderId, final String[] fileIdArray) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				CloudFolderInfo folderInfo = getFolderInfo();
				String currentFolderId = remoteFolderId;
				if (remoteFolderId.equals("<root>")) {
					currentFolderId = folderInfo.rootFolder;
				}

				boolean changed = false;
				for (int index = 0; index < fileIdArray.length; index++) {
					if (liveClient == null) {
						if (context != null) {
							Intent intent = new Intent(CloudConstants.ACTION_FAILED);
							intent.putExtra("account_id", accountInfo.id);
							context.sendBroadcast(intent);
						}
						return;
					}
					String fileId = fileIdArray[index];
					try {
						String id = fileId;
						if (folderInfo != null) {
							if (folderInfo.folders != null) {
								if (folderInfo.folders.containsKey(currentFolderId)) {
									List<CloudFileInfo> files = folderInfo.folders.get(currentFolderId);
									// destFolder is null when the destination listing is not
									// cached. makeUniqueName receives that null, and the moved
									// item is then not added to any listing.
									List<CloudFileInfo> destFolder = folderInfo.folders.get(destFolderId);
									for (int position = 0; position < files.size(); position++) {
										CloudFileInfo fileInfo = files.get(position);
										if (fileInfo.id.equals(id)) {
											String newFileName = makeUniqueName(destFolder, fileInfo.getFileName());
											// The comparison ignores case, so "Report.docx"
											// against "report.docx" counts as unchanged and no
											// rename request is sent.
											if (!newFileName.toLowerCase().equals(fileInfo.getFileName().toLowerCase())) {
												JSONObject userInfo = new JSONObject();
												userInfo.put("name", newFileName);
												JSONObject entity = liveClient.put(id, userInfo).result;
												CloudFileInfo info = CloudFileInfoFactory.fromJsonObject(entity);
												// After a rename, the move uses the id from the
												// rename response.
												id = info.id;
											}

											// 이동 요청
											LiveConnectClient client = liveClient;
											String destination = destFolderId;
											LiveConnectClient.checkPath(id);
											Checks.notNull(destination, "destination");
											JsonBody body = LiveConnectClient.jsonBody(LiveConnectClient.jsonObject("destination", destination));
											JSONObject entity = client.execute(new MoveRequest(client.session, client.server, id, body)).result;
											if (!entity.has("error")) {
												CloudFileInfo info = CloudFileInfoFactory.fromJsonObject(entity);
												changed = true;
												// Only a move the server accepts removes the item
												// from the source listing, moves its local file to
												// the matching path under the destination, and
												// updates the document info row with the new id and
												// revision.
												files.remove(position);
												if (fileInfo.localPath != null) {
													File file = new File(fileInfo.localPath);
													String localFileName = getLocalFilePath(CloudFileUtils.getLocalRoot(context) + "/"
															+ accountInfo.id, destFolderId, info.getFileName());
													File localFile = new File(localFileName);
													if (file.exists()) {
														file.renameTo(localFile);
														info.localPath = localFile.getAbsolutePath();
													}
												}
												ContentValues values = new ContentValues();
												values.put("document_id", info.id);
												values.put("revision_id", info.rev);
												context.getContentResolver().update(CloudConstants.DOCUMENT_INFO_URI, values,
														"account_id = " + accountInfo.id + " AND document_id LIKE ? ", new String[] { fileId });
												if (destFolder != null) {
													destFolder.add(info);
												}
											}
											// Each id matches at most one entry, so the search
											// stops at the first match.
											break;
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (context != null) {
							Intent intent = new Intent(CloudConstants.ACTION_FAILED);
							intent.putExtra("account_id", accountInfo.id);
							context.sendBroadcast(intent);
						}
					} catch (LiveOperationException e) {
						e.printStackTrace();
						if (context != null) {
							Intent intent = new Intent(CloudConstants.ACTION_FAILED);
							intent.putExtra("account_id", accountInfo.id);
							context.sendBroadcast(intent);
						}
					}
				}
				if (changed) {
					saveFolderInfo(folderInfo, currentFolderId);
				}
			}
		}).start();
	}

	@Override
	public void renameItem(String remoteFolderId, final String fileId, final String newName) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (liveClient == null) {
						if (context != null) {
							Intent intent = new Intent(CloudConstants.ACTION_FAILED);
							intent.putExtra("account_id", accountInfo.id);
							context.sendBroadcast(intent);
						}
						return;
					}
					CloudFolderInfo folderInfo = getFolderInfo();
					String currentFolderId = remoteFolderId;
					if (remoteFolderId.equals("<root>")) {
						currentFolderId = folderInfo.rootFolder;
					}

					JSONObject userInfo = new JSONObject();
					userInfo.put("name", newName);
					JSONObject entity = liveClient.put(fileId, userInfo).result;
					if (!entity.has("error")) {
						CloudFileInfo info = CloudFileInfoFactory.fromJsonObject(entity);
						if (folderInfo != null && folderInfo.folders != null) {
							if (folderInfo.folders.containsKey(currentFolderId)) {
								List<CloudFileInfo> files = folderInfo.folders.get(currentFolderId);
								for (int index = 0; index < files.size(); index++) {
									CloudFileInfo fileInfo = files.get(index);
									// The cached entry is matched by the id in the response, so
									// nothing changes locally when the server returns a different
									// id.
									if (fileInfo.id.equals(info.id)) {
										files.remove(index);
										if (fileInfo.isDir) {
											// A renamed folder loses its cached listing, which
											// forces a reload the next time it is opened.
											if (folderInfo.folders.containsKey(fileInfo.id)) {
												folderInfo.folders.remove(fileInfo.id);
											}
										} else {
											if (fileInfo.localPath != null) {
												File file = new File(fileInfo.localPath);
												// A local copy is renamed within the same folder
												// path under the new name. The document info row is
												// found by the old file id and given the new id and
												// revision.
												String localFileName = getLocalFilePath(
														CloudFileUtils.getLocalRoot(context) + "/" + accountInfo.id, currentFolderId, newName);
												File localFile = new File(localFileName);
												if (file.exists()) {
													file.renameTo(localFile);
													info.localPath = localFile.getAbsolutePath();
												}
											}
											ContentValues values = new ContentValues();
											values.put("document_id", info.id);
											values.put("revision_id", info.rev);
											context.getContentResolver().update(CloudConstants.DOCUMENT_INFO_URI, values,
													"account_id = " + accountInfo.id + " AND document_id LIKE ? ", new String[] { fileId });
										}
										files.add(info);
										saveFolderInfo(folderInfo, currentFolderId);
										break;
									}
								}
							}
						}
					}
				} catch (LiveOperationException e) {
					e.printStackTrace();
					if (context != null) {
						Intent intent = new Intent(CloudConstants.ACTION_FAILED);
						intent.putExtra("account_id", accountInfo.id);
						context.sendBroadcast(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (context != null) {
						Intent intent = new Intent(CloudConstants.ACTION_FAILED);
						intent.putExtra("account_id", accountInfo.id);
						context.sendBroadcast(intent);
					}
				}
			}
		}).start();
	}

	@Override
	public void enqueueUploads(String destFolderPath, String[] fileIds, String[] fileNames) {
		// When a batch is already running, new entries are only appended and totalCount grows. The
		// running chain picks them up, so no new transfer is started here.
		if (downloadQueue != null) {
			for (int index = 0; index < fileIds.length; index++) {
				DownloadTask task = new DownloadTask();
				task.remoteId = fileIds[index];
				File file = CloudFileUtils.getDestinationFile(new File(destFolderPath), fileNames[index]);
				task.localPath = file.getAbsolutePath();
				downloadQueue.add(task);
			}
			totalCount += fileIds.length;
			return;
		}
		downloadQueue = new ArrayList<DownloadTask>();
		for (int index = 0; index < fileIds.length; index++) {
			DownloadTask task = new DownloadTask();
			task.remoteId = fileIds[index];
			File file = CloudFileUtils.getDestinationFile(new File(destFolderPath), fileNames[index]);
			task.localPath = file.getAbsolutePath();
			downloadQueue.add(task);
		}
		// A new batch resets the counters and starts its first entry.
		completedCount = 0;
		totalCount = fileIds.length;
		uploadNext();
	}

	/**
	 * Starts the content download of the batch head into its local path. For a batch of three, the
	 * reports are 1/3, then 2/3 and 3/3 as each success removes the head and calls this again.
	 */
	private void uploadNext() {
		if (liveClient == null) {
			if (context != null) {
				Intent intent = new Intent(CloudConstants.ACTION_FAILED);
				intent.putExtra("account_id", accountInfo.id);
				context.sendBroadcast(intent);
			}
			return;
		}
		if (downloadQueue != null && downloadQueue.size() > 0) {
			completedCount++;
			DownloadTask task = downloadQueue.get(0);
			reportCompletion(completedCount, totalCount);
			// Each entry gets its own batch listener, created once and kept if the entry is
			// restarted.
			if (task.listener == null) {
				task.listener = new TransferListener();
			}
			task.download = liveClient.download(task.remoteId + "/content?type=file", new File(task.localPath), task.listener.listener);
		}
	}

	@Override
	public void cancelDownload() {
		if (downloadQueue != null && downloadQueue.size() > 0) {
			DownloadTask task = downloadQueue.get(0);
			task.cancelled = true;
			if (task.download != null) {
				task.download.cancel();
				task.download = null;
			}
			File file = new File(task.localPath);
			CloudFileUtils.deleteLocalFile(context, file);
			if (!task.paused) {
				finishTransfer(new File(task.localPath), 1);
				task.download = null;
				downloadQueue.clear();
				downloadQueue = null;
			}
		}
	}

	@Override
	public void openFile(String localPath, int taskId) {
		CloudFolderInfo folderInfo = getFolderInfo();
		String folderId = CloudHelper.getFolderIdFromPath(localPath);
		String currentFolderId = folderId;
		if (folderId.equals("<root>")) {
			currentFolderId = folderInfo.rootFolder;
		}

		if (folderInfo != null && folderInfo.folders != null) {
			if (folderInfo.folders.containsKey(currentFolderId)) {
				List<CloudFileInfo> files = folderInfo.folders.get(currentFolderId);
				for (int position = 0; position < files.size(); position++) {
					CloudFileInfo fileInfo = files.get(position);
					if (fileInfo.localPath != null && fileInfo.localPath.equals(localPath)) {
						uploadDocument(fileInfo.id, localPath, taskId);
						return;
					}
				}
			}
		}
		uploadDocument("new", localPath, taskId);
	}

	@Override
	public void downloadFile(int taskId, final String localPath, final String remoteId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (liveClient == null) {
						return;
					}
					if (remoteId == null) {
						return;
					}
					File file = new File(localPath);
					JSONObject entity = liveClient.get(remoteId).result;
					if (entity.has("error")) {
						CloudFileUtils.setTaskState(context, taskId, 2);
					} else {
						CloudFileInfo info = CloudFileInfoFactory.fromJsonObject(entity);
						String serverRev = findLocalPath(remoteId);
						// The transfer is skipped only when the local file exists, findLocalPath
						// returns a value and that value is within the revision tolerance of the
						// server's. The sizes passed are both 0, so they always match. Values
						// "120000" and "100000" differ by 20000, so the file counts as current.
						if (!(file.exists() && serverRev != null && isSameRevision(serverRev, info.rev, 0L, 0L))) {
							// With no storage space, the task gets error code 5 and progress 0
							// instead of starting a transfer.
							if (!CloudFileUtils.isStorageAvailable(context)) {
								CloudFileUtils.setTaskError(context, taskId, localPath, 0.0F, 5);
								return;
							}
							resumeUpload(taskId, localPath, remoteId);
							return;
						}
						// A current local copy only needs its focus page reported through the
						// task's page state.
						int pageCount = getFocusPage(info.id);
						CloudFileUtils.setTaskPageState(context, taskId, pageCount, 9);
					}
				} catch (LiveOperationException e) {
					e.printStackTrace();
					CloudFileUtils.setTaskState(context, taskId, 7);
				}
			}
		}).start();
	}

	@Override
	public void resumeUpload(int taskId, final String localPath, final String remoteId) {
		if (pendingTransfers != null && pendingTransfers.containsKey(taskId)) {
			CloudFileUtils.setTaskError(context, taskId, localPath, -1.0F, 1);
			// prepareFolder receives the remote item id here, not a folder path.
			prepareFolder(remoteId);
			if (liveClient != null) {
				if (documentDataId != null) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								if (liveClient == null) {
									return;
								}
								if (documentDataId == null) {
									return;
								}

								JSONObject entity = liveClient.get(documentDataId).result;
								if (entity.has("error")) {
									documentDataId = null;
									documentRev = null;
									CloudFolderInfo info = getFolderInfo();
									info.documentDataId = null;
									saveFolderInfo(info, "");
								} else {
									CloudFileInfo fileInfo = CloudFileInfoFactory.fromJsonObject(entity);
									String serverRev = fileInfo.rev;
									// The data file is downloaded again only when both revisions
									// are known and differ by more than the tolerance.
									if (serverRev != null && documentRev != null && !isSameRevision(serverRev, documentRev, 0L, 0L)) {
										File file = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + accountInfo.id
												+ "/lordedor_document_data_info");
										liveClient.download(documentDataId + "/content?type=file", file, new LiveDownloadOperationListener() {

											@Override
											public void onDownloadCompleted(LiveDownloadOperation operation) {
												try {
													File file = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + accountInfo.id
															+ "/lordedor_document_data_info");
													InputStream inputStream = new FileInputStream(file);
													loadDocumentData(inputStream);
													inputStream.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation) {
												documentRev = "";
											}

											@Override
											public void onDownloadProgress(int total, int remaining, LiveDownloadOperation operation) {

											}
										});
									}
								}
							} catch (LiveOperationException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				DownloadTask task = pendingTransfers.get(taskId);
				// If the task id is no longer registered, the local file is deleted and the task
				// is marked with state 4 instead of being downloaded.
				if (pendingTransfers == null || !pendingTransfers.containsKey(taskId)) {
					CloudFileUtils.deleteLocalFile(context, new File(localPath));
					CloudFileUtils.setTaskState(context, taskId, 4);
					return;
				}
				if (task.listener == null) {
					task.listener = new TransferListener(taskId);
				}
				task.remoteId = remoteId;
				task.localPath = localPath;
				File file = new File(localPath);
				// The handle is stored on the task so that cancelTask, removeTask and release can
				// abort it.
				task.download = liveClient.download(remoteId + "/content?type=file", file, task.listener.listener);
			}
		}
	}

	@Override
	public void startUpload(int taskId, String localPath, String remoteFolderId, String destFolderPath, String destPath, String remoteId) {
		prepareFolder(destFolderPath);
		// A missing callback is handled like a missing connection, because uploadCallback reports
		// results through it.
		if (liveClient == null || callback == null) {
			if (authInProgress) {
				if (authInProgress) {
					PendingOperation operation = new PendingOperation();
					operation.type = 1;
					if (pendingOperations == null) {
						pendingOperations = new ArrayList<PendingOperation>();
					}
					pendingOperations.add(operation);
				}
				return;
			}
			CloudFileUtils.deleteLocalFile(context, new File(localPath));
			CloudFileUtils.completeUploadTask(context, taskId, destFolderPath);
			return;
		}

		String routeFolderId = remoteFolderId;
		if (remoteFolderId.equals("<root>")) {
			routeFolderId = getFolderInfo().rootFolder;
		}

		currentTaskId = taskId;
		if (currentUploadTask == null) {
			currentUploadTask = new UploadTask();
		}
		currentUploadTask.localPath = localPath;
		// The destination path is stored as parentId. uploadCallback compares it with "new" and
		// later replaces it with the uploaded item's id.
		currentUploadTask.parentId = destFolderPath;
		currentUploadTask.documentId = remoteId;
		File file = new File(localPath);
		// The file keeps its local name on the server and replaces any existing item of that name.
		// Results arrive through the shared uploadCallback.
		currentUploadTask.request = liveClient.upload(routeFolderId, file.getName(), file, OverwriteOption.Overwrite, uploadCallback, null);
	}

	@Override
	public void cancelUpload() {
		if (currentUploadTask != null) {
			if (currentUploadTask.request != null) {
				currentUploadTask.request.cancel();
				currentUploadTask.request = null;
			}
		}
	}

	@Override
	public void registerTask(int taskId) {
		if (pendingTransfers == null) {
			pendingTransfers = new HashMap<Integer, DownloadTask>();
		}
		if (pendingTransfers.containsKey(taskId)) {
			return;
		}
		pendingTransfers.put(taskId, new DownloadTask());
	}

	@Override
	public void addTask(int taskId, String localPath, String remoteId) {
		if (pendingTransfers == null) {
			pendingTransfers = new HashMap<Integer, DownloadTask>();
		}
		if (pendingTransfers.containsKey(taskId)) {
			return;
		}
		DownloadTask task = new DownloadTask();
		task.localPath = localPath;
		task.remoteId = remoteId;
		pendingTransfers.put(taskId, task);
		if (pendingTransfers.size() == 1) {
			resumeUpload(taskId, task.localPath, task.remoteId);
		}
	}

	@Override
	public void cancelTask(int taskId) {
		if (pendingTransfers != null && pendingTransfers.containsKey(taskId)) {
			DownloadTask task = pendingTransfers.get(taskId);
			task.cancelled = true;
			if (task.download != null) {
				task.download.cancel();
				task.download = null;
			}
			File file = new File(task.localPath);
			CloudFileUtils.deleteLocalFile(context, file);
			if (!task.paused) {
				task.download = null;
				CloudFileUtils.setTaskState(context, taskId, 4);
			}
		}
	}

	@Override
	public void removeTask(int taskId) {
		if (pendingTransfers != null && pendingTransfers.containsKey(taskId)) {
			DownloadTask task = pendingTransfers.get(taskId);
			if (task.download != null) {
				task.download.cancel();
				task.download = null;
			}
			pendingTransfers.remove(taskId);
		}
	}

	@Override
	public Iterator<Integer> getTaskIds() {
		if (pendingTransfers != null) {
			if (pendingTransfers.size() != 0) {
				return pendingTransfers.keySet().iterator();
			}
		}
		return null;
	}

	@Override
	public void checkOpenedDocuments() {
		if (checkingOpenedDocuments) {
			return;
		}
		checkingOpenedDocuments = true;
		// 열려 있는 문서가 서버에서 삭제, 이름 변경, 이동 또는 수정되었는지 확인한다.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					List<CloudFileInfo> changedFiles = new ArrayList<CloudFileInfo>();
					HashMap<String, Integer> taskIds = new HashMap<String, Integer>();
					// The LIKE pattern limits the rows to documents still marked with type 0 whose
					// local path lies in this account's app data directory.
					Cursor cursor = context.getContentResolver().query(CloudConstants.OPENED_DOCUMENT_URI, null,
							"opened_type = 0 AND local_path LIKE ? ",
							new String[] { "%/Android/data/" + CloudConstants.APP_DATA_PATH + accountInfo.id + "/%" }, null);
					CloudFolderInfo folderInfo = getFolderInfo();
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						do {
							int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
							String path = Uri.parse(cursor.getString(cursor.getColumnIndex("local_path"))).getPath();
							int taskId = cursor.getInt(cursor.getColumnIndex("task_id"));
							String folderId = CloudHelper.getFolderIdFromPath(path);
							if (folderId.equals("<root>")) {
								folderId = folderInfo.rootFolder;
							}
							if (folderInfo != null && folderInfo.folders != null && folderInfo.folders.containsKey(folderId)) {
								List<CloudFileInfo> files = folderInfo.folders.get(folderId);
								for (int position = 0; position < files.size(); position++) {
									CloudFileInfo fileInfo = files.get(position);
									if (fileInfo.localPath != null && fileInfo.localPath.equals(path)) {
										JSONObject entity = liveClient.get(fileInfo.id).result;
										// The checks run in this order: deleted, renamed, moved,
										// modified. The first row that hits one of the first three
										// marks its row, shows a toast, reloads the folder and
										// ends the whole scan, discarding any modifications
										// already collected.
										if (entity.has("error")) {
											// 서버에서 삭제된 경우
											changedFiles.clear();
											taskIds.clear();
											checkingOpenedDocuments = false;
											ContentValues values = new ContentValues();
											values.put("opened_type", 1);
											context.getContentResolver().update(CloudConstants.OPENED_DOCUMENT_URI, values, "_id = " + rowId, null);
											Intent intent = new Intent(context, CloudContinutyToast.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											intent.putExtra("local_path", fileInfo.localPath);
											intent.putExtra("document_id", fileInfo.id);
											intent.putExtra("opened_type", 1);
											context.startActivity(intent);
											loadFolder(folderId);
											cursor.close();
											return;
										}
										CloudFileInfo serverInfo = CloudFileInfoFactory.fromJsonObject(entity);
										if (!serverInfo.getFileName().equals(fileInfo.getFileName())) {
											// 이름이 바뀐 경우
											changedFiles.clear();
											taskIds.clear();
											checkingOpenedDocuments = false;
											ContentValues values = new ContentValues();
											values.put("opened_type", 2);
											context.getContentResolver().update(CloudConstants.OPENED_DOCUMENT_URI, values, "_id = " + rowId, null);
											Intent intent = new Intent(context, CloudContinutyToast.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											intent.putExtra("local_path", fileInfo.localPath);
											intent.putExtra("document_id", fileInfo.id);
											intent.putExtra("opened_type", 2);
											context.startActivity(intent);
											loadFolder(folderId);
											cursor.close();
											return;
										}
										if (!serverInfo.parentId.equals(fileInfo.parentId)) {
											// 다른 폴더로 이동된 경우
											changedFiles.clear();
											taskIds.clear();
											checkingOpenedDocuments = false;
											ContentValues values = new ContentValues();
											values.put("opened_type", 3);
											context.getContentResolver().update(CloudConstants.OPENED_DOCUMENT_URI, values, "_id = " + rowId, null);
											Intent intent = new Intent(context, CloudContinutyToast.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											intent.putExtra("local_path", fileInfo.localPath);
											intent.putExtra("document_id", fileInfo.id);
											intent.putExtra("opened_type", 3);
											context.startActivity(intent);
											loadFolder(folderId);
											cursor.close();
											return;
										}
										if (serverInfo.rev != null && fileInfo.rev != null) {
											// A modified file needs both revisions within
											// tolerance and equal byte sizes to count as
											// unchanged. For example, "150000" against "100000"
											// differs by 50000 and counts as changed.
											if (!isSameRevision(serverInfo.rev, fileInfo.rev, serverInfo.bytes, fileInfo.bytes)) {
												// 서버에서 수정된 경우
												serverInfo.localPath = path;
												changedFiles.add(serverInfo);
												taskIds.put(serverInfo.id, taskId);
												// The cached entry is replaced by the server
												// version, so the next check compares against the
												// new revision.
												files.remove(position);
												files.add(position, serverInfo);
											}
										}
										break;
									}
								}
							}
						} while (cursor.moveToNext());
					}
					if (cursor != null) {
						cursor.close();
					}
					if (changedFiles.size() > 0) {
						// The updated entries are saved before any prompt is shown, and the shared
						// data file is refreshed when its revision moved.
						saveFolderInfo(folderInfo, "");
						if (documentDataId != null) {
							try {
								if (liveClient == null || documentDataId == null) {
									return;
								}
								JSONObject entity = liveClient.get(documentDataId).result;
								if (!entity.has("error")) {
									String serverRev = CloudFileInfoFactory.fromJsonObject(entity).rev;
									if (serverRev != null && documentRev != null && !isSameRevision(serverRev, documentRev, 0L, 0L)) {
										File file = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + accountInfo.id
												+ "/lordedor_document_data_info");
										liveClient.download(documentDataId + "/content?type=file", file, new LiveDownloadOperationListener() {

											@Override
											public void onDownloadCompleted(LiveDownloadOperation operation) {
												try {
													File file = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + accountInfo.id
															+ "/lordedor_document_data_info");
													InputStream inputStream = new FileInputStream(file);
													loadDocumentData(inputStream);
													inputStream.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onDownloadProgress(int total, int remaining, LiveDownloadOperation operation) {

											}

											@Override
											public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation) {

											}
										});
									}
								} else {
									documentDataId = null;
									documentRev = null;
									folderInfo.documentDataId = null;
									saveFolderInfo(folderInfo, "");
								}
							} catch (LiveOperationException e) {
								e.printStackTrace();
							}
						}
						// Each changed document gets a loading row that carries its task id and
						// focus page. A single confirmation activity is then started for all of
						// them.
						for (int index = 0; index < changedFiles.size(); index++) {
							CloudFileInfo changedInfo = changedFiles.get(index);
							ContentValues values = new ContentValues();
							values.put("account_id", accountInfo.id);
							values.put("local_path", changedInfo.localPath);
							values.put("document_id", changedInfo.id);
							values.put("document_name", changedInfo.getFileName());
							values.put("parent_id", changedInfo.parentId);
							values.put("loding_type", 2);
							values.put("loding_state", 100);
							values.put("task_id", taskIds.get(changedInfo.id));
							values.put("document_focused_page", getFocusPage(changedInfo.id));
							context.getContentResolver().insert(CloudConstants.LOADING_DOCUMENT_URI, values);
						}
						Intent intent = new Intent(context, CloudContinutyConfirm.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
					changedFiles.clear();
					taskIds.clear();
					checkingOpenedDocuments = false;
				} catch (LiveOperationException e) {
					e.printStackTrace();
					checkingOpenedDocuments = false;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					checkingOpenedDocuments = false;
				} catch (Exception e) {
					checkingOpenedDocuments = false;
				}
			}
		}).start();
	}

	@Override
	public void uploadDocumentData() {
		if (pendingUploads != null && pendingUploads.size() > 0) {
			if (liveClient == null) {
				return;
			}
			if (callback == null) {
				return;
			}
			CloudFolderInfo folderInfo = getFolderInfo();
			File file = getUploadFile();
			// Without an upload task (none started yet, or release cleared it) the handle is not kept.
			UploadTask task = currentUploadTask != null ? currentUploadTask : new UploadTask();
			task.request = liveClient.upload(folderInfo.rootFolder, file.getName(), file, OverwriteOption.Overwrite, new LiveUploadOperationListener() {

				@Override
				public void onUploadCompleted(LiveOperation operation) {
					if (!operation.result.has("error")) {
						// The new id is adopted at once. The thread then fetches the item again to
						// record its revision, and deletes the local cache copy only after that
						// lookup succeeds.
						documentDataId = operation.result.optString("id");
						// 업로드 성공
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									if (liveClient == null) {
										return;
									}
									if (documentDataId == null) {
										return;
									}

									JSONObject entity = liveClient.get(documentDataId).result;
									if (entity.has("error")) {
										documentDataId = null;
										documentRev = null;
										CloudFolderInfo info = getFolderInfo();
										info.documentDataId = null;
										saveFolderInfo(info, "");
									} else {
										CloudFileInfo fileInfo = CloudFileInfoFactory.fromJsonObject(entity);
										documentDataId = fileInfo.id;
										documentRev = fileInfo.rev; // (버전확인용)
										File file = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + accountInfo.id
												+ "/lordedor_document_data_info");
										file.delete(); // 파일삭제
									}
								} catch (LiveOperationException e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				}

				@Override
				public void onUploadProgress(int total, int remaining, LiveOperation operation) {

				}

				@Override
				public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
					documentRev = "";
				}
			}, null);
		}
	}

	/**
	 * Two revisions match when both are present, their numeric difference is at most 40000 and the
	 * sizes are equal. Either revision being null gives false, and a revision that is not numeric
	 * makes Long.parseLong throw NumberFormatException.
	 */
	private static boolean isSameRevision(String rev1, String rev2, long size1, long size2) {
		if (rev1 != null && rev2 != null) {
			if (Math.abs(Long.parseLong(rev1) - Long.parseLong(rev2)) > 40000L) {
				return false;
			}
			return Long.compare(size1, size2) == 0;
		}
		return false;
	}

	/**
	 * A queued request from the authentication phase. Type 0 reloads path, type 1 restarts the
	 * upload service, and other types are ignored.
	 */
	final class PendingOperation {
		int type;
		String path;
	}

	/**
	 * Wraps the download callbacks. The task-id constructor serves per-task transfers in
	 * pendingTransfers, and the no-argument constructor drives the batch in downloadQueue.
	 */
	final class TransferListener {
		LiveDownloadOperationListener listener;
		int taskId;

		public TransferListener(int id) {
			taskId = id;
			listener = new LiveDownloadOperationListener() {

				@Override
				public void onDownloadCompleted(LiveDownloadOperation operation) {
					// The task is looked up when the download completes, so a task removed before
					// then leaves task null and the thread does nothing.
					DownloadTask task = pendingTransfers.get(taskId);
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								if (liveClient == null) {
									return;
								}
								if (task == null) {
									return;
								}
								JSONObject entity = liveClient.get(task.remoteId).result;
								CloudFileInfo info = CloudFileInfoFactory.fromJsonObject(entity);
								info.localPath = task.localPath;
								// The finished download is marked as opened and saved with its
								// focus page before the task state changes to 9 with that page.
								markFileOpened(info.id);
								info.focusPage = getFocusPage(info.id);
								saveFileInfo(info);
								CloudFileUtils.setTaskPageState(context, taskId, info.focusPage, 9);
							} catch (LiveOperationException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}

				@Override
				public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation) {
					DownloadTask task = pendingTransfers.get(taskId);
					if (task != null) {
						File file = new File(task.localPath);
						CloudFileUtils.deleteLocalFile(context, file);
						task.download = null;
						// The failure is classified after the partial file is deleted. A message
						// with "resource_not_found" gives state 2, a cause mentioning
						// "ENAMETOOLONG" gives 8, and anything else gives 4 if cancelled or 7
						// otherwise.
						if (exception.getMessage() != null && exception.getMessage().contains("resource_not_found")) {
							CloudFileUtils.setTaskState(context, taskId, 2);
						} else if (exception != null && exception.getCause() != null && exception.getCause().getMessage() != null && exception.getCause().getMessage().contains("ENAMETOOLONG")) {
							CloudFileUtils.setTaskState(context, taskId, 8);
						} else {
							if (!task.cancelled) {
								CloudFileUtils.setTaskState(context, taskId, 7);
							} else {
								CloudFileUtils.setTaskState(context, taskId, 4);
							}
						}
					}
				}

				@Override
				public void onDownloadProgress(int total, int remaining, LiveDownloadOperation operation) {
					DownloadTask task = pendingTransfers.get(taskId);
					if (task != null) {
						// The first progress report sets paused, which is what cancelTask checks.
						// Reports for a cancelled task are not forwarded.
						task.paused = true;
						if (task.cancelled) {
							return;
						}
					}
					// Same 0–1000 scale as uploads. For example, total 200 with 50 remaining gives
					// 750.
					float progress = (float) (total - remaining) / total * 1000.0F;
					CloudFileUtils.setTaskProgress(context, taskId, progress);
				}
			};
		}

		public TransferListener() {
			listener = new LiveDownloadOperationListener() {

				@Override
				public void onDownloadCompleted(LiveDownloadOperation operation) {
					// A finished head is removed and reported with code 0. The next entry starts
					// if one exists, and otherwise the queue is set to null so a later
					// enqueueUploads starts a fresh batch.
					if (downloadQueue != null) {
						if (downloadQueue.size() > 0) {
							DownloadTask task = downloadQueue.get(0);
							downloadQueue.remove(0);
							finishTransfer(new File(task.localPath), 0);
							if (downloadQueue.size() > 0) {
								uploadNext();
							} else {
								downloadQueue = null;
							}
						}
					}
				}

				@Override
				public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation) {
					if (downloadQueue != null) {
						if (downloadQueue.size() > 0) {
							DownloadTask task = downloadQueue.get(0);
							// A cancelled head finishes with code 1. A missing item (code 4) or a
							// name that is too long (code 3) only skips that entry and goes on
							// with the batch. Any other failure finishes with code 2 and drops the
							// remaining entries.
							if (task.cancelled) {
								finishTransfer(new File(task.localPath), 1);
							} else {
								if (exception.getMessage() != null && exception.getMessage().contains("resource_not_found")) {
									finishTransfer(new File(task.localPath), 4);
									downloadQueue.remove(0);
									if (downloadQueue.size() > 0) {
										uploadNext();
									} else {
										downloadQueue = null;
									}
									return;
								} else if (exception != null && exception.getCause() != null && exception.getCause().getMessage() != null
										&& exception.getCause().getMessage().contains("ENAMETOOLONG")) {
									finishTransfer(new File(task.localPath), 3);
									downloadQueue.remove(0);
									if (downloadQueue.size() > 0) {
										uploadNext();
									} else {
										downloadQueue = null;
									}
									return;
								}
								finishTransfer(new File(task.localPath), 2);
							}
							downloadQueue.clear();
							downloadQueue = null;
						}
					}
				}

				@Override
				public void onDownloadProgress(int total, int remaining, LiveDownloadOperation operation) {
					if (downloadQueue != null) {
						if (downloadQueue.size() > 0) {
							DownloadTask task = downloadQueue.get(0);
							// The head is marked paused on its first progress report, and reports
							// are suppressed once it has been cancelled.
							task.paused = true;
							if (task.cancelled) {
								return;
							}
						}
					}
					float progress = (float) (total - remaining) / total * 1000.0F;
					reportProgress(progress);
				}
			};
		}
	}
}
