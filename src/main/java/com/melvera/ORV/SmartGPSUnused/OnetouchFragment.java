/*
 * Shows one page of one-touch slots as a grid and lets the user rename or clear them. The page's
 * first store index and slot count come from its arguments, and the persisted one-touch store
 * comes from the application in onAttach. OnetouchAdapter maps each grid position to store index
 * mFirstItemIndex plus position. Store index 0 is the home slot and index 1 the emergency slot,
 * each with fixed caption and button rules. In edit mode slots offer delete and rename buttons;
 * writes run as data store transactions in AsyncTasks and refresh the grid, and renaming goes
 * through NameDialog, which calls back into this fragment as its target.
 */
package com.melvera.ORV.SmartGPSUnused;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.ResourceProvider;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedOneTouch;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;

public class OnetouchFragment extends Fragment {
    /**
     * Argument keys read in onCreate; OnetouchActivity supplies both.
     */
    public static final String ARG_NUMBER_OF_ITEMS = "NumberOfItems";
    public static final String ARG_FIRST_ITEM_INDEX= "FirstItemIndex";

    /**
     * Defaults used when the fragment is created without arguments.
     */
    private int mFirstItemIndex = 0;
    private int mNumberOfItems = 8;
    private OnetouchAdapter mAdapter = new OnetouchAdapter();
    /**
     * Null until onAttach; until then getItem returns null for every slot.
     */
    private PersistedOneTouch mOneTouch;
    private ResourceProvider mResourceProvider;

    public OnetouchFragment() {}

    public class OnetouchAdapter extends BaseAdapter {
        private final static String LOG_TAG = "OnetouchAdapter";
        /**
         * Decides whether getView offers delete and edit buttons; changed through setEditMode.
         */
        private boolean mEditMode;
        /**
         * The view tag holds the grid position set in showButtons; deleteItem turns it into a
         * store index.
         */
        private final View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteItem((int)v.getTag());
                    }
                };
        private final View.OnClickListener mEditClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int item = (int)v.getTag();
                        // The caption is looked up by store index, while the dialog receives the
                        // grid position, which editItem converts again.
                        showNameDialog(item, mOneTouch.getItemCaption((int) getItemId(item)));
                    }
                };

        public void setEditMode(boolean enable) {
            mEditMode = enable;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Fixed slot count, so empty slots are still listed and drawn as placeholders.
            return mNumberOfItems;
        }

        @Override
        public PersistenceSearchResult getItem(int position) {
            // Store index is mFirstItemIndex plus position: with mFirstItemIndex 8, position 3
            // reads index 11. getView releases the returned result in its finally block.
            return mOneTouch == null ? null : mOneTouch.getItem(mFirstItemIndex + position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the store index, not the grid position.
            return mFirstItemIndex + position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled item view when the grid provides one and inflates only otherwise.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.view_onetouch_item, parent, false);
            }

            View placeholder = convertView.findViewById(R.id.itemPlaceholder);
            View itemTypePOI = convertView.findViewById(R.id.itemTypePOI);

            PersistenceSearchResult item = getItem(position);

            try {
                boolean showDeleteIcon = mEditMode;
                boolean showEditIcon = mEditMode;

                String itemName = mOneTouch.getItemCaption((int) getItemId(position));
                int iconId = 0;
                // Store indexes 0 and 1 occur on the page whose first index is 0. The home slot is
                // drawn even when it holds no item, falls back to its default caption, and never
                // offers rename.
                if (getItemId(position) == 0) { // Home
                    if (itemName == null) {
                        itemName = getResources().getString(R.string.ID_ONETOUCH_HOME_CAPTION);
                    }
                    showEditIcon = false;
                }
                else if (getItemId(position) == 1) { // Emergency
                    // The emergency slot always shows its fixed caption and never offers either
                    // button.
                    itemName = getResources().getString(R.string.ID_ONETOUCH_EMERGENCY_CAPTION);
                    showDeleteIcon = false;
                    showEditIcon = false;
                } else if (item == null) {
                    placeholder.setVisibility(View.VISIBLE);
                    itemTypePOI.setVisibility(View.GONE);
                    return convertView;
                } else if (itemName == null) {
                    // A stored item without a caption shows a blank name.
                    itemName = "";
                }


                ((ImageView)itemTypePOI.findViewById(R.id.itemIcon)).setImageResource(iconId);
                ((TextView)itemTypePOI.findViewById(R.id.itemName)).setText(itemName);

                // bindAddress clears the address for a null item, which happens for an empty home
                // slot.
                bindAddress(item, (TextView)itemTypePOI.findViewById(R.id.itemAddress));
                showButtons(position, itemTypePOI, showDeleteIcon, showEditIcon);

                // Switched after binding, so a recycled view that showed the placeholder becomes a
                // filled slot.
                placeholder.setVisibility(View.GONE);
                itemTypePOI.setVisibility(View.VISIBLE);
            } finally {
                // Released on every path, including the early return and any exception from
                // binding.
                if (item != null) {
                    item.release();
                }
            }

            return convertView;
        }

        /**
         * The store index is computed on the calling thread when the task is created; only the
         * write runs in the background.
         */
        public void storeItem(final int position, final PersistenceSearchResult item, final String caption) {
            AsyncTask<Void, Void, Void> storeTask = new AsyncTask<Void, Void, Void>() {
                final int index = (int) getItemId(position);

                @Override
                protected Void doInBackground(Void... params) {
                    DataStore dataStore = EngineManager.getEngineManager().getDataStore();
                    DataStore.Transaction transaction = dataStore.beginTransaction();
                    try {
                        // accept runs only if the store succeeds; endTransaction in finally closes
                        // the transaction either way.
                        mOneTouch.storeItemAtIndex(transaction, item, caption, index);
                        transaction.accept();
                    } finally {
                        transaction.endTransaction();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // onPostExecute runs on the main thread, so the grid refresh happens there.
                    notifyDataSetChanged();
                }
            };
            storeTask.execute();
        }

        private void deleteItem(final int position) {
            AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void, Void>() {
                final int index = (int) getItemId(position);

                @Override
                protected Void doInBackground(Void... params) {
                    DataStore dataStore = EngineManager.getEngineManager().getDataStore();
                    DataStore.Transaction transaction = dataStore.beginTransaction();
                    try {
                        // Clearing a slot stores a null item and a null caption at its index.
                        mOneTouch.storeItemAtIndex(transaction, null, null, index);
                        transaction.accept();
                    } finally {
                        transaction.endTransaction();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    notifyDataSetChanged();
                }
            };
            deleteTask.execute();
        }

        private void editItem(final int position, final String caption) {
            AsyncTask<Void, Void, Void> editTask = new AsyncTask<Void, Void, Void>() {
                final int index = (int) getItemId(position);

                @Override
                protected Void doInBackground(Void... params) {
                    DataStore dataStore = EngineManager.getEngineManager().getDataStore();
                    DataStore.Transaction transaction = dataStore.beginTransaction();
                    try {
                        // Only the caption changes; the stored item stays.
                        mOneTouch.setItemCaption(transaction, index, caption);
                        transaction.accept();
                    } finally {
                        transaction.endTransaction();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    notifyDataSetChanged();
                }
            };
            editTask.execute();
        }

        private void bindAddress(PersistenceSearchResult persistenceSearchResult, TextView textView) {
            if (persistenceSearchResult == null) {
                textView.setText("");
            } else {
                // The location and the formatted address are each released in finally blocks, the
                // address first, whatever setText does.
                Location location = persistenceSearchResult.getLocation();
                try {
                    FormattedAddress formattedAddress = location.getFormattedAddress(false);
                    try {
                        // POI results show only the detail fields; other result types show the
                        // full address.
                        if(persistenceSearchResult.getType() == SearchResultType.SEARCH_RESULT_POI) {
                            textView.setText(formattedAddress.joinDetailFields());
                        } else {
                            textView.setText(formattedAddress.joinAllFields());
                        }
                    } finally {
                        formattedAddress.release();
                    }
                } finally {
                    location.release();
                }
            }
        }

        private void showButtons(int position, View itemView, boolean showDeleteIcon, boolean showEditIcon) {
            ImageButton deleteButton = (ImageButton) itemView.findViewById(R.id.itemDeleteIcon);
            // Tags carry the grid position that the click listeners read back.
            deleteButton.setTag(position);
            // A hidden button also loses its listener.
            deleteButton.setOnClickListener(showDeleteIcon ? mDeleteClickListener : null);
            deleteButton.setVisibility(showDeleteIcon ? View.VISIBLE : View.GONE);

            ImageButton editButton = (ImageButton) itemView.findViewById(R.id.itemEditIcon);
            editButton.setTag(position);
            editButton.setOnClickListener(showEditIcon ? mEditClickListener : null);
            editButton.setVisibility(showEditIcon ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // getInt yields 0 for a missing key, so a bundle lacking ARG_NUMBER_OF_ITEMS gives an
            // empty grid.
            mFirstItemIndex = bundle.getInt(ARG_FIRST_ITEM_INDEX);
            mNumberOfItems = bundle.getInt(ARG_NUMBER_OF_ITEMS);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        MainApplication app = (MainApplication) activity.getApplication();
        mResourceProvider = app.getResourceProvider();
        // The adapter reads this store for every slot, so slots stay empty until the fragment is
        // attached.
        mOneTouch = app.getPersistedOnetouch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gridPage = new GridView(inflater.getContext());
        gridPage.setLayoutParams(container.getLayoutParams());
        // Portrait uses two columns; otherwise half the slot count. Eight slots give two rows of
        // four in landscape and four rows of two in portrait.
        gridPage.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : mNumberOfItems / 2);
        gridPage.setAdapter(mAdapter);

        return gridPage;
    }

    public void setEditMode(boolean enabled) {
        mAdapter.setEditMode(enabled);
    }

    private void showNameDialog(final int position, final String name) {
        DialogFragment dialog = new NameDialog();
        Bundle args = new Bundle();
        args.putInt(NameDialog.ARG_POSITION, position);
        args.putString(NameDialog.ARG_NAME, name);
        dialog.setArguments(args);
        // The grid that OK edits; the framework restores it with the dialog.
        dialog.setTargetFragment(this, 0);

        dialog.show(getFragmentManager(), "NameDialog");
    }

    /**
     * A public static class, so the framework can recreate it while shown. The slot's position and
     * caption come as arguments.
     */
    public static class NameDialog extends DialogFragment {
        private static final String ARG_POSITION = "Position";
        private static final String ARG_NAME = "Name";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A grid position, not a store index; editItem in the target fragment's adapter
            // converts it.
            final int position = getArguments().getInt(ARG_POSITION);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final EditText nameView = new EditText(getActivity());
            nameView.setText(getArguments().getString(ARG_NAME));
            builder.setView(nameView)
                    .setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener() {
                        // Passes the edited text as the slot's new caption; an empty field stores
                        // an empty caption.
                        public void onClick(DialogInterface dialog, int id) {
                            ((OnetouchFragment) getTargetFragment()).mAdapter.editItem(position, nameView.getText().toString());
                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel closes the dialog without touching the store.
                            dismiss();
                        }
                    });
            return builder.create();
        }
    }
}
