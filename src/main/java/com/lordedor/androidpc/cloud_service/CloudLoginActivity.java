/*
 * Signs the user in to one cloud service, chosen by the service_type extra, and records the
 * account through an OnlineService created for that service. onCreate first checks that the system
 * WebView and the runtime permissions are present, then starts that service's flow: an activity
 * for result (request codes 1, 2, 4, 7), an account-picker dialog, or an in-app authorization
 * dialog. Results arrive in onActivityResult, listener callbacks or background threads, which look
 * the account up or add it and then finish. The accountAlreadyExists and loginFailed flags, set
 * along the way, decide which toast onDestroy shows.
 */
package com.lordedor.androidpc.cloud_service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.GetAccountErrorException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.lordedor.androidpc.cloud_service.data.AccountInfo;
import com.lordedor.androidpc.cloud_service.data.CloudConstants;
import com.lordedor.androidpc.cloud_service.online.BoxOAuthActivity;
import com.lordedor.androidpc.cloud_service.online.BoxService;
import com.lordedor.androidpc.cloud_service.online.CloudCallback;
import com.lordedor.androidpc.cloud_service.online.DropboxService;
import com.lordedor.androidpc.cloud_service.online.GoogleDriveService;
import com.lordedor.androidpc.cloud_service.online.Netffice24Service;
import com.lordedor.androidpc.cloud_service.online.OneDriveService;
import com.lordedor.androidpc.cloud_service.online.OnlineService;
import com.lordedor.androidpc.cloud_service.util.CloudFileUtils;
import com.lordedor.androidpc.common.LordedorActivity;
import com.lordedor.androidpc.common.utils.CommonUtils;
import com.microsoft.live.ApiRequest;
import com.microsoft.live.ApiRequestRunner;
import com.microsoft.live.AuthorizationRequest;
import com.microsoft.live.Checks;
import com.microsoft.live.Config;
import com.microsoft.live.GetRequest;
import com.microsoft.live.GrantedScopesObserver;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.OAuth;
import com.microsoft.live.ScreenSize;
import com.tf.thinkdroid.drive.NetfficeWebLogin;
import com.tf.thinkdroid.drive.dialog.ProgressDialogFragment;
import com.yandex.YandexLoginActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * service 연결하는 창.
 */
public class CloudLoginActivity extends LordedorActivity implements CloudCallback {
    /**
     * Non-null only after showProgress has run while resumed. onPause and onDestroy dismiss it.
     */
    private ProgressDialogFragment progressDialog = null;
    /**
     * paused is true between onPause and onResume. While it is set, showProgress only raises
     * progressPending, and onResume later shows the dialog that was asked for.
     */
    private boolean paused = false;
    private boolean progressPending = false;

    /**
     * Created in the case for the chosen service in onCreate, except for Yandex, where it stays
     * null. onDestroy releases it and sets it to null.
     */
    OnlineService onlineService = null;
    /**
     * Holds the name and tokens as each flow learns them. Conflict, existing-account and failure
     * paths set its accountName back to null.
     */
    AccountInfo accountInfo = null;

    /**
     * Comes from the account_id extra, or 0 when the extra is absent, and is passed unchanged to
     * each service constructor.
     */
    private int accountId;
    private String serviceType;
    CloudAlertDialogFragment accountDialog = null;
    /**
     * Index of the checked row in the Google account list. It starts at 0, follows taps, and the
     * confirm button reads it.
     */
    int selectedAccountIndex;

    boolean addAccountRequested = false;
    /**
     * Both flags are read only in onDestroy to choose a toast. When both are set, the
     * already-exists message wins.
     */
    private boolean accountAlreadyExists = false;
    boolean loginFailed = false;

    @Override
    public void onDestroy() {
        // The service's own account info is checked here, not the accountInfo field. A row whose
        // accountName is still null never completed sign-in, so it is deleted by _id before the
        // service is released.
        if (onlineService != null) {
            AccountInfo info = onlineService.getAccountInfo();
            if (info != null && info.accountName == null) {
                getContentResolver().delete(CloudConstants.ACCOUNT_URI, "_id = " + info.id, null);
            }
            onlineService.release();
            onlineService = null;
        }

        if (accountAlreadyExists) {
            Toast.makeText(this, R.string.account_already_exists, Toast.LENGTH_SHORT).show();
        } else if (loginFailed) {
            Toast.makeText(this, R.string.msg_login_failed, Toast.LENGTH_SHORT).show();
        }

        // Dismisses only when the fragment is currently attached. After onPause has dismissed it,
        // isAdded is false and this step is skipped.
        if (progressDialog != null && progressDialog.isAdded())
            progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are read before any early return, so onDestroy and the service
            // constructors see the same values on every path.
            serviceType = intent.getStringExtra("service_type");
            accountId = intent.getIntExtra("account_id", 0);

            // On API 21 and above, the code requires the com.google.android.webview package. If it
            // is missing, onLoginFailed sets loginFailed and finishes, so onDestroy shows the
            // failure toast.
            if (Build.VERSION.SDK_INT > 20) {
                try {
                    getPackageManager().getPackageInfo("com.google.android.webview", PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                    // 구글 웹뷰 설치 안돼어있음.
                    onLoginFailed();
                    return;
                }
            }

            // Builds a list of only the permissions that were denied and requests them with code
            // 6. The method returns whether or not anything was requested, and
            // onRuntimePermissionActivityResult does not resume the login.
            int[] permissionResults = checkRuntimePermissions(CloudPermissionCheckActivity.PERMISSIONS);
            boolean allResultGrant = CommonUtils.isAllGranted(permissionResults);
            if (!allResultGrant) {
                List<String> need = new ArrayList<>();
                for (int i = 0; i < permissionResults.length; i++) {
                    if (permissionResults[i] != PackageManager.PERMISSION_GRANTED)
                        need.add(CloudPermissionCheckActivity.PERMISSIONS[i]);
                }
                if (need.size() > 0)
                    startRuntimePermisionActivity(6, need.toArray(new String[need.size()]));
                return;
            }

            // A null or unrecognised service type falls through the switch to the final finish().
            if (serviceType != null) {
                switch (serviceType) {
                    case "Dropbox":
                        // Only when this check passes is the auth screen started. Its result comes
                        // back in onActivityResult as request code 4, and the method then returns
                        // without finishing; otherwise the sign-in fails.
                        onlineService = new DropboxService(this, accountId, this);
                        String scope = DropboxService.SCOPES;
                        if (AuthActivity.checkAppBeforeAuth(this, scope, true)) {
                            Intent authIntent = AuthActivity.makeIntent(this, scope, "www.dropbox.com", "1");
                            startActivityForResult(authIntent, 4);
                        } else {
                            onLoginFailed();
                        }
                        return;
                    case "Box":
                        // BoxOAuthActivity reports its tokens back as request code 2.
                        onlineService = new BoxService(this, accountId, this);
                        intent = new Intent(this, BoxOAuthActivity.class);
                        startActivityForResult(intent, 2);
                        return;
                    case "Google Drive":
                        onlineService = new GoogleDriveService(this, accountId, this);
                        // Above API 25, the system account chooser is used and its pick returns as
                        // request code 7. Otherwise the com.google accounts are read directly and
                        // handled in this method.
                        if (Build.VERSION.SDK_INT > 25) {
                            Intent accountPicker = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                            startActivityForResult(accountPicker, 7);
                        } else {
                            AccountManager manager = AccountManager.get(this);
                            Account[] accounts = manager.getAccountsByType("com.google");
                            // With no Google account on the device, the system add-account flow
                            // runs. Its callback starts the Drive login with the new name, or
                            // finishes when no name comes back or getResult throws.
                            if (accounts == null || accounts.length == 0) {
                                AccountManager.get(getApplicationContext()).addAccount("com.google", null, null, null, this, new AccountManagerCallback<Bundle>() {
                                    @Override
                                    public void run(AccountManagerFuture<Bundle> future) {
                                        try {
                                            String accountName = future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME);
                                            if (accountName != null) {
                                                accountInfo = new AccountInfo();
                                                accountInfo.accountName = accountName;
                                                startGoogleLogin();
                                            } else {
                                                finish();
                                            }
                                        } catch (Exception e) {
                                            Log.e("CloudLoginActivity", "addAccount", e);
                                            finish();
                                        }
                                    }
                                }, null);
                            } else {
                                // The picker dialog is built at most once per activity instance,
                                // because accountDialog stays set once shown.
                                if (accountDialog == null) {
                                    LayoutInflater dialogInflater = LayoutInflater.from(this);

                                    View dialogView;
                                    // Chooses one of three dialog layouts from CloudFileUtils
                                    // checks, with useLayout8 tested first. The list row layout
                                    // below uses only the useLayout8 check.
                                    if (CloudFileUtils.useLayout8(this))
                                        dialogView = dialogInflater.inflate(R.layout.cloud_account_dialog_8, null);
                                    else if (CloudFileUtils.useLayout10(this))
                                        dialogView = dialogInflater.inflate(R.layout.cloud_account_dialog_10, null);
                                    else
                                        dialogView = dialogInflater.inflate(R.layout.cloud_account_dialog, null);

                                    ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(R.string.choose_account);

                                    ListView list = (ListView) dialogView.findViewById(R.id.account_list);
                                    // The display names are copied once when the dialog is built.
                                    // The confirm button reads the accounts again rather than
                                    // trusting this copy.
                                    CharSequence[] accountNames = new CharSequence[accounts.length];
                                    for (int i = 0; i < accounts.length; i++) {
                                        accountNames[i] = accounts[i].name;
                                    }

                                    // Adding an account from the dialog runs the same add-account
                                    // callback as the no-account path, then dismisses the picker.
                                    // The callback later either starts the Drive login or
                                    // finishes.
                                    View addButton = dialogView.findViewById(R.id.add_google_account_button);
                                    addButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // 계정 추가.
                                            addAccountRequested = true;
                                            AccountManager manager = AccountManager.get(getApplicationContext());
                                            manager.addAccount("com.google", null, null, null, CloudLoginActivity.this, new AccountManagerCallback<Bundle>() {
                                                @Override
                                                public void run(AccountManagerFuture<Bundle> future) {
                                                    try {
                                                        Bundle bundle = future.getResult();
                                                        String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                                                        if (accountName != null) {
                                                            accountInfo = new AccountInfo();
                                                            accountInfo.accountName = accountName;
                                                            startGoogleLogin();
                                                        } else {
                                                            finish();
                                                        }
                                                    } catch (Exception e) {
                                                        Log.e("CloudLoginActivity", "addAccount", e);
                                                        finish();
                                                    }
                                                }
                                            }, null);
                                            accountDialog.dismiss();
                                        }
                                    });


                                    // The first account is preselected, so tapping confirm without
                                    // choosing picks index 0.
                                    selectedAccountIndex = 0;

                                    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                    list.setDivider(null);
                                    int layoutId = R.layout.simple_list_item_single_choice;

                                    if (CloudFileUtils.useLayout8(this)) {
                                        layoutId = R.layout.simple_list_item_single_choice_8;
                                    }

                                    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, layoutId, R.id.text1, accountNames);
                                    list.setAdapter(adapter);
                                    list.setItemChecked(selectedAccountIndex, true);
                                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // check item
                                            selectedAccountIndex = position;
                                        }
                                    });


                                    Button confirmButton = (Button) dialogView.findViewById(R.id.btn_accept);
                                    confirmButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Re-reads the accounts when confirm is tapped. If the
                                            // stored index is now out of range, the add-account
                                            // flow runs instead. Example: two accounts and index 1
                                            // picked, then one is removed; 1 > 1 is false, so
                                            // add-account starts.
                                            AccountManager manager = AccountManager.get(getApplicationContext());
                                            Account[] accounts = manager.getAccountsByType("com.google");
                                            if (accounts.length > selectedAccountIndex) {
                                                accountInfo = new AccountInfo();
                                                accountInfo.accountName = accounts[selectedAccountIndex].name;
                                                startGoogleLogin();
                                            } else {
                                                addAccountRequested = true;
                                                manager.addAccount("com.google", null, null, null, CloudLoginActivity.this, new AccountManagerCallback<Bundle>() {
                                                    @Override
                                                    public void run(AccountManagerFuture<Bundle> future) {
                                                        try {
                                                            Bundle bundle = future.getResult();
                                                            String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                                                            if (accountName != null) {
                                                                accountInfo = new AccountInfo();
                                                                accountInfo.accountName = accountName;
                                                                startGoogleLogin();
                                                            } else {
                                                                finish();
                                                            }
                                                        } catch (Exception e) {
                                                            Log.e("CloudLoginActivity", "addAccount", e);
                                                            finish();
                                                        }
                                                    }
                                                }, null);
                                            }
                                            accountDialog.dismiss();
                                        }
                                    });

                                    Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Cancel and close both dismiss the picker and end the
                                            // activity, so no account is recorded.
                                            accountDialog.dismiss();
                                            finish();
                                        }
                                    });

                                    ImageButton closeButton = (ImageButton) dialogView.findViewById(R.id.btn_close_dialog);
                                    closeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            accountDialog.dismiss();
                                            finish();
                                        }
                                    });

                                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.cloudDialogStyle);
                                    builder.setView(dialogView);

                                    AlertDialog dialog = builder.create();
                                    // Releasing Back finishes the activity. Returning false still
                                    // lets the dialog process the key itself.
                                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                        @Override
                                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                                finish();
                                            }
                                            return false;
                                        }
                                    });
                                    // Cancelling the dialog, for example by touching outside it,
                                    // also finishes the activity, so it never stays open with no
                                    // dialog.
                                    accountDialog = CloudFileUtils.showDialog(getFragmentManager(), dialog, new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finish();
                                        }
                                    });
                                }
                            }
                        }
                        // Returns so the Google branch does not reach the final finish() while the
                        // picker or add-account flow is still pending.
                        return;
                    case "OneDrive":
                        onlineService = new OneDriveService(this, accountId, this);
                        // This case drives the com.microsoft.live classes directly, with the
                        // client id and scopes from OneDriveService.
                        LiveAuthClient authClient = new LiveAuthClient(this, OneDriveService.CLIENT_ID);

                        Iterable<String> scopes = Arrays.asList(OneDriveService.SCOPES);

                        // The listener's onAuthComplete acts only on LiveStatus.CONNECTED. Any
                        // other status does nothing, and the activity stays open.
                        LiveAuthListener listener = new LiveAuthListener() {
                            @Override
                            public void onAuthComplete(LiveStatus status, LiveConnectSession session) {
                                if (status == LiveStatus.CONNECTED) {
                                    showProgress(getText(R.string.msg_processing).toString());

                                    // The session's access and refresh tokens become accountInfo's access and
                                    // refresh tokens before the profile request is sent.
                                    accountInfo = new AccountInfo();
                                    accountInfo.accessToken = session.accessToken;
                                    accountInfo.refreshToken = session.refreshToken;

                                    LiveConnectClient liveClient = new LiveConnectClient(session);
                                    LiveOperationListener operation = new LiveOperationListener() {
                                        @Override
                                        public void onComplete(LiveOperation result) {
                                            // The profile reply's name and id decide the outcome.
                                            // A stored id is treated as an existing account;
                                            // otherwise addAccount stores the id, name and both
                                            // tokens. finish() runs in every case.
                                            if (accountInfo != null) {
                                                JSONObject resultJson = result.result;
                                                accountInfo.accountName = resultJson.optString("name");
                                                String accountId = resultJson.optString("id");

                                                if (onlineService != null) {
                                                    if (onlineService.hasAccountId(accountId)) {
                                                        // 이미 있는 계정.
                                                        onLoginSucceeded();
                                                    } else {
                                                        onlineService.addAccount(accountId, accountInfo.accountName, accountInfo.accessToken, accountInfo.refreshToken, null, null, null);
                                                    }
                                                }
                                            }
                                            finish();
                                        }

                                        @Override
                                        public void onError(LiveOperationException e, LiveOperation result) {
                                            // An error whose message contains "cancelled" is
                                            // treated as the user backing out, so no failure toast
                                            // appears. Any other message sets loginFailed.
                                            if (!e.getMessage().contains("cancelled")) {
                                                loginFailed = true;
                                            }
                                            finish();
                                        }
                                    };

                                    // 사용자 정보("me") 조회
                                    LiveConnectClient.checkPath("me");
                                    // Builds the request for "me" step by step and attaches the
                                    // operation listener above as its completion handler before
                                    // execute().
                                    ApiRequest apiRequest = new GetRequest(liveClient.session, liveClient.server, "me");
                                    liveClient.sessionCheck.check();
                                    ApiRequestRunner requestRunner = ApiRequestRunner.of(apiRequest);
                                    LiveOperation.Builder builder =
                                            new LiveOperation.Builder(apiRequest.getMethod(), apiRequest.path);

                                    builder.userState = null;

                                    LiveOperation liveOperation = builder.apiRequest(requestRunner).build();

                                    requestRunner.addObserver(new LiveConnectClient.OperationObserver(liveOperation, operation));
                                    requestRunner.execute();
                                }
                            }

                            @Override
                            public void onAuthError(LiveAuthException exception) {
                                // Same rule as the operation error handler: only a message without
                                // "cancelled" sets loginFailed, then the activity finishes.
                                if (!exception.getMessage().contains("cancelled")) {
                                    loginFailed = true;
                                }
                                finish();
                            }
                        };

                        Checks.notNull(this, "activity");
                        // Throws if authClient.loginInProgress is already true. It is set to true further down,
                        // just before the dialog is shown.
                        if (authClient.loginInProgress) {
                            throw new IllegalStateException("Another login operation is already in progress.");
                        }
                        if (scopes == null) {
                            if (authClient.scopes == null) {
                                scopes = Arrays.asList(new String[0]);
                            } else {
                                scopes = authClient.scopes;
                            }
                        }

                        // 만료되지 않은 세션이 있으면 로그인 창 없이 바로 연결
                        LiveConnectSession currentSession = authClient.session;
                        // A session whose expiresAt is null counts as not valid, so that path always
                        // shows the authorization dialog.
                        boolean sessionValid = currentSession.expiresAt != null && !new Date().after(currentSession.expiresAt);
                        if (sessionValid && authClient.session.hasScopes(scopes)) {
                            listener.onAuthComplete(LiveStatus.CONNECTED, authClient.session);
                            return;
                        }

                        // Scopes are joined with single spaces into the text used as the scope
                        // parameter.
                        String scopeText = TextUtils.join(" ", scopes);
                        String redirectUri = Config.INSTANCE.oAuthDesktopUri.toString();
                        AuthorizationRequest authRequest = new AuthorizationRequest(this, authClient.server, authClient.clientId, redirectUri, scopeText);
                        authRequest.addObserver(authClient.new SessionObserver(listener, null));
                        authRequest.addObserver(authClient.new RefreshTokenSaver());
                        authRequest.addObserver(new GrantedScopesObserver(authClient));
                        authClient.loginInProgress = true;

                        String display = ScreenSize.of(authRequest.activity).getDeviceType().getDisplayType().toString().toLowerCase(Locale.US);
                        String responseType = OAuth.ResponseType.CODE.toString().toLowerCase(Locale.US);
                        String locale = Locale.getDefault().toString();
                        // The authorize URI carries the client id, scope, display, the lowercase
                        // "code" response type, the default locale and the redirect URI taken from
                        // the request.
                        Uri authUri = Config.INSTANCE.oAuthAuthorizeUri.buildUpon()
                                .appendQueryParameter("client_id", authRequest.clientId)
                                .appendQueryParameter("scope", authRequest.scope)
                                .appendQueryParameter("display", display)
                                .appendQueryParameter("response_type", responseType)
                                .appendQueryParameter("locale", locale)
                                .appendQueryParameter("redirect_uri", authRequest.redirectUri)
                                .build();

                        // The dialog is created from the request and the URI just built. The
                        // result reaches the listener through the handlers attached to authRequest
                        // above.
                        AuthorizationRequest.OAuthDialog authDialog = authRequest.new OAuthDialog(authUri);
                        WindowManager.LayoutParams attributes = authDialog.getWindow().getAttributes();
                        attributes.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                        authDialog.getWindow().setAttributes(attributes);
                        authDialog.show();
                        return;
                    case "Netffice 24":
                        // NetfficeWebLogin returns the name, session id, server URL and user id as
                        // request code 1.
                        onlineService = new Netffice24Service(this, accountId, this);
                        intent = new Intent(this, NetfficeWebLogin.class);
                        startActivityForResult(intent, 1);
                        return;
                    case "Yandex":
                        // Yandex sign-in is handed to YandexLoginActivity with the same two
                        // extras. No service is created here, and this activity finishes at once.
                        Intent yandexIntent = new Intent(this, YandexLoginActivity.class);
                        yandexIntent.putExtra("service_type", serviceType);
                        yandexIntent.putExtra("account_id", accountId);
                        startActivity(yandexIntent);
                        finish();
                        return;
                }
            }
        }
        // Reached when the intent is null or the service type matched no case.
        finish();
    }

    @Override
    public void onRuntimePermissionActivityResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission results are not examined. ACCOUNT_URI observers are notified and the
        // activity finishes without resuming the login.
        getContentResolver().notifyChange(CloudConstants.ACCOUNT_URI, null);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears paused before reshowing, so the showProgress call below creates the dialog rather
        // than only marking it pending again.
        paused = false;

        if (progressPending) {
            progressPending = false;
            showProgress(getText(R.string.msg_processing).toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses a showing dialog and marks it pending so onResume puts it back, because
        // showing a dialog fragment after state is saved can throw.
        paused = true;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressPending = true;
        }
    }

    /**
     * Progress and status reports from the service are ignored on this screen.
     */
    @Override
    public void onProgressUpdate(float percentageDone) {

    }

    @Override
    public void onStatusChanged(int status, String message) {

    }

    @Override
    public boolean isNotResumeable() {
        return true;
    }

    /**
     * When paused, this only sets progressPending. Otherwise it replaces progressDialog with a new
     * non-cancelable fragment tagged progress_dlg.
     */
    protected final void showProgress(String message) {
        if (paused) {
            progressPending = true;
        } else {
            progressDialog = ProgressDialogHelper.newInstance(message);
            progressDialog.setCancelable(false);
            progressDialog.show(getFragmentManager(), "progress_dlg");
        }
    }

    /**
     * Needs accountInfo.accountName set first. It builds a Drive client for that name on a new
     * thread and calls about().get() to check the credential; the returned About is only cleared
     * and discarded.
     */
    final void startGoogleLogin() {
        showProgress(getText(R.string.msg_processing).toString());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(CloudLoginActivity.this, GoogleDriveService.SCOPES);
                    credential.setSelectedAccountName(accountInfo.accountName);

                    About about = null;
                    Drive driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName(CloudLoginActivity.this.getPackageName()).setSuppressAllChecks(true).build();
                    about = driveService.about().get().execute();

                    if (about != null) {
                        about.clear();
                    }

                    // A name that is already stored counts as an existing account. Otherwise
                    // registerAccount records the name, and finish() follows either way.
                    if (onlineService.hasAccountName(accountInfo.accountName)) {
                        onLoginSucceeded();
                    } else {
                        onlineService.registerAccount(accountInfo.accountName, null, null, null, null);
                    }
                    finish();
                } catch (UserRecoverableAuthIOException e) {
                    if (e.getIntent() == null) {
                        onLoginFailed();
                    } else {
                        startActivityForResult(e.getIntent(), 3);
                    }
                } catch (Exception e) {
                    // Any other error clears the chosen name and reports failure, but only when
                    // accountInfo is set.
                    if (accountInfo != null) {
                        accountInfo.accountName = null;
                        onLoginFailed();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A resultCode of 1000 from any launched screen counts as a failed login before the
        // request code is examined.
        if (resultCode == 1000) {
            onLoginFailed();
            return;
        }

        // Non-OK results, and OK results with an unknown request code, reach the final finish()
        // without a toast.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1:
                    // NETFFICE24
                    accountInfo = new AccountInfo();
                    // The four values returned by the web-login screen fill a fresh accountInfo.
                    // An existing name means an already-stored account; otherwise addAccount
                    // receives them.
                    accountInfo.accountName = data.getStringExtra("account_name");
                    accountInfo.sessionId = data.getStringExtra("session_id");
                    accountInfo.serverUrl = data.getStringExtra("server_url");
                    accountInfo.userId = data.getStringExtra("user_id");

                    if (onlineService != null) {
                        if (onlineService.hasAccountName(accountInfo.accountName)) {
                            onLoginSucceeded();
                        } else {
                            onlineService.addAccount(null, accountInfo.accountName, accountInfo.accessToken, null, accountInfo.sessionId, accountInfo.serverUrl, accountInfo.userId);
                        }
                    }
                    break;
                case 2:
                    // BOX
                    accountInfo = new AccountInfo();
                    accountInfo.accessToken = data.getStringExtra("access_token");
                    accountInfo.refreshToken = data.getStringExtra("refresh_token");

                    if (onlineService != null) {
                        // Returns without calling finish(), leaving the progress dialog up while
                        // loginWithTokens runs with the two returned tokens.
                        BoxService boxService = (BoxService) onlineService;
                        showProgress(getText(R.string.msg_processing).toString());
                        boxService.loginWithTokens(accountInfo.accessToken, accountInfo.refreshToken);
                        return;
                    }
                    break;
                case 3:
                    // GOOGLE_DRIVE
                    if (onlineService != null) {
                        if (onlineService.hasAccountName(accountInfo.accountName)) {
                            onLoginSucceeded();
                        } else {
                            onlineService.registerAccount(accountInfo.accountName, null, null, null, null);
                        }
                    }
                    break;
                case 4:
                    // DROP_BOX
                    if (onlineService != null) {
                        // The token is read from the ACCESS_SECRET extra. The UID extra is read
                        // but not kept, because the uid used below comes from the account reply.
                        String token = data.getStringExtra("ACCESS_SECRET");
                        data.getStringExtra("UID");

                        accountInfo = new AccountInfo();
                        accountInfo.accessToken = token;

                        showProgress(getText(R.string.msg_processing).toString());
                        // The network calls run on a new thread while the progress dialog shows.
                        // Each outcome ends in finish() or onLoginFailed.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (accountInfo == null)
                                        return;

                                    DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("CloudService/1.0").build();
                                    DbxClientV2 dropboxClient = new DbxClientV2(CloudLoginActivity.this, requestConfig, accountInfo.accessToken);
                                    FullAccount currentAccount = dropboxClient.users.getCurrentAccount();

                                    // The account name and uid come from the current-account
                                    // reply. uid stays null only if accountInfo became null.
                                    String uid = null;
                                    if (accountInfo != null) {
                                        accountInfo.accountName = currentAccount.getName().getDisplayName();
                                        uid = currentAccount.getAccountId();
                                    }

                                    // A stored uid counts as an existing account. For a new uid,
                                    // the client is stored on the DropboxService before addAccount
                                    // runs. A null uid skips both and just finishes.
                                    if (uid != null && onlineService.hasAccountId(uid)) {
                                        // 이미 있는 계정.
                                        onLoginSucceeded();
                                    } else if (uid != null) {
                                        ((DropboxService) onlineService).dropboxClient = dropboxClient;
                                        onlineService.addAccount(uid, accountInfo.accountName, accountInfo.accessToken, null, null, null, null);
                                    }
                                    finish();
                                } catch (GetAccountErrorException e) {
                                    e.printStackTrace();
                                    onLoginFailed();
                                } catch (DbxException e) {
                                    e.printStackTrace();
                                    onLoginFailed();
                                } catch (IllegalStateException e) {
                                    onLoginFailed();
                                } catch (Exception e) {
                                    onLoginFailed();
                                }
                            }
                        }).start();
                        return;
                    }
                    break;
                case 7:
                    // GOOGLE_DRIVE SDK25
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        accountInfo = new AccountInfo();
                        accountInfo.accountName = accountName;
                        startGoogleLogin();
                        return;
                    }
                    break;
            }
        }

        finish();
    }

    /**
     * A conflict marks the account as already existing and clears the name. The activity closes
     * either way, and onDestroy picks the toast.
     */
    @Override
    public final void onAccountConflict(boolean conflict){
        if (conflict) {
            accountAlreadyExists = true;
            accountInfo.accountName = null;
        }
        finish();
    }

    /**
     * Used when the account was already stored. It sets accountAlreadyExists, so onDestroy shows
     * the already-exists toast, and clears the name before finishing.
     */
    final void onLoginSucceeded() {
        accountAlreadyExists = true;
        if (accountInfo != null && accountInfo.accountName != null) {
            accountInfo.accountName = null;
        }
        finish();
    }

    /**
     * Sets loginFailed, so onDestroy shows the failure toast unless accountAlreadyExists is also
     * set. It then clears the name and finishes.
     */
    final void onLoginFailed() {
        loginFailed = true;

        if (accountInfo != null && accountInfo.accountName != null) {
            accountInfo.accountName = null;
        }
        finish();
    }

    @Override
    public boolean isOfflineMode() {
        return false;
    }
}
