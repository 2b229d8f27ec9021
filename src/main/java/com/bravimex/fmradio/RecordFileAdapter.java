/*
 * Lists recorded files by name with a checkbox for each, and reports the paths of the checked
 * ones. Names, paths and ids are parallel lists read by position. Check states are kept by id, so
 * they follow a file rather than a row. Turning a checked id back into a path needs the
 * id-to-position map, which only getItemId fills, so getCheckedItems relies on rows having been
 * bound or queried first.
 */
package com.bravimex.fmradio;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RecordFileAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> names;
    private List<String> paths;
    private List<Integer> ids;
    private SparseBooleanArray checkStates;
    /**
     * -1 means no file starts checked; any other value is pre-checked in the constructor.
     */
    private int checkedId = -1;
    private List<Integer> selectedIds;
    private SparseIntArray idToPosition;

    public RecordFileAdapter(Context context, List<String> names,
            List<String> paths, List<Integer> ids, int checkedId) {
        inflater = LayoutInflater.from(context);
        // The lists are held by reference, so changes made by the caller show on the next refresh.
        this.names = names;
        this.paths = paths;
        this.ids = ids;
        checkStates = new SparseBooleanArray();
        selectedIds = new ArrayList<Integer>();
        idToPosition = new SparseIntArray();
        this.checkedId = checkedId;
        if (this.checkedId != -1) {
            checkStates.put(this.checkedId, true);
            Log.d("FMRecordActivity", "mCheckStates-put-item: "+
                    this.checkedId);
        }
    }

    protected void setChecked(int id, boolean checked) {
        Log.d("FMRecordActivity", "setCheckBox-id:" + id
                + "checked:" + checked);
        // Unchecking stores false rather than removing the key, and getCheckedItems skips false
        // entries.
        checkStates.put(id, checked);
    }

    protected int getCheckedCount() {
        // Builds the full path list only to count it.
        return getCheckedItems().size();
    }

    protected ArrayList<String> getCheckedItems() {
        ArrayList<String> paths = new ArrayList<String>();
        int size = checkStates.size();

        for (int i = 0; i < size; i++) {
            if (checkStates.valueAt(i)) {
                int id = checkStates.keyAt(i);
                int position = getPositionForId(id);
                paths.add(this.paths.get(position));
            }
        }
        return paths;
    }

    public int getCount() {
        return names.size();
    }

    public Object getItem(int position) {
        return names.get(position);
    }

    public long getItemId(int position) {
        long id = ids.get(position);
        // As a side effect, records which position holds this id, which getPositionForId later
        // reads.
        idToPosition.put((int) id, position);
        return id;
    }

    public int getPositionForId(int id) {
        return idToPosition.get(id);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the layout parameters on the item layout's root are
            // not applied.
            convertView = inflater.inflate(R.layout.edit_adapter, null);
            holder = new RecordViewHolder((TextView) convertView
                    .findViewById(R.id.record_file_name), (CheckBox) convertView
                    .findViewById(R.id.record_file_checkbox));
            convertView.setTag(holder);
        } else {
            holder = (RecordViewHolder) convertView.getTag();
        }

        String name = names.get(position);
        holder.nameView.setText(name);
        int id = (int) getItemId(position);
        Log.d("FMRecordActivity", "getView-pos:" + position
                + ",pos_state:" + checkStates.get(id));
        // SparseBooleanArray.get returns false for ids never set, so files with no stored state
        // show unchecked.
        holder.checkBox.setChecked(checkStates.get(id));
        return convertView;
    }

    static class RecordViewHolder {
        protected TextView nameView;
        protected CheckBox checkBox;

        public RecordViewHolder(TextView tv, CheckBox chkBox) {
            nameView = tv;
            checkBox = chkBox;
        }
    }
}
