/*
 * Supplies the rows of a file browser, showing each FileItem as a grid tile or a list row with an
 * icon, a name, an optional description, a lock marker and a check box. The grid path is taken
 * only when local list mode is off and viewMode is "open_storage"; every other case goes through
 * getListItemView. For a local file in the grid, a cached thumbnail is loaded by
 * ThumbnailLoadTask, and a missing one has its source path queued in pendingThumbnails. A
 * ThumbnailCreator, built off the UI thread by createThumbnailer, takes those paths one at a time
 * through createNextThumbnail, driven by the onScrollIdle and resumeThumbnails listener callbacks.
 * releaseThumbnailer stops and closes the creator's client and clears the field so a new one can
 * be built.
 */
package com.lordedor.androidpc.launcher.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordedor.android.office.thumbnail.ThumbnailCreator;
import com.lordedor.androidpc.common.utils.FileUtil;
import com.lordedor.androidpc.launcher.R;
import com.lordedor.androidpc.launcher.data.CloudFile;
import com.lordedor.androidpc.launcher.data.FileItem;
import com.lordedor.androidpc.launcher.data.LocalFile;
import com.lordedor.androidpc.launcher.data.OfficeType;
import com.lordedor.androidpc.launcher.data.UpDirectoryItem;
import com.lordedor.androidpc.launcher.task.ThumbnailLoadTask;
import com.lordedor.androidpc.launcher.util.AppPreferences;
import com.lordedor.androidpc.launcher.util.OfficeTypeUtil;
import com.lordedor.androidpc.launcher.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;

public final class FileAdapter extends ArrayAdapter<FileItem> implements ThumbnailCreator.Listener {
    /**
     * Stays null until the background task in createThumbnailer reaches onPostExecute, and goes
     * back to null in releaseThumbnailer.
     */
    private ThumbnailCreator thumbnailer = null;
    /**
     * When false, getView starts createNextThumbnail itself right after queuing a path; it starts
     * as true, so queued paths wait for onScrollIdle(0) or resumeThumbnails. createNextThumbnail
     * sets it true when it handles a file and false when the queue gives nothing usable or the
     * thumbnail already exists.
     */
    private boolean thumbnailReady = true;
    private boolean checkMode;
    /**
     * Positions whose icon and check box are drawn selected; contains compares the boxed Integers
     * by value.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    private boolean localListMode;
    private OfficeType officeType;
    /**
     * Null until the thumbnailer task first runs with a non-null officeType, and kept after that.
     * PriorityBlockingQueue hands paths out in their natural string order, not in the order they
     * were added.
     */
    private PriorityBlockingQueue<String> pendingThumbnails;
    /**
     * Compared with "open_storage" to choose grid rendering, check box handling and the list row
     * layout.
     */
    private String viewMode;


    /**
     * Starts with check mode off and local list mode on; officeType stays null and no thumbnailer
     * is created.
     */
    public FileAdapter(final Context context, final String viewMode) {
        super(context, 0);
        this.viewMode = viewMode;
        this.checkMode = false;
        this.localListMode = true;
    }

    /**
     * Also starts building the thumbnailer in the background, so thumbnailer and pendingThumbnails
     * are still null when the first rows are bound.
     */
    public FileAdapter(final Context context, final String viewMode, final OfficeType type) {
        this(context, viewMode);
        this.officeType = type;
        this.createThumbnailer();
    }

    /**
     * notifyDataSetChanged rebinds the visible rows so their check boxes are shown or hidden.
     */
    public final void setCheckMode(final boolean checkMode) {
        this.checkMode = checkMode;
        this.notifyDataSetChanged();
    }

    /**
     * The preference is written with commit, which saves synchronously, before the field changes;
     * notifyDataSetInvalidated makes the list rebuild its rows because switching modes changes the
     * layout.
     */
    public final void setLocalListMode(final boolean localListMode) {
        AppPreferences.getInstance(this.getContext()).preferences.edit().putBoolean("is_local_list_mode", localListMode).commit();
        this.localListMode = localListMode;
        this.notifyDataSetInvalidated();
    }

    @Override
    public final View getView(final int position, View view, final ViewGroup viewGroup) {
        View listItemView;
        // Local list mode is checked first and wins regardless of viewMode.
        if (this.localListMode) {
            // Handle the case where the view should be rendered as a list item
            listItemView = this.getListItemView(position, view, viewGroup);
        } else if (this.viewMode.equals("open_storage")) {
            // Handle the case where the view should be rendered as a grid item
            if (view == null || isListItemView(view)) {
                // A recycled list row has the wrong layout, so a grid item is inflated instead;
                // the tag set next lets a later call tell the two kinds apart.
                view = LayoutInflater.from(this.getContext()).inflate(R.layout.file_grid_item, viewGroup, false);
            }
            view.setTag("grid_view_item");
            final FileItem fileItem = this.getItem(position);
            // Set check box
            if (this.viewMode.equals("open_storage")) {
                // The up-directory entry never shows a check box.
                if (!(fileItem instanceof UpDirectoryItem) && this.checkMode) {
                    view.findViewById(R.id.check).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.check).setVisibility(View.GONE);
                }
            }
            // Set icon
            final ImageView imageView = view.findViewById(R.id.file_icon);
            // Order matters: the up-directory entry is tested first, then directories, then cloud
            // files, and everything left is treated as a local file.
            if (fileItem instanceof UpDirectoryItem) {
                imageView.setImageResource(R.drawable.ic_folder_up_grid);
                imageView.setBackground(null);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            } else if (fileItem.file.isDirectory()) {
                imageView.setImageResource(R.drawable.ic_folder_grid);
                imageView.setBackground(null);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            } else if (fileItem.file instanceof CloudFile) {
                // Cloud files only get the placeholder image and are never queued for thumbnail
                // creation.
                imageView.setBackgroundResource(R.drawable.bg_template_item);
                imageView.setImageResource(R.drawable.template_thumbnail_default);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                // The cast requires every non-directory, non-cloud entry to be a LocalFile; any
                // other FileEntry would throw ClassCastException here.
                final LocalFile localFile = (LocalFile) fileItem.file;
                // The placeholder is set before any asynchronous load, so a reused view does not
                // keep the previous row's image in the meantime.
                imageView.setImageResource(R.drawable.template_thumbnail_default);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                final String thumbnailPath = ThumbnailUtil.getThumbnailPath(this.getContext(), localFile);
                final File thumbnailFile = new File(thumbnailPath);
                imageView.setTag(thumbnailFile.getName());
                if (thumbnailFile.exists()) {
                    // A cached thumbnail is loaded only while the source file exists and is under
                    // 10 * 1024 * 1024 = 10,485,760 bytes; a 12 MB file keeps the placeholder even
                    // though its thumbnail exists.
                    if (localFile.exists() && localFile.length() < 10 * 1024 * 1024L) {
                        new ThumbnailLoadTask(this.getContext(), imageView, true).execute(new String[]{thumbnailPath});
                    }
                } else {
                    // A path is queued only when its extension is supported for officeType and the
                    // queue already exists, so rows bound before the thumbnailer task finishes are
                    // not queued.
                    final boolean supported = OfficeTypeUtil.isSupported(this.officeType, FileUtil.getExtension(localFile.getPath()));
                    if (!localFile.isDirectory() && supported && this.pendingThumbnails != null) {
                        this.pendingThumbnails.add(localFile.getPath());
                    }
                    // If creation is idle, the next thumbnail starts now; otherwise the path waits
                    // for a callback.
                    if (!this.thumbnailReady) {
                        this.createNextThumbnail();
                    }
                }
            }
            // Set text
            final TextView textView = view.findViewById(R.id.file_name);
            if (fileItem instanceof UpDirectoryItem) {
                textView.setText(this.getContext().getResources().getString(R.string.up_directory));
            } else if (fileItem.file.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                textView.setText(this.getContext().getResources().getString(R.string.storage_sdcard));
            } else {
                textView.setText(fileItem.file.getName());
            }
            // Set selected
            imageView.setSelected(this.selectedPositions.contains(position));
            view.findViewById(R.id.check).setSelected(this.selectedPositions.contains(position));
            listItemView = view;
        } else {
            listItemView = this.getListItemView(position, view, viewGroup);
        }
        return listItemView;
    }

    /**
     * Depends on every reused view carrying a tag; both rendering paths set one before returning a
     * view.
     */
    private static boolean isListItemView(final View view) {
        return view.getTag().equals("list_view_item");
    }

    private View getListItemView(final int position, View view, final ViewGroup viewGroup) {
        // A recycled grid tile cannot be reused as a list row, so a new row is inflated.
        if (view == null || !isListItemView(view)) {
            view = this.inflateItemView(viewGroup);
        }
        view.setTag("list_view_item");
        final FileItem fileItem = this.getItem(position);
        if (this.viewMode.equals("open_storage")) {
            view.setBackgroundResource(R.drawable.bg_file_list_item);
            // In check mode the up-directory row gets INVISIBLE rather than GONE, so it keeps the
            // check box's space; outside check mode the box is GONE.
            if (!(fileItem instanceof UpDirectoryItem) && this.checkMode) {
                view.findViewById(R.id.check).setVisibility(View.VISIBLE);
            } else if (this.checkMode) {
                view.findViewById(R.id.check).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.check).setVisibility(View.GONE);
            }
            view.findViewById(R.id.check).setSelected(this.selectedPositions.contains(position));
        }
        final ImageView imageView = view.findViewById(R.id.file_icon);

        if (fileItem.icon != null) {
            imageView.setImageDrawable(fileItem.icon);
        }

        view.findViewById(R.id.file_lock_icon).setVisibility(fileItem.locked ? View.VISIBLE : View.GONE);

        final TextView textView = view.findViewById(R.id.file_name);
        final TextView descriptionView = view.findViewById(R.id.file_description);
        if (fileItem instanceof UpDirectoryItem) {
            textView.setText(this.getContext().getResources().getString(R.string.up_directory));
        } else if (fileItem.file.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            textView.setText(this.getContext().getResources().getString(R.string.storage_sdcard));
        } else {
            textView.setText(fileItem.file.getName());
        }
        descriptionView.setText(fileItem.description);
        return view;
    }

    /**
     * viewMode "open_storage" uses the file list row layout; any other mode uses the dialog row
     * layout.
     */
    private View inflateItemView(final ViewGroup viewGroup) {
        return LayoutInflater.from(this.getContext())
                .inflate(this.viewMode.equals("open_storage") ? R.layout.file_list_item
                        : R.layout.dialog_file_list_item, viewGroup, false);
    }

    /**
     * Takes at most one path per call. poll returns null on an empty queue, and the catch also
     * covers a queue that has not been created yet; both cases count as nothing to do.
     */
    private void createNextThumbnail() {
        File file = null;
        String src;
        try {
            src = this.pendingThumbnails.poll();
        } catch (Throwable t) {
            Log.d("createThumbnail", t.getMessage());
            src = null;
        }
        // Null and empty strings produce no File, so they go to the branch that sets
        // thumbnailReady to false.
        if (src != null && src.length() > 0) {
            file = new File(src);
        }
        if (file != null && file.exists() && !file.isDirectory()) {
            this.thumbnailReady = true;
            final String thumbnailPath = ThumbnailUtil.getThumbnailPath(this.getContext(), file);
            final File thumbnailFile = new File(thumbnailPath);
            // A thumbnail already on disk needs no work, so thumbnailReady goes back to false and
            // the next getView can move on to another path.
            if (thumbnailFile.exists()) {
                this.thumbnailReady = false;
            } else {
                // With no creator yet, this call only starts building one, and the polled path
                // goes back to the queue.
                if (this.thumbnailer == null) {
                    this.pendingThumbnails.add(src);
                    this.createThumbnailer();
                } else {
                    this.thumbnailer.createThumbnail(src, thumbnailPath);
                }
            }
        } else {
            this.thumbnailReady = false;
        }
    }

    @Override
    public final void onScrollIdle(final int status) {
        if (status == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            this.thumbnailReady = false;
            this.createNextThumbnail();
        }
    }

    public final void releaseThumbnailer() {
        if (this.thumbnailer != null) {
            // A failure in stop is printed and swallowed so close still runs and the field is
            // cleared.
            try {
                this.thumbnailer.client.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.thumbnailer.client.close();
            this.thumbnailer = null;
        }
    }

    public final void createThumbnailer() {
        // Does nothing while a creator exists; clearing it with releaseThumbnailer allows a new
        // one to be built.
        if (this.thumbnailer == null) {
            new AsyncTask<Context, Void, ThumbnailCreator>() {
                @Override
                protected final ThumbnailCreator doInBackground(final Context... contexts) {
                    ((Activity) contexts[0]).getTaskId();
                    final ThumbnailCreator creator = new ThumbnailCreator(contexts[0], FileAdapter.this);
                    // The queue and a document type are set only when officeType is known; each
                    // supported type passes its own code to setDocumentType, and any other type
                    // leaves the creator's default.
                    if (FileAdapter.this.officeType != null) {
                        if (FileAdapter.this.pendingThumbnails == null) {
                            FileAdapter.this.pendingThumbnails = new PriorityBlockingQueue<String>();
                        }
                        switch (FileAdapter.this.officeType) {
                            case HWRITE: {
                                creator.setDocumentType(9);
                                break;
                            }
                            case HCELL: {
                                creator.setDocumentType(12);
                                break;
                            }
                            case HSHOW: {
                                creator.setDocumentType(10);
                                break;
                            }
                            case HWP: {
                                creator.setDocumentType(24);
                                break;
                            }
                            case HVIEWER: {
                                creator.setDocumentType(31);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    return creator;
                }

                @Override
                protected final void onPostExecute(final ThumbnailCreator creator) {
                    // onPostExecute runs on the UI thread, so the field is assigned on the same
                    // thread that reads it in getView; a creator built meanwhile by another call
                    // stays, and this one is closed.
                    if (FileAdapter.this.thumbnailer != null) {
                        creator.client.close();
                    } else {
                        FileAdapter.this.thumbnailer = creator;
                    }
                }
            }.execute(new Context[]{this.getContext()});
        }
    }

    @Override
    public final void resumeThumbnails() {
        // With no creator yet there is nothing to resume, so thumbnailReady is left unchanged.
        if (this.thumbnailer != null) {
            this.thumbnailReady = false;
            this.createNextThumbnail();
        }
    }

    /**
     * Copies the entries, so later changes to the caller's list have no effect; no notify call is
     * made, so highlights change only when rows are bound again.
     */
    public final void setSelectedPositions(final ArrayList<Integer> list) {
        this.selectedPositions.clear();
        this.selectedPositions.addAll(list);
    }
}
