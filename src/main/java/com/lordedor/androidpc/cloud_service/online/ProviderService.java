package com.lordedor.androidpc.cloud_service.online;

import android.content.Context;

import com.lordedor.androidpc.cloud_service.data.CloudFileInfo;
import com.lordedor.androidpc.cloud_service.data.CloudFileInfoFactory;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A service whose remote calls go through one client of its provider (Dropbox, Google Drive, Box,
 * Yandex, Netffice 24), made from the account on first use and let go at sign-out.
 */
abstract class ProviderService<C> extends OnlineService {
    private C client;

    ProviderService(Context context, int accountId, CloudCallback target, String serviceName) {
        super(context, target, accountId);
        accountInfo.serviceName = serviceName;
    }

    /** A new client of the provider for the account's credentials. */
    protected abstract C newClient();

    protected C client() {
        if (client == null) {
            client = newClient();
        }
        return client;
    }

    @Override
    public void signOut() {
        client = null;
        super.signOut();
    }

    /** The provider's entries of a listing, each converted. */
    protected static <E> List<CloudFileInfo> convert(List<E> entries, Function<E, CloudFileInfo> conversion) {
        List<CloudFileInfo> files = new ArrayList<CloudFileInfo>();
        for (E entry : entries) {
            files.add(conversion.apply(entry));
        }
        return files;
    }

    /** The JSON items of a listing (none when it has none), each converted. */
    protected static List<CloudFileInfo> convert(JSONArray items) {
        List<CloudFileInfo> files = new ArrayList<CloudFileInfo>();
        for (int index = 0; items != null && index < items.length(); index++) {
            files.add(CloudFileInfoFactory.fromJsonObject(items.optJSONObject(index)));
        }
        return files;
    }
}
