/*
 * Stand-in for the Yandex sign-in screen, whose server can't be had. It shows SignInForm and signs
 * the typed name in for the service_type and account_id it is started with, as CloudLoginActivity
 * does: a name Yandex holds (LocalDrive's "yandex" folders) is added with the tokens
 * "yandex-access:<name>" and "yandex-refresh:<name>" unless it is stored already; another name
 * fails. An account row left without a name is deleted when the screen closes.
 */
package com.yandex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.lordedor.androidpc.cloud_service.R;
import com.lordedor.androidpc.cloud_service.data.AccountInfo;
import com.lordedor.androidpc.cloud_service.data.CloudConstants;
import com.lordedor.androidpc.cloud_service.online.OnlineService;
import com.lordedor.androidpc.cloud_service.online.SignInForm;
import com.lordedor.androidpc.cloud_service.online.YandexService;

import standin.LocalDrive;

public class YandexLoginActivity extends Activity {
    private OnlineService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = new YandexService(this, getIntent().getIntExtra("account_id", 0), null);
        setContentView(SignInForm.create(this, getIntent().getStringExtra("service_type") + " sign-in", accountName -> {
            if (!LocalDrive.hasAccount("yandex", accountName)) {
                Toast.makeText(YandexLoginActivity.this, R.string.msg_login_failed, Toast.LENGTH_SHORT).show();
            } else if (service.hasAccountName(accountName)) {
                Toast.makeText(YandexLoginActivity.this, R.string.account_already_exists, Toast.LENGTH_SHORT).show();
            } else {
                service.addAccount(LocalDrive.accountId(accountName), accountName, LocalDrive.accessToken("yandex", accountName),
                        LocalDrive.refreshToken("yandex", accountName), null, null, null);
            }
            finish();
        }, view -> finish()));
    }

    @Override
    protected void onDestroy() {
        AccountInfo info = service.getAccountInfo();
        if (info.accountName == null) {
            getContentResolver().delete(CloudConstants.ACCOUNT_URI, "_id = ?", new String[] { String.valueOf(info.id) });
        }
        service.release();
        super.onDestroy();
    }
}
