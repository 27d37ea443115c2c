package com.melvera.ORV.Photo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;

import java.util.ArrayList;

/**
 * Activity to select a photo.
 */
public class SelectPhotoActivity extends BaseORVActivity implements PhotoListFragment.NotifyCheckItem
{
    /***
     * Mode keyword.
     */
    public static final String  MODE   = "MODE";
    /***
     * Action ID keyword.
     */
    public static final String  ACTION = "ACTION";
    /***
     * Back button text.
     */
    public static final String  BACK_TEXT = "BACK TEXT";
    /***
     * Info text.
     */
    public static final String  INFO_TEXT = "INFO TEXT";
    /***
     * IP keyword.
     */
    public static final String IP = "IP";

    /***
     * Describes this activity modes.
     */
    public static enum Mode { ADD_PHOTOS, SELECT_PHOTO, BROWSE_GOPRO };

    /***
     * Describes modes of form usages.
     */
    private Mode mMode = Mode.ADD_PHOTOS;
    /***
     * ID of the result action button.
     */
    private int nResultActionID = -1;
    /***
     * Back button text.
     */
    private String mBackText;

    /***
     * Required result list keyword.
     */
    public static final String  RESULT = "PAHT_LIST_RESULT";

    /***
     * Task finished and cancelled.
     */
    public static final int RESULT_CANCEL   = 10;
    /***
     * Some action had been done.
     */
    public static final int RESULT_SELECTED = 100;


    /***
     * GoPro data keeper.
     */
    private PhotoHeadlessFragment mDataFragment;
    /***
     * GoPro tag.
     */
    private static final String DATA_FRAGMENT = "DATA_FRAGMENT";
    /***
     * GoPro IP address.
     */
    private String mIpAddress;

    /***
     * Returns intent for showing Gopro view form.
     * @param context Required context.
     * @param backText Back button text.
     * @param IPAddress Gopro IP address.
     * @return Gopro view form intent.
     */
    public static Intent getGoProBrowseIntent(Context context, String backText, String IPAddress)
    {
        Intent intent = new Intent(context, SelectPhotoActivity.class);
        intent.putExtra(BACK_TEXT, backText);
        // The port is appended here, so callers pass the bare address.
        intent.putExtra(IP, IPAddress + ":8080");
        // The mode travels as the enum constant name. onCreate parses it with Mode.valueOf.
        intent.putExtra(MODE, Mode.BROWSE_GOPRO.toString());

        return intent;
    }

    /**
     * Returns intent for image accessing.
     * @param context Required context.
     * @param backText Back button text.
     * @param isSelect true to select a photo, false to add photos.
     * @return Action intent.
     */
    public static Intent getNandIntent(Context context, CharSequence backText, boolean isSelect)
    {
        Intent intent = new Intent(context, SelectPhotoActivity.class);
        intent.putExtra(BACK_TEXT, backText);
        intent.putExtra(MODE, isSelect ? Mode.SELECT_PHOTO.toString() : Mode.ADD_PHOTOS.toString());

        return intent;
    }

    /**
     * Creates form. Parse incoming intent, sets mode, sets UI.
     * @param savedInstanceState Bundle with saved data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This default back text is replaced whenever a bundle is present.
        mBackText = this.getString(R.string.ID_LOG);

        // Saved state is preferred over the launching intent's extras.
        Bundle bundle = savedInstanceState;

        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        else {
            // clearCash is called on the data fragment only when recreating from saved state.
            getDataFragment().clearCash();
        }

        if (bundle != null)
        {
            // A bundle without a valid MODE name makes valueOf throw. Intents should therefore be
            // built with getGoProBrowseIntent or getNandIntent.
            mMode = Mode.valueOf(bundle.getString(MODE));
            // Neither factory method puts ACTION, so this reads 0 on first launch. In the two NAND
            // modes the value is replaced when the result button is added.
            nResultActionID = bundle.getInt(ACTION);
            mBackText = bundle.getString(BACK_TEXT);
            mIpAddress = bundle.getString(IP);
        }

        // Create photo selelction fragment
        addRightPhotoSelectionFragment(false, mIpAddress);

        getBarManager().addStandardTopBar(true);
        // Default title, used if the switch matches no case.
        int titileID = R.string.ID_PHOTO_SELECT_SELECT_PHOTO;
        switch (mMode)
        {
            case SELECT_PHOTO: titileID = R.string.ID_PHOTO_SELECT_SELECT_PHOTO; break;
            case ADD_PHOTOS  : titileID = R.string.ID_ADD_PHOTOS; break;
            case BROWSE_GOPRO: titileID = R.string.ID_GALLERY; break;

        }

        getBarManager().getTopBar().setTitle(this.getString(titileID));
        getBarManager().getTopBar().setBackText(mBackText);
        getBarManager().getTopBar().setBackButtonEnabled(mMode == Mode.BROWSE_GOPRO);  // Enable back button only for Gopro Gallery.

        // The NAND modes get Cancel and a result button. GoPro browsing gets a photo/video radio
        // group instead.
        if ((mMode == Mode.ADD_PHOTOS) || (mMode == Mode.SELECT_PHOTO))
        {
            getBarManager().addStandardBottomBar();
            getBarManager().getBottomBar().addAction(this.getString(R.string.ID_COMMON_CANCEL_BUTTON), ControlBar.Alignment.LEFT, new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    setResult(RESULT_CANCEL);
                    finish();
                }
            });

            // The id returned by addAction is kept so enableResultAction can toggle this button.
            // The label is OK when selecting a photo and "add to trip" when adding photos.
            nResultActionID = getBarManager().getBottomBar().addAction( (mMode == Mode.SELECT_PHOTO) ? this.getString(R.string.ID_DIALOGBAR_BUTTON_OK_LABEL) : this.getString(R.string.ID_JOURNAL_ADD_ENTRIES_TO_TRIP),
                                               ControlBar.Alignment.RIGHT,
                                               new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View arg0) {
                                                       Intent resultIntent = new Intent();
                                                       PhotoListFragment photoFragment = (PhotoListFragment) getRightFragment();
                                                       // Copied into an ArrayList because
                                                       // putStringArrayListExtra requires one.
                                                       ArrayList<String> result = new ArrayList<String>(photoFragment.getSelectedList());
                                                       resultIntent.putStringArrayListExtra(RESULT, result);
                                                       setResult(RESULT_SELECTED, resultIntent);
                                                       finish();
                                                   }
                                               });
            // Starts disabled. notifyCheck enables it once the list reports a checked item.
            enableResultAction(false);
        }
        else
        {
            // Add bottom bar
            getBarManager().addBottomBar(R.layout.view_controlbar_bottom_gopro_galery);
            RadioGroup radio = (RadioGroup) getBarManager().getBottomBar().findViewById(R.id.photo_selection_group);
            radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    // Each radio change adds a new list fragment: photos when the photos button is
                    // checked, videos otherwise.
                    addRightPhotoSelectionFragment(checkedId == R.id.photo_selection_photos, mIpAddress);
                }
            });
        }
    }

    /**
     * Adds photo selection fragment.
     * @param isImage Defines that GoPro mode is used for images or not.
     * @param ipAddress GoPro IP address.
     */
    private void addRightPhotoSelectionFragment(boolean isImage, String ipAddress)
    {
        Bundle bundle;

        if (mMode == Mode.BROWSE_GOPRO)
            bundle = PhotoListFragment.getGoProBundle(isImage, ipAddress);
        else
            bundle = PhotoListFragment.getNandModeBundle(mMode == Mode.SELECT_PHOTO);

        // Only the GoPro radio handler ever passes true, so the NAND modes always use the
        // "VideoFragment" tag.
        String fragmentTag = isImage ? "PhotoFragment" : "VideoFragment";

        // Create photo selelction fragment
        PhotoListFragment photoListFragment =  (PhotoListFragment) addRightFragment(PhotoListFragment.class, false, fragmentTag, bundle);
        // Registering the activity as notifier routes selection changes to notifyCheck.
        photoListFragment.setNotifier(this);
    }

    /**
     * Save instance of form.
     * @param outState Data bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the same keys onCreate reads, so a restored bundle is parsed the same way as the
        // intent extras.
        outState.putString(MODE, mMode.toString());
        outState.putInt (ACTION, nResultActionID);
        outState.putString (BACK_TEXT, mBackText);
        outState.putString(IP, mIpAddress);
    }

    /**
     * Enables or disables action.
     * @param isChecked Enable or disable action.
     */
    @Override
    public void notifyCheck(boolean isChecked)
    {
        // Keeps the result button's enabled state in step with the list selection.
        this.enableResultAction(isChecked);
    }

    /***
     * Sends click.
     * @param idButton Id button.
     * @param idDialogBar Id dialog bar.
     */
    @Override
    public void onClick(int idButton, int idDialogBar)
    {
        Fragment frag = getRightFragment();
        // Dialog bar clicks reach the right fragment only if it implements ORVActivityOnClick.
        // Otherwise they are ignored.
        if (frag instanceof BaseUserInteractionManager.ORVActivityOnClick)
            ((BaseUserInteractionManager.ORVActivityOnClick) frag).onClick(idButton, idDialogBar);
    }

    /***
     * Sets enable attribute for button action.
     * @param isEnable Enable value.
     */
    private void enableResultAction(boolean isEnable)
    {
        getBarManager().getBottomBar().enableAction(nResultActionID, isEnable);
    }

    /***
     * Returns gopro view fragment.
     * @return Gopro view fragment.
     */
    public PhotoHeadlessFragment getDataFragment()
    {
        // Looks up by tag first so repeated calls return the same headless fragment rather than
        // adding another.
        PhotoHeadlessFragment dataFragment = (PhotoHeadlessFragment) getFragmentManager().findFragmentByTag(DATA_FRAGMENT);

        if (dataFragment == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            dataFragment = new PhotoHeadlessFragment();
            // Added without a container, so this fragment holds data and has no view.
            ft.add(dataFragment, DATA_FRAGMENT).commit();
        }

        return dataFragment;
    }

}
