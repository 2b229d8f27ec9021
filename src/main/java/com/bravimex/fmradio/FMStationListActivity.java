/*
 * Shows the saved FM stations as a list and returns the chosen one to the caller. Loading runs
 * through a handler. Message 1 starts a LoadStationsTask that reads the station provider, sorted
 * by frequency, in the background. Message 2 puts the new rows in place and refreshes the adapter
 * on the UI thread. Each row's menu button opens a popup that stores the row's frequency and name
 * in fields; the rename, delete and favourite actions read those fields, write through StationDb
 * and queue another reload. Tapping a row sends its station number back as the activity result and
 * closes the screen.
 */
package com.bravimex.fmradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FMStationListActivity extends Activity implements PopupMenu.OnMenuItemClickListener {

    private static final String TAG = "FMStationListActivity";
    private static void logMessage ( String message ) {
        Log.d( TAG, message );
    }

    /**
     * Set to the activity itself in onCreate. The background task and the dialogs use it, and
     * onCreate runs before the first load in onStart.
     */
    private Context context = null;

    private ListView stationList = null;
    /**
     * The task started by the latest message 1; onDestroy cancels only this one.
     */
    private LoadStationsTask loadTask = null;
    /**
     * Built on first show and dropped on hide, so each load after a hide builds a fresh dialog.
     */
    private ProgressDialog progressDialog = null;
    private LayoutInflater inflater;

    private StationAdapter stationAdapter = null;
    /**
     * Read by the adapter directly without a copy. Each load fills a new list in the background,
     * which message 2 puts in its place on the UI thread.
     */
    private ArrayList<Station> stations = new ArrayList<Station>();

    /**
     * Holds only the delete confirmation. The rename dialog is not kept, so
     * onMultiWindowModeChanged can dismiss only the delete dialog.
     */
    private AlertDialog dialog = null;
    private PopupMenu popupMenu = null;
    /**
     * Frequency and name of the row whose popup menu was opened last. showPopupMenu sets them, and
     * the menu and dialog handlers read them, so those handlers act on that row.
     */
    private float frequency;
    private String stationName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FmUtils.setSystemUiVisibilityFlag( this, true );
        getActionBar().setDisplayHomeAsUpEnabled( true );
        setContentView( R.layout.activity_fmstation_list );
        context = this;

        initViews();
    }

    private void initViews() {
        inflater = LayoutInflater.from(this);
        stationList = (ListView) findViewById( R.id.station_list );
        TextView statusEmpty = (TextView) findViewById( R.id.list_empty );
        // Blank until a load finishes, so the empty view shows no text while the first query runs.
        statusEmpty.setText("");
        stationList.setEmptyView( statusEmpty );
        stationList.setOnItemClickListener( itemClickListener );
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            logMessage( "Click position: " + position );
            // Rows map one to one onto the stations list, so the click position indexes it
            // directly.
            Station station = stationAdapter.getStation( position );
            float stationFrequency = station.frequency;
            Intent intent = new Intent();
            // Stations carry a float frequency for display. The caller gets it converted back to a
            // station number under the ACTIVITY_RESULT extra.
            int stationNumber = FmUtils.frequencyToStation( stationFrequency );
            intent.putExtra( "ACTIVITY_RESULT", stationNumber );
            setResult( RESULT_OK, intent );
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        // Closes without setResult, so the caller receives RESULT_CANCELED, the Activity default.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
        case android.R.id.home:
            // Up navigation ends the same way as Back, with no result set.
            finish();
            return true;
        default:
            return super.onOptionsItemSelected( item );
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logMessage( "onStart" );
        // message 1 reloads the station list from the provider
        if ( handler.hasMessages( 1 ) ) {
            // Dropping a queued request first means that several reloads asked for before the
            // handler runs start one task, not several. Reloading on every start makes changes
            // made while the screen was hidden show up.
            handler.removeMessages( 1 );
        }
        handler.sendEmptyMessage( 1 );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // With cancel(false) a running query may finish, but once a task is cancelled
            // AsyncTask skips onPostExecute, so no message 2 is sent.
            loadTask.cancel(false);
        }
        // A cancelled task never reaches its own hideProgress, so the progress dialog is closed
        // here.
        hideProgress();
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Log.d(TAG, "<onMultiWindowModeChanged> isInMultiWindowMode: " + isInMultiWindowMode);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Item ids 1 to 4 are the ones showPopupMenu adds: rename, delete, add favourite and
        // remove favourite.
        switch (item.getItemId()) {
            case 1:
                logMessage("CONTEXT_MENU_RENAME");
                showRenameDialog();
                break;
            case 2:
                logMessage("CONTEXT_MENU_DELETE");
                showDeleteDialog();
                break;
            case 3:
                logMessage("CONTEXT_MENU_ADD_FAVOURITE");
                // Adding is capped at 10 favourites unless FmUtils.isQmobilePlatform is true. For
                // example, with 10 already saved the else branch shows the full toast and nothing
                // is written.
                if (FmUtils.isQmobilePlatform(context)
                        || StationDb.getFavouriteStations(context).size() < 10) {
                    int station = FmUtils.frequencyToStation(frequency);
                    StationDb.addFavourite( context, station );
                    // update the favorite ui list
                    String toastStr = getResources().getString( R.string.toast_channel_added );
                    Toast.makeText(getApplicationContext(), toastStr, Toast.LENGTH_SHORT).show();
                    if ( handler.hasMessages( 1 ) ) {
                        handler.removeMessages( 1 );
                    }
                    handler.sendEmptyMessage( 1 );
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_favorite_full),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                logMessage( "CONTEXT_MENU_REMOVE_FAVOURITE" );
                // Uses the frequency stored when the popup opened, converted back to the station
                // number that StationDb takes.
                int station = FmUtils.frequencyToStation( frequency );
                StationDb.removeFavourite( context, station );
                // update the favorite ui list
                String toastString = getResources().getString( R.string.toast_channel_deleted );
                Toast.makeText( getApplicationContext(), toastString, Toast.LENGTH_SHORT ).show();
                if ( handler.hasMessages( 1 ) ) {
                    handler.removeMessages( 1 );
                }
                handler.sendEmptyMessage( 1 );
                break;
            default:
                break;
        }
        // The click is reported as handled on every path, unknown ids included.
        return true;
    }

    private void showRenameDialog() {
        View view = inflater.inflate(R.layout.rename_dialog, null);
        final EditText nameEdit = (EditText) view.findViewById(R.id.name);
        // Set the default name
        if (!TextUtils.isEmpty(stationName)) {
            nameEdit.setText(stationName);
            nameEdit.setSelection(stationName.length());
        }

        // The title is the frequency. The positive button saves the typed text as the new name,
        // empty text included, then queues a reload.
        new AlertDialog.Builder(this)
                .setTitle(String.valueOf(frequency))
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String name = nameEdit.getText().toString();
                                int station = FmUtils
                                        .frequencyToStation(frequency);
                                StationDb.renameStation(context, station, name);
                                if (handler.hasMessages(1)) {
                                    handler.removeMessages(1);
                                }
                                handler.sendEmptyMessage(1);
                            }
                        }).create().show();
    }

    private void showDeleteDialog() {
        // Kept in the dialog field so a multi-window change can dismiss it. Confirming deletes the
        // station and queues a reload; cancelling does nothing.
        dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(getString(R.string.station_list_delete_station_prompt, String.valueOf(frequency)))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                int station = FmUtils
                                        .frequencyToStation(frequency);
                                StationDb.deleteStation(context, station);
                                if (handler.hasMessages(1)) {
                                    handler.removeMessages(1);
                                }
                                handler.sendEmptyMessage(1);
                            }
                        }).create();
        dialog.show();
    }

    private void showProgress() {
        if ( progressDialog == null ) {
            progressDialog = new ProgressDialog( context );
            progressDialog.setMessage( getString( R.string.str_dialog_loading ) );
            // Not cancelable, so the loading dialog stays until hideProgress runs after the query.
            progressDialog.setCancelable( false );
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            // Nulled so that showProgress builds a new dialog next time instead of reusing a
            // dismissed one.
            progressDialog = null;
        }
    }

    /**
     * Created while the activity is being constructed on the UI thread, so both messages are
     * handled there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage( Message msg ) {
            switch ( msg.what ) {
            case 1:
                // A new task is built for each request because an AsyncTask can be executed only
                // once.
                loadTask = new LoadStationsTask();
                loadTask.execute();
                break;
            case 2:
                // The adapter reads the stations field, so swapping the reference is enough for
                // the refresh below to show the new rows.
                if ( msg.obj != null ) {
                    stations = (ArrayList<Station>) msg.obj;
                }
                // The first result binds a new adapter; later results only notify it.
                if ( stationAdapter == null ) {
                    stationAdapter = new StationAdapter();
                    stationList.setAdapter( stationAdapter );
                } else {
                    stationList.requestLayout();
                    stationAdapter.notifyDataSetChanged();
                }
                // The empty text is set only here, once a load has returned no rows. It is never
                // cleared, and the list hides the empty view whenever rows exist.
                if ( stationAdapter.getCount() <= 0 ) {
                    TextView statusEmpty = (TextView) findViewById( R.id.list_empty );
                    statusEmpty.setText( getString( R.string.empty_list ) );
                }
                break;
            default:
                break;
            }
        }
    };

    private Handler refreshHandler = new Handler();
    /**
     * Redraws the list from the current stations field. It needs stationAdapter, so it can run
     * only after the first message 2.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            stationList.requestLayout();
            stationAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Runs one provider query off the UI thread. The rows travel in the loaded field, not in the
     * Void return value.
     */
    private final class LoadStationsTask extends AsyncTask<Object, Void, Void> {
        private ArrayList<Station> loaded = null;

        @Override
        protected Void doInBackground( Object... params ) {
            return loadStations( params );
        }

        @Override
        protected void onPostExecute( Void result ) {
            onLoadFinished( result );
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the query, so the loading dialog is up while
            // doInBackground works.
            showProgress();
        }

        protected Void loadStations( Object... params ) {
            // Reads every row, ordered by the frequency column ascending.
            Cursor cursor = context.getContentResolver().query(
                    StationDb.Stations.CONTENT_URI,
                    StationDb.PROJECTION,
                    null,
                    null,
                    "frequency" );
            if ( cursor == null ) {
                return null;
            }

            // Started only once a cursor exists, so a failed query keeps the old rows.
            loaded = new ArrayList<Station>();
            try {
                while ( cursor.moveToNext() ) {
                    // The column holds an integer station number, and stationToFrequency turns it
                    // into the float shown on screen.
                    int frequency = cursor
                            .getInt( cursor.getColumnIndex( "frequency" ) );
                    String name = cursor.getString( cursor
                            .getColumnIndex( "station_name" ) );
                    int isFav = cursor.getInt( cursor.getColumnIndex( "is_favorite" ) );

                    Station station = new Station();
                    station.frequency = FmUtils.stationToFrequency( frequency );
                    station.name = name;
                    // Only a stored 1 counts as favourite; any other value reads as not favourite.
                    station.favorite = ( isFav == 1 );
                    loaded.add( station );
                }
            } finally {
                if ( cursor != null ) {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * Posts message 2 with the loaded rows so the adapter is bound through the handler on the
         * UI thread.
         */
        protected void onLoadFinished(Void result) {
            super.onPostExecute( result );
            hideProgress();

            handler.obtainMessage( 2, loaded ).sendToTarget();
        }
    }

    /**
     * Draws each station as a row and is itself the click listener for every row's menu button.
     */
    private class StationAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public long getItemId( int position ) {
            // Row ids are plain positions, so they shift whenever the list changes.
            return position;
        }

        @Override
        public Object getItem( int position ) {
            return getStation( position );
        }

        @Override
        public int getCount() {
            return stations.size();
        }

        public Station getStation( int position ) {
            // ArrayList.get throws IndexOutOfBoundsException for a position outside stations.
            return stations.get( position );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            StationViewHolder holder = null;
            View view = convertView;
            // A recycled row already holds its views in its tag, so the views are looked up only
            // when a row is first inflated.
            if ( view == null ) {
                holder = new StationViewHolder();
                view = inflater.inflate( R.layout.station_list_item, parent, false );

                holder.frequencyView = (TextView) view.findViewById( R.id.freq );
                holder.nameView = (TextView) view.findViewById( R.id.name );
                holder.typeIcon = (ImageView) view.findViewById( R.id.lv_station_type );
                holder.menuButton = (ImageView) view.findViewById( R.id.station_menu_btn );
                view.setTag( holder );
            } else {
                holder = (StationViewHolder) view.getTag();
            }

            Station station = getStation( position );
            holder.frequencyView.setText( String.valueOf( station.frequency ) );
            holder.nameView.setText( station.name );
            // For non-favourites the type icon is removed from the layout rather than left as
            // blank space.
            holder.typeIcon.setVisibility( station.favorite ? View.VISIBLE : View.GONE );
            // The station rides on the button's tag so the click handler knows its row. The tag is
            // reset on every bind because a recycled row can show a different station.
            holder.menuButton.setTag( station );
            holder.menuButton.setOnClickListener( this );

            return view;
        }

        @Override
        public void onClick( View view ) {
            if ( view.getId() == R.id.station_menu_btn ) {
                showPopupMenu( view );
            }
        }
    }

    /**
     * Copies the row's frequency and name into fields before building the menu, so only the latest
     * popup's row is remembered.
     */
    private void showPopupMenu(View view) {
        Station station = (Station) view.getTag();
        frequency = station.frequency;
        stationName = station.name;
        popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(this);
        Menu menu = popupMenu.getMenu();
        menu.add(0, 1, 0,
                getString(R.string.preset_rename));
        menu.add(0, 2, 0,
                getString(R.string.preset_delete));
        // Favourites get item 4 to remove and others get item 3 to add, so exactly one of the two
        // appears.
        if (station.favorite) {
            menu.add(0, 4, 0,
                    getString(R.string.contmenu_item_delete));
        } else {
            menu.add(0, 3, 0,
                    getString(R.string.add_to_favorite));
        }
        popupMenu.show();
    }

    /**
     * One row read from the provider. Its frequency is the display value, not the stored station
     * number.
     */
    private static final class Station {
        public float frequency;
        public String name;
        public boolean favorite;
    }

    private static class StationViewHolder {
        TextView frequencyView;
        TextView nameView;
        ImageView typeIcon;
        ImageView menuButton;
    }
}
