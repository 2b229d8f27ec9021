/*
 * Shows a dialog with an editable file name, prefilled with the suggested name passed to the
 * constructor, and reports the user's choice through RecordDialogCallback. Save hands the typed
 * name to onSave and closes only when the name is not blank and FmRecorder.fileExists finds no
 * file with that name. Discard always calls onDiscard and closes. The views are bound in onCreate,
 * so the click listener depends on onCreate having run.
 */
package com.bravimex.fmradio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class RecordDialog extends Dialog {

    private static final String TAG = "RecordDialog";

    private Context mContext = null;
    private String mFileName;
    TextView mTitleView;

    TextView mInfoView;
    EditText mFileNameEdit;

    Button mSaveButton;
    Button mDiscardButton;

    private RecordDialogCallback mCallback;

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.record_save:
                    Log.i(TAG, "save fileName is:" + mFileNameEdit.getText());
                    String fName = String.valueOf(mFileNameEdit.getText());
                    // If the check fails, the dialog stays open and shows no message, so the user
                    // can edit the name and press Save again. The name is passed on untrimmed, so
                    // " a " reaches onSave with its spaces.
                    if (fName != null && !fName.trim().equals("")
                            && !FmRecorder.fileExists(mContext, fName)) {
                        mCallback.onSave(fName);
                        dismiss();
                    }
                    break;
                case R.id.record_discard:
                    Log.i(TAG, "dismiss dialog");
                    // Discard does not look at the typed text; the callback runs before the dialog
                    // closes.
                    mCallback.onDiscard();
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    public interface RecordDialogCallback {
        void onDiscard();

        void onSave(String fileName);
    }

    /**
     * Only stores the arguments; the name is shown in the edit field later, when onCreate runs.
     */
    public RecordDialog(Context context, String newName, RecordDialogCallback callback) {
        super(context);
        mContext = context;
        mFileName = newName;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordialog);
        mFileNameEdit = (EditText) findViewById(R.id.record_filename);
        mFileNameEdit.setText(mFileName);
        // set default cursor position;
        mFileNameEdit.setSelection(mFileNameEdit.length());
        mTitleView = (TextView) findViewById(R.id.record_title);
        mTitleView.setText(mContext.getString(R.string.record_dlg_title));
        mInfoView = (TextView) findViewById(R.id.record_info);
        mInfoView.setText(mContext.getString(R.string.record_dlg_info));
        mSaveButton = (Button) findViewById(R.id.record_save);
        mSaveButton.setText(mContext.getString(R.string.save_txt));
        mDiscardButton = (Button) findViewById(R.id.record_discard);
        mDiscardButton.setText(mContext.getString(R.string.discard_txt));
        mSaveButton.setOnClickListener(mClickListener);
        mDiscardButton.setOnClickListener(mClickListener);
    }
}
