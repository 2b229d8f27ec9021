/*
 * Lists the FM recordings found in the media store, opens one in a player on click, and, when
 * deletion is enabled, offers a multi-select list for deleting files. getRecordList queries every
 * external audio row and keeps those whose path contains the record folder. It fills recordList
 * and three parallel lists of ids, titles and paths, all in the same order. A long click moves
 * from NORMAL_MODE to SELECT_MODE, and switchAdapterView swaps in a RecordFileAdapter over the
 * parallel lists. Unchecking the last row returns to normal mode. A confirmed delete runs
 * FileDeleteTask, which removes each checked file and its media store row off the main thread and
 * then rebuilds the list in normal mode.
 */
package com.bravimex.fmradio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Trace;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.fmradio.soundPlay.RecordPlayActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FMRecordActivity extends Activity {
    private static final String TAG = "FMRecordActivity";

    // List modes: plain playback list or multi-select edit list
    private static final int NORMAL_MODE = 1;
    private static final int SELECT_MODE = 2;

    // Passed to switchAdapterView when no item should be pre-checked
    private static final int INVALID_ITEM_ID = -1;

    /**
     * Request code that onRequestPermissionsResult matches to know the storage request has been
     * answered.
     */
    private static final int REQUEST_CODE_PERMISSION_READ_STORAGE = 102;

    /**
     * Rows shown in normal mode. This stays null until storage permission is available, and
     * RecordAdapter then reports zero rows so the empty view appears.
     */
    private List<MusicInfo> recordList;

    private Context context;

    private ListView listView;

    private Button deleteButton;

    private LinearLayout bottomLayout;

    private ProgressDialog progressDialog;

    /**
     * Current list mode. It decides what a click does and which adapter switchAdapterView
     * installs.
     */
    private int selectionMode = NORMAL_MODE;

    /**
     * Scroll state saved before an adapter swap. restoreLastSelection applies it once, then sets
     * savedPosition to -1, so later swaps skip the restore until saveLastSelection runs again.
     */
    private int savedPosition = 0;
    private int savedOffset = 0;

    /**
     * Parallel lists filled by getRecordList in recordList's order, so index i in each describes
     * the same media row. They feed RecordFileAdapter in select mode and supply long-click ids in
     * normal mode.
     */
    private List<Integer> recordIds = new ArrayList<Integer>();
    private ArrayList<String> recordNames = new ArrayList<String>();
    private ArrayList<String> recordPaths = new ArrayList<String>();

    /**
     * Cleared in onPause and set in onResume. FileDeleteTask reads it so that a delete finishing
     * while the screen is paused leaves the list and mode alone.
     */
    private boolean isResumed = true;

    /**
     * Asks for confirmation first. Only the positive button starts deleteItems; cancel just closes
     * the dialog.
     */
    private View.OnClickListener deleteClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View view) {
            logDebug("mButtonDeleteListener");
            new AlertDialog.Builder(FMRecordActivity.this)
                    .setTitle(R.string.preset_delete)
                    .setMessage(getString(R.string.alert_delete_multiple))
                    .setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    deleteItems();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            })
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FmUtils.setSystemUiVisibilityFlag(this, true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.layout_activity_record);
        context = FMRecordActivity.this;

        // When permission must still be requested, recordList stays null here and is loaded later
        // by initAdapterView from onRequestPermissionsResult.
        if (checkStoragePermission()) {
            recordList = getRecordList();
            if (null != recordList) {
                logDebug("onCreate, musicInfolList.size: " + recordList.size() + "]");
            }
        }

        listView = (ListView) findViewById(R.id.music_list);
        TextView empty = (TextView) findViewById(R.id.list_empty);
        // The empty view shows whenever the adapter count is zero, which includes the case where
        // recordList is null.
        listView.setEmptyView(empty);
        listView.setAdapter(new RecordAdapter(context, recordList));
        listView.setOnCreateContextMenuListener(this);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // In select mode a click toggles the row's check box and mirrors the new state
                // into the adapter under the item id, not the position.
                if (SELECT_MODE == selectionMode) {
                    int itemId = (int) listView.getAdapter().getItemId(position);
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.record_file_checkbox);
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                        ((RecordFileAdapter)listView.getAdapter()).setChecked(itemId, false);
                        // Unchecking the last checked row leaves select mode. The scroll position
                        // is saved first so the normal list reopens at the same place.
                        if (0 == ((RecordFileAdapter)listView.getAdapter()).getCheckedCount()) {
                            saveLastSelection();
                            selectionMode = NORMAL_MODE;
                            switchAdapterView(INVALID_ITEM_ID);
                        }
                    } else {
                        checkBox.setChecked(true);
                        ((RecordFileAdapter)listView.getAdapter()).setChecked(itemId, true);
                    }
                } else {
                    // In normal mode the position indexes recordList directly, because
                    // RecordAdapter's item ids are positions.
                    MusicInfo mc = recordList.get(position);
                    String url = mc.getUrl();
                    String name = mc.getTitle();
                    Log.i(TAG, "<OnItemClickListener> url: " + url);
                    Intent intent = new Intent(context, RecordPlayActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The player receives the file path and the title under these two extra keys.
                    intent.putExtra("currenturl", url);
                    intent.putExtra("currentname", name);
                    startActivity(intent);
                }
            }
        });

        // The delete button, bottom bar and long click are wired only when deletion is enabled.
        // Otherwise deleteButton and bottomLayout stay null and the list never enters select mode.
        if (FmUtils.isRecordFileDeleteEnabled(this)) {
            deleteButton = (Button) findViewById(R.id.filelist_delete);
            deleteButton.setOnClickListener(deleteClickListener);
            bottomLayout = (LinearLayout) findViewById(R.id.bottomLinearLayout);

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                    int longClickId;
                    // In select mode the id comes from the current adapter. In normal mode it
                    // comes from recordIds at the same position, which works because the parallel
                    // lists share recordList's order.
                    if (SELECT_MODE== selectionMode) {
                        longClickId= (int) listView.getAdapter().getItemId(position);
                    } else {
                        if (null!=recordIds) {
                            longClickId=recordIds.get(position);
                        } else {
                            longClickId=0;
                        }
                    }
                    Log.d(TAG, "onItemLongClick-id:"+longClickId);
                    // Only a long click in normal mode switches modes; in select mode it is
                    // consumed without change. Returning true keeps the item click from also
                    // firing.
                    if (NORMAL_MODE == selectionMode) {
                        saveLastSelection();
                        selectionMode = SELECT_MODE;
                        switchAdapterView(longClickId);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode by installing a fresh RecordAdapter, which drops the
        // checks. A second back closes the screen.
        if (selectionMode == SELECT_MODE) {
            selectionMode = NORMAL_MODE;
            switchAdapterView(INVALID_ITEM_ID);
        } else {
            finish();
        }
    }

    /**
     * Records the first visible position and that child's pixel offset from the list top. If there
     * is no child, the previous offset is kept.
     */
    protected void saveLastSelection() {
        Log.d(TAG, "<saveLastSelection>");
        if (listView != null) {
            savedPosition = listView.getFirstVisiblePosition();
            View view = listView.getChildAt(0);
            if (view != null) {
                savedOffset = view.getTop();
            }
        }
    }

    /**
     * Applies the saved scroll once. The -1 marks it as used, so a swap without a new save leaves
     * the scroll where the new adapter puts it.
     */
    protected void restoreLastSelection() {
        Log.d(TAG, "<restoreLastSelection>");
        if (savedPosition >= 0) {
            listView.setSelectionFromTop(savedPosition, savedOffset);
            savedPosition = -1;
        }
    }

    /**
     * Each call builds a new adapter for the current mode and shows the bottom bar only in select
     * mode. checkedItemId is handed to the select adapter, or INVALID_ITEM_ID for none.
     */
    public void switchAdapterView(int checkedItemId) {
        if (listView == null) {
            return;
        }

        // The bottom bar holds the delete button, so it is visible only in select mode.
        if (selectionMode == NORMAL_MODE) {
            Log.d(TAG, "<swicthAdapterView> from edit mode to normal mode");
            RecordAdapter adapter = new RecordAdapter(context, recordList);
            listView.setAdapter(adapter);
            bottomLayout.setVisibility(View.GONE);
        }
        else {
            Log.d(TAG, "<swicthAdapterView> from normal mode to edit mode");
            // The select adapter works from the parallel id, title and path lists rather than
            // recordList, and it gets the application context.
            RecordFileAdapter adapter = new RecordFileAdapter(getApplicationContext(),
                                            recordNames, recordPaths, recordIds, checkedItemId);
            listView.setAdapter(adapter);
            bottomLayout.setVisibility(View.VISIBLE);
        }
        restoreLastSelection();
    }

    public void deleteItems() {
        Log.d(TAG, "<deleteItems> call FileTask to delete");
        // The work runs in FileDeleteTask, which is described below.
        FileDeleteTask task = new FileDeleteTask();
        task.execute();
    }

    /**
     * Returns an empty list outside select mode. Otherwise each string from the adapter's
     * getCheckedItems becomes a File, in the order the adapter returns them. FileDeleteTask calls
     * this from doInBackground.
     */
    protected List<File> getSelectedFiles() {
        Log.d(TAG, "<getSelectedFiles> begin");
        List<File> fileList = new ArrayList<File>();
        if (SELECT_MODE != selectionMode) {
            Log.d(TAG, "<getSelectedFiles> end");
            return fileList;
        }

        RecordFileAdapter adapter = (RecordFileAdapter) listView.getAdapter();
        if (null != adapter) {
            List<String> names = adapter.getCheckedItems();
            int itemsListSize = names.size();
            for(int i=0; i<itemsListSize; ++i) {
                fileList.add(new File(names.get(i)));
            }
        }
        Log.d(TAG, "<getSelectedFiles> end");
        return fileList;
    }

    /**
     * Removes the external audio media store rows whose _data column equals filePath, and returns
     * true only when at least one row was deleted. A null context or path, a null cursor, zero
     * matching rows, or a caught IllegalStateException or SQLiteFullException all give false. The
     * cursor is closed in every case.
     */
    public static boolean deleteFileFromMediaDB(Context ctx, String filePath) {
        final String SEL_CODE = "_data";
        boolean deleteSuccessed = false;
        Log.d(TAG, "<deleteFileFromMediaDB> begin");
        if (ctx == null) {
            Log.e(TAG, "<deleteFileFromMediaDB> context is null");
            return deleteSuccessed;
        }

        if (filePath == null) {
            Log.i(TAG, "<deleteFileFromMediaDB> filePath is null");
            return deleteSuccessed;
        }

        ContentResolver cr = ctx.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"_id"};
        String selection = SEL_CODE + " = ?";
        String[] selectionArgs = {filePath.replaceFirst("file://","")};
        Cursor cursor = queryMediaStore(ctx, uri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                // The query only checks that some row matches. The delete reuses the same
                // selection, so only the rows of this very path are removed.
                if (cursor.getCount() > 0) {
                    int deleteCount = cr.delete(uri, selection, selectionArgs);
                    Log.i(TAG, "<deleteFileFromMediaDB> delete " + deleteCount + " items in db");
                    if (deleteCount != 0) {
                        deleteSuccessed = true;
                    }
                }
            } catch (IllegalStateException ise) {
                Log.e(TAG, "<deleteFileFromMediaDB> " + ise.getMessage());
            } catch (SQLiteFullException ste) {
                Log.e(TAG, "<deleteFileFromMediaDB> " + ste.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        Log.i(TAG, "<deleteFileFromMediaDB> end");
        return deleteSuccessed;
    }

    /**
     * Wraps ContentResolver.query and returns null instead of throwing when the context or
     * resolver is null, or when the provider throws UnsupportedOperationException. The caller must
     * close any non-null cursor.
     */
    public static Cursor queryMediaStore (Context ctx,
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        if (ctx == null) {
            Log.e(TAG, "<query> context is null");
            return null;
        }
        try {
            ContentResolver resolver = ctx.getContentResolver();
            if (resolver == null) {
                Log.e(TAG, "<query> resolver is null");
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes the screen directly, even while in select mode.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * Returns true when no runtime permission is needed or READ_EXTERNAL_STORAGE is already
     * granted. Otherwise it starts the request and returns false, and the answer arrives in
     * onRequestPermissionsResult. The trace section ends in finally on every path.
     */
    private boolean checkStoragePermission() {
        Trace.beginSection("hasPermission");
        try {
            if (FmUtils.needsRuntimePermission()) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                            REQUEST_CODE_PERMISSION_READ_STORAGE);
                    return false;
                }
            }
        } finally {
            Trace.endSection();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_READ_STORAGE:
                // A denial, or an empty result array as on an interrupted request, closes the
                // screen. A grant loads and shows the list.
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    finish();
                    return;
                }
                initAdapterView();
                break;
            default:
                break;
        }
    }

    /**
     * Reloads recordList and installs a normal-mode adapter. It does not change selectionMode or
     * the saved scroll.
     */
    private void initAdapterView() {
        recordList = getRecordList();
        listView.setAdapter(new RecordAdapter(context, recordList));
        return;
    }

    private List<MusicInfo> getRecordList() {
        logDebug("getRecordList");
        // Clearing first keeps a reload from appending duplicates, so the parallel lists stay
        // aligned with the new recordList.
        recordIds.clear();
        recordNames.clear();
        recordPaths.clear();
        String recordPath_tail = FmRecorder.getRecordFolderName();
        // Records are recognised by this directory string, formed from the storage root plus the
        // record folder name.
        String myExternalStorageDir = FmUtils.getStoragePath() + "/" + recordPath_tail;
        logDebug("getRecordList, [recordDirPath: "+myExternalStorageDir.toLowerCase()+"]");

        List<MusicInfo> musicInfolList = new ArrayList<MusicInfo>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = getContentResolver();
            String sort = MediaStore.Audio.Media.TITLE_KEY;

            // A null projection returns every column. Rows are sorted by the media store title
            // key, so the list appears in title order.
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, sort);
            if (cursor != null) {
                int cursorCount = cursor.getCount();
                logDebug("getRecordList, [cursorCount :"+cursorCount+"]");
                if (cursorCount > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < cursorCount; i++) {

                        int columnIndex = cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                        String filepath = cursor.getString(columnIndex);
                        logDebug("getRecordList, [ABpath: "+filepath.toLowerCase()+"]");
                        // The match is a case-insensitive substring test anywhere in the path.
                        // With a dir of "/sdcard/Rec", the row "/SDCARD/rec/a.3gpp" matches
                        // because both sides are lowered before comparing.
                        boolean ret = filepath.toLowerCase().contains(myExternalStorageDir.toLowerCase());
                        logDebug("[ret: "+ret+"]");

                        if (ret) {
                            MusicInfo musicInfo = new MusicInfo();
                            musicInfo.setUrl(filepath);
                            columnIndex = cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                            String title = cursor.getString(columnIndex);
                            musicInfo.setTitle(title);
                            columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                            musicInfo.setDuration(cursor.getLong(columnIndex));
                            musicInfolList.add(musicInfo);
                            // The three parallel appends happen only together with a recordList
                            // append, which keeps all four lists index-aligned.
                            recordIds.add(cursor.getInt(
                                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                            recordNames.add(cursor.getString(
                                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                            recordPaths.add(cursor.getString(
                                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                        }
                        // The cursor advances on every iteration, whether or not the row matched,
                        // so exactly cursorCount rows are visited.
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return musicInfolList;
    }

    /**
     * Holds one recording's path (url), title and duration as read from the media store DURATION
     * column, which MediaStore gives in milliseconds.
     */
    class MusicInfo {
        private String title;
        private String url;
        private long duration;

        public long getDuration() {
            return duration;
        }

        public void setDuration(long mduration) {
            duration = mduration;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String mtitle) {
            title = mtitle;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String murl) {
            url = murl;
        }
    }

    /**
     * Normal-mode adapter over a MusicInfo list. Item ids are simply positions.
     */
    class RecordAdapter extends BaseAdapter {
        private Context context;

        private List<MusicInfo> records = new ArrayList<MusicInfo>();

        private LayoutInflater inflater;

        public RecordAdapter(Context context, List<MusicInfo> infos) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            records = infos;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty, so getView is never called for it.
            return records == null ? 0 : records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so each call rewrites the name and duration on
            // whichever view it gets.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.record_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.music_name);
            MusicInfo record = (MusicInfo) getItem(position);
            tv.setText(record.getTitle());
            tv = (TextView) convertView
                    .findViewById(R.id.music_duration);
            // The duration is shown, formatted by FmUtils, only when FmUtils enables it; otherwise
            // its view is hidden.
            if (FmUtils.isRecordDurationShown()) {
                tv.setText(FmUtils.formatDuration(
                        context, record.getDuration()));
            } else {
                tv.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Shows a non-cancelable progress dialog on the main thread and deletes files on a background
     * thread. It then dismisses the dialog and rebuilds the list. The dialog is kept in the
     * activity's progressDialog field.
     */
    public class FileDeleteTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            Log.d(TAG, "<FileTask.onPreExecute>");
            progressDialog = new ProgressDialog(FMRecordActivity.this);
            progressDialog.setTitle(getString(R.string.preset_delete));
            progressDialog.setMessage(getString(R.string.file_deleting));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            Log.d(TAG, "<FileTask.doInBackground> begin");
            try {
                // A short pause before any deletion. An interruption ends the task with false and
                // deletes nothing.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                return false;
            }

            List<File> deleteList = getSelectedFiles();
            int size = deleteList.size();
            Log.d(TAG, "<FileTask.doInBackground> the number of delete files: " + size);
            for (int i = 0; i < size; i++) {
                // A failed file delete is only logged, and removing its media row is still
                // attempted.
                if (!deleteList.get(i).delete()) {
                    Log.d(TAG, "<FileTask.doInBackground> delete file [" + deleteList.get(i).getAbsolutePath() + "] fail");
                }
                // The first file whose media row cannot be removed stops the loop and reports
                // false. Files later in the list are left untouched.
                if (!deleteFileFromMediaDB(getApplicationContext(), deleteList.get(i).getAbsolutePath())) {
                    return false;
                }
            }
            Log.d(TAG, "<FileTask.doInBackground> end");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(TAG, "<FileTask.onPostExecute>");
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleDeleteResult(result);
        }

        /**
         * Acts only while the screen is resumed. On failure a toast is shown; in every case the
         * list returns to normal mode, is reloaded if permission is still held, and gets a normal
         * adapter.
         */
        protected void handleDeleteResult(Boolean success) {
            if (isResumed) {
                if (!success) {
                    Toast.makeText(FMRecordActivity.this,
                            getResources().getString(R.string.deleting_fail),Toast.LENGTH_SHORT).show();
                }
                selectionMode = NORMAL_MODE;
                // If permission is no longer granted, this starts a new request and recordList
                // keeps its old contents until the request is answered.
                if (checkStoragePermission()) {
                    recordList = getRecordList();
                }
                switchAdapterView(INVALID_ITEM_ID);
            }
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "<FileTask.onCancelled>");
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Debug logging under the activity's TAG.
     */
    private void logDebug(String msg) {
        Log.d(TAG, msg);
    }
}
