/*
 * Tests the station list screen: rows read from the station store in frequency order, tuning the
 * main screen to a picked station, renaming and deleting through a row's popup menu, the
 * favourites limit, and how a reload hands new rows to the list. Every change to the store starts
 * a reload that runs as an AsyncTask behind a progress dialog and then rebinds the list on the
 * main thread, so each action is followed by settle before rows are read. Rows are built straight
 * from the adapter rather than read from the list's children. Stations are stored in tenths of a
 * MHz, so 881 shows as "88.1".
 */
package com.bravimex.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StationListTest extends RadioTestBase {
    private FMStationListActivity list;

    private void openList() {
        list = Robolectric.buildActivity(FMStationListActivity.class).setup().get();
        settle();
    }

    /** Lets the pending reload run: its task, then the rebinding message. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is captured once. The wait ends when it is not a progress dialog or has been
        // dismissed, which is when the reload has finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !(progress instanceof ProgressDialog) || !progress.isShowing());
    }

    private View row(int position) {
        ListView view = list.findViewById(R.id.station_list);
        // getView with no recycled view builds the row even when the list has not laid it out,
        // such as row 11 of 12.
        return view.getAdapter().getView(position, null, view);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private boolean rowFavourite(int position) {
        return row(position).findViewById(R.id.lv_station_type).getVisibility() == View.VISIBLE;
    }

    /** Opens the row's menu and picks the item with this title. */
    private void rowMenu(int position, int title) {
        row(position).findViewById(R.id.station_menu_btn).performClick();
        pick(ShadowPopupMenu.getLatestPopupMenu(), title);
        settle();
    }

    private void pick(PopupMenu popup, int title) {
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Items are matched by their shown title, so the string resource must equal the menu's
            // text.
            if (item.getTitle().toString().equals(app.getString(title))) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        // Fails the test when the menu lacks the item, rather than silently doing nothing.
        throw new AssertionError("no menu item " + app.getString(title));
    }

    private String storedName(int station) {
        try (Cursor c = app.getContentResolver().query(StationDb.Stations.CONTENT_URI,
                new String[] {"station_name"}, "frequency=" + station, null, null)) {
            return c.moveToFirst() ? c.getString(0) : "<none>";
        }
    }

    @Test
    public void stationPickedInTheListIsTunedOnTheMainScreen() {
        StationDb.insertStation(app, 1035, "NEWS");
        StationDb.insertStation(app, 881, "Rock");
        StationDb.addFavourite(app, 881);
        launch();
        FmMainActivity main = activity;
        List<Bundle> tuned = new CopyOnWriteArrayList<>();
        // Keeps only the bundles that carry a tune request. The list is copy-on-write so the test
        // can read it while the listener adds to it.
        service.registerListener(b -> {
            if (b.containsKey("key_tune_to_station")) {
                tuned.add(b);
            }
        });

        main.findViewById(R.id.btn_menu).performClick();
        // The favourites manager is opened for a result, so the pick comes back through the main
        // screen's result handling.
        pick(ShadowPopupMenu.getLatestPopupMenu(), R.string.favorite_manager);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FMStationListActivity.class.getName(),
                started.intent.getComponent().getClassName());
        list = Robolectric.buildActivity(FMStationListActivity.class, started.intent).setup().get();
        settle();

        assertEquals("88.1", rowText(0, R.id.freq));
        assertEquals("103.5", rowText(1, R.id.freq));
        // Only 88.1 was made a favourite, so only its row shows the mark.
        assertTrue(rowFavourite(0));
        assertFalse(rowFavourite(1));

        ListView view = list.findViewById(R.id.station_list);
        view.performItemClick(row(0), 0, 0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Robolectric does not pass results between activities, so the list's result is delivered
        // to the main screen by hand.
        shadowOf(main).receiveResult(started.intent, shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        waitFor(() -> !tuned.isEmpty());

        // The service receives the frequency as a float in MHz, with 881 becoming 88.1.
        assertEquals(88.1f, tuned.get(0).getFloat("key_tune_to_station"), 0.001f);
        assertTrue(tuned.get(0).getBoolean("key_is_tune"));
        assertEquals("88.1", ((TextView) main.findViewById(R.id.station_value)).getText()
                .toString());
    }

    @Test
    public void rowMenuRenamesToTheTypedEvenEmptyNameAndDeletesAfterThePrompt() {
        StationDb.insertStation(app, 950, "Old");
        openList();
        // While rows exist, the empty-list label is blank; it reads "No stations" only once the
        // last row goes.
        assertEquals("", ((TextView) list.findViewById(R.id.list_empty)).getText().toString());

        rowMenu(0, R.string.preset_rename);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = rename.findViewById(R.id.name);
        assertEquals("Old", name.getText().toString());
        name.setText("");
        // An empty name is accepted and stored as it is, neither refused nor replaced by the old
        // name.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("", storedName(950));
        assertEquals("", rowText(0, R.id.name));

        rowMenu(0, R.string.preset_delete);
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete station 95.0 MHz?", shadowOf(delete).getMessage().toString());
        // Cancelling the prompt keeps the station.
        delete.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(StationDb.isStationStored(app, 950));
        rowMenu(0, R.string.preset_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        settle();
        assertFalse(StationDb.isStationStored(app, 950));
        ListView view = list.findViewById(R.id.station_list);
        assertEquals(0, view.getCount());
        assertEquals("No stations",
                ((TextView) list.findViewById(R.id.list_empty)).getText().toString());
    }

    @Test
    public void aReloadChangesTheRowsOnlyTogetherWithTheListView() throws Exception {
        StationDb.insertStation(app, 950, "A");
        StationDb.insertStation(app, 1035, "B");
        openList();
        ListView view = list.findViewById(R.id.station_list);
        // loadTask is private; reading it by reflection lets the test tell when a new reload has
        // begun.
        Field task = FMStationListActivity.class.getDeclaredField("loadTask");
        task.setAccessible(true);
        Object before = task.get(list);
        row(0).findViewById(R.id.station_menu_btn).performClick();
        pick(ShadowPopupMenu.getLatestPopupMenu(), R.string.preset_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Runs the main thread up to the start of the reload, then lets the load itself finish.
        while (task.get(list) == before) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ((AsyncTask<?, ?, ?>) task.get(list)).get();
        // The get call above blocks until the background load is done, without running the
        // main-thread message that applies its result. The adapter still holds both rows because
        // the rows change only when that message also updates the list view.
        assertEquals(2, view.getAdapter().getCount());
        settle();
        assertEquals(1, view.getCount());
        // Station 95.0 was row 0 and was deleted, leaving 103.5.
        assertEquals("103.5", rowText(0, R.id.freq));
    }

    @Test
    public void eleventhFavouriteIsRefusedUnlessTheBrandIsQmobile() throws Exception {
        // Creates twelve stations, 900 to 911, and makes the first nine favourites; row i is
        // station 900 + i.
        for (int station = 900; station < 912; station++) {
            StationDb.insertStation(app, station, "");
            if (station < 909) {
                StationDb.addFavourite(app, station);
            }
        }
        openList();
        // The tenth favourite is accepted.
        rowMenu(9, R.string.add_to_favorite);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(rowFavourite(9));

        rowMenu(10, R.string.add_to_favorite);
        // An eleventh is refused, so ten is the limit under the default brand.
        assertEquals("The favourites list is full.", ShadowToast.getTextOfLatestToast());
        assertFalse(StationDb.isFavourite(app, 910));
        assertFalse(rowFavourite(10));

        // On a favourite's row, this item removes the station from favourites rather than deleting
        // it.
        rowMenu(0, R.string.contmenu_item_delete);
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertFalse(StationDb.isFavourite(app, 900));
        assertFalse(rowFavourite(0));

        // Under this brand the limit no longer holds. With 900 removed there are nine favourites,
        // both adds succeed, and the count reaches 11.
        writeConfig("Qmobile");
        rowMenu(10, R.string.add_to_favorite);
        rowMenu(11, R.string.add_to_favorite);
        assertEquals(11, StationDb.getFavouriteStations(app).size());
        assertTrue(rowFavourite(11));
    }
}
