/*
 * Example of the launcher adapters (a library). Lists the folder named by the intent's file URI
 * (else external storage) through FileAdapter, its up-directory row first: as list rows, or as
 * tiles with thumbnails when the "grid" extra is true. A spinner shows a few cloud accounts through
 * CloudSpinnerAdapter. Being a LordedorActivity, it stops at the device gate in onStart.
 */
package com.lordedor.androidpc.launcher;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.lordedor.androidpc.cloud_service.data.AccountInfo;
import com.lordedor.androidpc.common.LordedorActivity;
import com.lordedor.androidpc.launcher.adapter.CloudSpinnerAdapter;
import com.lordedor.androidpc.launcher.adapter.FileAdapter;
import com.lordedor.androidpc.launcher.data.FileItem;
import com.lordedor.androidpc.launcher.data.LocalFile;
import com.lordedor.androidpc.launcher.data.OfficeType;
import com.lordedor.androidpc.launcher.data.UpDirectoryItem;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class LauncherExampleActivity extends LordedorActivity {
    private FileAdapter files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.launcher_example_title);
        // The URI's path is taken as a local path, so only a file URI names a real folder here.
        File folder = getIntent().getData() != null ? new File(getIntent().getData().getPath()) : Environment.getExternalStorageDirectory();
        boolean grid = getIntent().getBooleanExtra("grid", false);

        files = new FileAdapter(this, "open_storage", OfficeType.HVIEWER);
        // List rows unless grid is asked for; the same flag picks a GridView or a ListView below.
        files.setLocalListMode(!grid);
        // A folder with no parent, such as the root, gets no up row.
        if (folder.getParentFile() != null) {
            FileItem up = new UpDirectoryItem(new LocalFile(folder.getParent()));
            up.icon = getDrawable(R.drawable.ic_folder_up_grid);
            files.add(up);
        }
        File[] children = folder.listFiles();
        if (children != null) {
            // Folders come before files, and each group is ordered by name ignoring case: Docs,
            // music, a.txt, B.pdf.
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (int i = 0; i < children.length; i++) {
                File child = children[i];
                // A folder is described by a fixed label and a file by its size in short form.
                String description = child.isDirectory() ? getString(R.string.launcher_example_folder) : Formatter.formatShortFileSize(this, child.length());
                // i is the child's place in the sorted array, so it starts at 0 even when the up
                // row comes first.
                files.add(new FileItem(new LocalFile(child.getPath()), description, i,
                        getDrawable(child.isDirectory() ? R.drawable.ic_folder_grid : R.drawable.template_thumbnail_default), false));
            }
        }

        CloudSpinnerAdapter accounts = new CloudSpinnerAdapter(this, R.layout.cloud_spinner_item, 0);
        accounts.label = getString(R.string.launcher_example_label);
        accounts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // An account with no service, no name and no icon, since color 0 skips the bitmap.
        accounts.add(account(null, null, 0));
        accounts.add(account("Dropbox", null, Color.rgb(0, 97, 255)));
        accounts.add(account("OneDrive", "ann@example.com", Color.rgb(0, 120, 212)));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(accounts);

        AbsListView list;
        if (grid) {
            GridView gridView = new GridView(this);
            // Three tiles per row in grid mode.
            gridView.setNumColumns(3);
            list = gridView;
        } else {
            list = new ListView(this);
        }
        list.setAdapter(files);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hands each scroll-state change to the adapter as it comes.
                files.onScrollIdle(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(spinner);
        // Height 0 with weight 1 gives the list all the space under the spinner.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    /**
     * A color of 0 leaves the icon unset. Any other color gives a 24 by 24 bitmap filled with that
     * color as the icon.
     */
    private static AccountInfo account(String serviceName, String accountName, int color) {
        AccountInfo account = new AccountInfo();
        account.serviceName = serviceName;
        account.accountName = accountName;
        if (color != 0) {
            account.icon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            account.icon.eraseColor(color);
        }
        return account;
    }

    @Override
    protected void onDestroy() {
        // Releases the adapter's thumbnailer before the superclass finishes destroying the
        // activity.
        files.releaseThumbnailer();
        super.onDestroy();
    }
}
