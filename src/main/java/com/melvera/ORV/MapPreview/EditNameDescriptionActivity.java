package com.melvera.ORV.MapPreview;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Keyboards.KeyboardNumeric;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.Util.SimpleDialog;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;

import java.util.Locale;

public class EditNameDescriptionActivity extends BaseORVActivity implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, KeyboardNumeric.OnKeyboardCustomListener
{
//Tag for printouts
public static final String      TAG = EditNameDescriptionActivity.class.getName();

//Key used to get edited object from intent.
public static final String      INTENT_EXTRA_EDIT_OBJECT	= "com.melvera.ORV.EditNameDescriptionActivity";
//Sub resources
KeyboardNumeric 				mCustomKeyboard;

//Extra values
int                             wrapContent = LayoutParams.WRAP_CONTENT;
//Toolbar action used to save the edited object and go back.
private int                     mSaveActionId = -1;
//Type of object this activity is editing.
private int                     mObjectType = 0;
private View 					mCoordinatesEditorLayout_1 = null;
private View					mCoordinatesEditorLayout_2 = null;
private EditText				mEdtCoordLatDegrees 	= null;
private EditText				mEdtCoordLonDegrees 	= null;
private String 			   	m_strLatDecimalStored = "";
private String 				m_strLonDecimalStored = "";
private boolean				m_bSetCoordinatesLat = true;
private boolean				m_bSetCoordinatesLon = true;
private boolean				m_bIsFirst = true;
private Button                  mBtnNorthSouth = null;
private Button                  mBtnEastWest = null;
private String					m_strNS = "";
private String					m_strEW = "";
private String                  m_strOldCoord;
private EditObjectData          mEditObjectData = null;

/**
 * 	Which coordinate field is being edited
 */
public enum enumControlEdited
{
	/**
	 * Selects which upper bound afterTextChanged applies.
	 */
	LAT_DEGREES,
	LON_DEGREES,
}

/**
 * Bundle keys for the state restored in onCreate.
 */
final private String			KEY_LONGITUDE = "LONGITUDE";
final private String			KEY_LATITUDE = "LATITUDE";
final private String			KEY_NS = "NS";
final private String			KEY_EW = "EW";
final private String			KEY_LONGITUDE_STRING = "LONGITUDE_STRING";
final private String			KEY_LATITUDE_STRING = "LATITUDE_STRING";
final private String			KEY_FIRST = "FIRST";
	
//===============================================================================================
/**
 * Initialize the activity.
 */
//===============================================================================================
@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	//Recover state from the bundle.
	if(savedInstanceState != null)
	{
		m_strLatDecimalStored = savedInstanceState.getString(KEY_LATITUDE_STRING);
		m_strLonDecimalStored = savedInstanceState.getString(KEY_LONGITUDE_STRING);
		m_bSetCoordinatesLat = savedInstanceState.getBoolean(KEY_LATITUDE, true);
		m_bSetCoordinatesLon = savedInstanceState.getBoolean(KEY_LONGITUDE, true);
		m_bIsFirst = savedInstanceState.getBoolean(KEY_FIRST, true);
		m_strNS = savedInstanceState.getString(KEY_NS);
		m_strEW = savedInstanceState.getString(KEY_EW);
	}
	//Get edit object data from the intent. This must exist.
	mEditObjectData = getIntent().getParcelableExtra(INTENT_EXTRA_EDIT_OBJECT);
	// Without the edited object there is nothing to show; finishing in onCreate skips straight to
	// onDestroy, so onResume never runs with a null object.
	if (mEditObjectData == null)
	{
		finish();
	}
	else
	{
		//Set the content view.
		setRightView(R.layout.od_activity_edit_name_desc);
		mCoordinatesEditorLayout_1 = findViewById(R.id.coordinatesEditorLayout_1);
		mCoordinatesEditorLayout_2 = findViewById(R.id.coordinatesEditorLayout_2);
		mEdtCoordLatDegrees = (EditText) findViewById(R.id.edtCoordLatDegrees);
		mEdtCoordLonDegrees = (EditText) findViewById(R.id.edtCoordLonDegrees);
		mBtnNorthSouth = (Button)findViewById(R.id.btnNorthSouth);
		mBtnEastWest = (Button)findViewById(R.id.btnEastWest);
			
		mObjectType = mEditObjectData.getType();

		// Only object types 1 and 8 get coordinate editing and its listeners; for others the
		// coordinate layouts are hidden.
		if ( ((mObjectType == 1) || (mObjectType == 8)) )
		{
			//Set listeners.
			mBtnNorthSouth.setOnClickListener(this);
			mBtnEastWest.setOnClickListener(this);
			mEdtCoordLatDegrees.addTextChangedListener(this);
			mEdtCoordLonDegrees.addTextChangedListener(this);
			mEdtCoordLatDegrees.setOnEditorActionListener(this);
			mEdtCoordLonDegrees.setOnEditorActionListener(this);
		}
		else
		{
			mCoordinatesEditorLayout_1.setVisibility(View.GONE);
			// The second coordinate layout is not present in every layout variant.
			if (mCoordinatesEditorLayout_2 != null)
			{
				mCoordinatesEditorLayout_2.setVisibility(View.GONE);
			}
		}
		//Use a standard top bar.
		getBarManager().addStandardTopBar(false);
		//Set the title.
		getBarManager().getTopBar().setTitle(getString(R.string.ID_MAP_PREVIEW_ENTER_COORDINATES_LABEL));
		//Set text for the back button.
		String strTitle = getString(R.string.ID_RESUME);
		if (mEditObjectData != null)
		{
			switch (mEditObjectData.getType())
			{
			// Types 1 and 8 label the back action as Cancel instead of Resume.
			case 1:
			case 8:
				strTitle = getString(R.string.ID_COMMON_CANCEL_BUTTON);
				break;
			default:
				break;
			}
		}
		//Show back button.
		getBarManager().getTopBar().addAction(strTitle, R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Do the same as if back button was pressed.
				onBackPressed();
			}
		});
		//Use a standard bottom bar.
		getBarManager().addStandardBottomBar();
		//Add save button.
		mSaveActionId = getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_SAVE_BUTTON), ControlBar.Alignment.RIGHT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Do the same as if save button was pressed.
				SaveEditedData(null);
			}
		});
		//Set the custom keyboard.
		getBarManager().getBottomBar().hideBar();
		// The custom keyboard is given the view id of the Save action added just above, so it must
		// be created after that action exists.
		mCustomKeyboard  = new KeyboardNumeric(this, R.id.keyboardview, R.xml.kbd_numeric,getBarManager().getBottomBar().findViewById(mSaveActionId).getId());
		mCustomKeyboard.setCustomKeyboardListener(this);
		mCustomKeyboard.registerEditText(R.id.edtCoordLatDegrees);
		mCustomKeyboard.registerEditText(R.id.edtCoordLonDegrees);

	}
}
//===============================================================================================
/**
 * Hides the custom keyboard if visible, otherwise closes the activity.
 */
//===============================================================================================
@Override
public void onBackPressed()
{
  	// Back first dismisses the custom keyboard; only a second press closes the activity.
  	if (mCustomKeyboard.isKeyboardNumericVisible())
  	{
  		mCustomKeyboard.hideKeyboardNumeric();	
  	}
  	else
	//Just close this activity.
	finish();
}
//===============================================================================================
/**
 * Saves edited data and goes back to displayer.
 * @param	view save button.
 */
//===============================================================================================
public void SaveEditedData(View view)
{
	if (checkUserInput())
	{
		//Create a return intent and put the edited data in it.
		Intent result = new Intent();
		result.putExtra(INTENT_EXTRA_EDIT_OBJECT, mEditObjectData);
		// Result code 3 is what the caller must test for to read the edited object back.
		setResult(3, result);
		finish();
	}
}
//===============================================================================================
/**
 * Saves the edited data when the send action is triggered from a text field.
 */
//===============================================================================================
public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
{
	boolean bRet = false;
    // Only the Send action saves; returning true marks the event as consumed.
    if (actionId == EditorInfo.IME_ACTION_SEND)
    {
    	SaveEditedData(v);
    	bRet = true;
    }
    
    return bRet;
}
//===============================================================================================
/**
 * Gets the coordinates entered in the text fields and sign N S E W
 * @return edited coordinates or null.
 */
//===============================================================================================
private GeographicCoord getEditedCoordinates()
{
	double longitude = 0;
	double latitude = 0;
	boolean result = true;
	// Any button text other than the N string counts as south, and any other than E counts as
	// west.
	int latSign = (mBtnNorthSouth.getText().toString().equals(getString(R.string.ID_COORDINATES_N))) ? +1 : -1;
	int longSign = (mBtnEastWest.getText().toString().equals(getString(R.string.ID_COORDINATES_E))) ? +1 : -1;
	
	m_bSetCoordinatesLat = true;
	
	try
	{
		// The field holds only the magnitude; the sign is applied here, e.g. typing 12.5 with S
		// gives -12.5.
		latitude = latSign * Double.parseDouble(mEdtCoordLatDegrees.getText().toString());
		// Multiplying by the sign again stores the typed magnitude, e.g. -12.5 becomes "12.5000";
		// width 3 is already exceeded, so no zeros are padded.
		m_strLatDecimalStored = String.format(Locale.US, "%03.4f",latitude * latSign);
	}
	catch (NumberFormatException e)
	{
		// A field that fails to parse keeps an empty stored string, and setCoordinatesTextView
		// will then leave it empty instead of reformatting it.
		m_bSetCoordinatesLat = false;
		m_strLatDecimalStored = "";
	}
	m_bSetCoordinatesLon = true;
	try
	{
		longitude = longSign * Double.parseDouble(mEdtCoordLonDegrees.getText().toString());
		m_strLonDecimalStored = String.format(Locale.US, "%03.4f",longitude * longSign );
	}
	catch (NumberFormatException e)
	{
		m_bSetCoordinatesLon = false;
		m_strLonDecimalStored = "";
	}
	result = m_bSetCoordinatesLat && m_bSetCoordinatesLon;
	// Returns null unless both fields parse, so a partial entry never moves the edited object.
	return (result)? new GeographicCoord(latitude, longitude) : null;
}
//===============================================================================================
/**
 * Set the coordinate values in the text views with control at the end
 * @param coordinates
 * @param bUpdateNSEW If true this function will set the values of the NS and EW buttons
 */
//===============================================================================================
private void setCoordinatesTextView(GeographicCoord coordinates, boolean bUpdateNSEW)
{
	if (coordinates != null)
	{
		double latitude = coordinates.getLatitude();
		double longitude = coordinates.getLongitude();
		String szNorthSouth;
		String szEastWest;
		if (bUpdateNSEW)
		{
			// Zero counts as north and east.
			szNorthSouth = getString(latitude >= 0 ? R.string.ID_COORDINATES_N : R.string.ID_COORDINATES_S);
			szEastWest = getString(longitude >= 0 ? R.string.ID_COORDINATES_E : R.string.ID_COORDINATES_W);
			mBtnNorthSouth.setText(szNorthSouth);
			mBtnEastWest.setText(szEastWest);
		}
		//Always use positive values on the latitude and longitude
		//but always show the N/S and E/W
		if (!(latitude >= 0)) {
			latitude = -latitude;
		}
		if (!(longitude >= 0))
		{
			longitude = -longitude;
		}

		// Only reformats from the coordinate when the last parse succeeded; otherwise the stored
		// text is shown unchanged.
		if (m_bSetCoordinatesLat)
		{
			m_strLatDecimalStored = String.format(Locale.US, "%03.4f",latitude);
		}
		mEdtCoordLatDegrees.setText(m_strLatDecimalStored);
		// Set the cursor at the end of the last character
		mEdtCoordLatDegrees.setSelection(mEdtCoordLatDegrees.getText().length());
		if (m_bSetCoordinatesLon)
		{
			m_strLonDecimalStored = String.format(Locale.US, "%03.4f",longitude) ;
		}
		mEdtCoordLonDegrees.setText(m_strLonDecimalStored);
		// Set the cursor at the end of the last character
		mEdtCoordLonDegrees.setSelection(mEdtCoordLonDegrees.getText().length());
	}
}
//===============================================================================================
/**
 * Remembers the text before the change so an invalid edit can be reverted.
 */
//===============================================================================================
@Override
public void beforeTextChanged(CharSequence s, int aStart, int aCount, int aAfter)
{
	// Kept so afterTextChanged can put back the last accepted text; both fields write to this one
	// value.
	m_strOldCoord = s.toString();
}
//===============================================================================================
@Override
public void onTextChanged(CharSequence s, int aStart, int aBefore, int aCount)
{
}
//===============================================================================================
/**
 * Prevent a wrong number entered
 */
//===============================================================================================
@Override
public void afterTextChanged(Editable s)
{
	enumControlEdited nControlEdited;
	// Both fields share this watcher, so the edited field is told apart by comparing hash codes of
	// the Editable; anything not matching the latitude field is treated as longitude.
	if(mEdtCoordLatDegrees.getText().hashCode() == s.hashCode())
	{
		nControlEdited = enumControlEdited.LAT_DEGREES;
	}
	else
	{
		nControlEdited = enumControlEdited.LON_DEGREES;
	}
	// Check if user is typing a number
	String szText = s.toString();
	// An empty field or a lone dot is let through as an intermediate state while typing, and
	// becomes the revert point for the next edit.
	if ((szText.equals("")) || (szText.equals(".")))
	{
		m_strOldCoord = s.toString();
		return;
	}
	boolean bCancelOreration = false;
	// Counts dots by removal, e.g. "1.2.3" gives 5 - 3 = 2, which rejects the edit.
	int nDotCount = szText.length() - szText.replace(".", "").length();
	if (nDotCount > 1)
	{
		bCancelOreration = true;
	}
	else
	{
		double coord = Double.parseDouble(szText);

		switch(nControlEdited)
		{
		case LAT_DEGREES:
			// Upper bounds are exclusive: 90 for latitude and 180 for longitude are refused. The
			// sign comes from the N/S and E/W buttons, not from the text.
			if(coord >= 90)
			{
				bCancelOreration = true;
			}
			break;

		case LON_DEGREES:
			if(coord >= 180)
			{
				bCancelOreration = true;
			}
			break;
		}
	}
	if ( bCancelOreration )
	{
		// Restores the text captured in beforeTextChanged; replacing the Editable here runs the
		// watchers again on the restored text.
		s.replace(0, s.length(), m_strOldCoord);
	}
	else
	{
		// Strips one leading zero once the text is longer than three characters, e.g. "045.5"
		// becomes "45.5".
		if(szText.length() > 3)
		{
			String szNewValue = "";
			szNewValue = szText.replaceFirst("^0", "");

			if(!szNewValue.equals(szText))
			{
				s.replace(0, s.length(), szNewValue);
			}
		}
	}
	m_strOldCoord = s.toString();
}

//===============================================================================================
/**
 * The user has clicked on an Sign button. Change it and reflect it in the button
 */
//===============================================================================================
@Override
public void onClick(View view)
{
	switch(view.getId())
	{
	case R.id.btnNorthSouth:
		// Toggles between N and S; any other text becomes N.
		mBtnNorthSouth.setText((mBtnNorthSouth.getText().equals(getString(R.string.ID_COORDINATES_N))) ? getString(R.string.ID_COORDINATES_S) : getString(R.string.ID_COORDINATES_N));
		break;

	case R.id.btnEastWest:
		mBtnEastWest.setText((mBtnEastWest.getText().equals(getString(R.string.ID_COORDINATES_E))) ? getString(R.string.ID_COORDINATES_W) : getString(R.string.ID_COORDINATES_E));
		break;
	}
}
//===============================================================================================
/**
 * Checks the input for NumberFormatException and saves the data.
 * @return 	true if input is valid.
 * 			false if parsing the input numbers throws NumberFormatException
 */
//===============================================================================================
private boolean checkUserInput()
{
	boolean bRet = false;
	try
	{
		Double.parseDouble(mEdtCoordLatDegrees.getText().toString());
		Double.parseDouble(mEdtCoordLonDegrees.getText().toString());
	}
	catch (NumberFormatException e)
	{
		// Empty text or a lone dot throws here, so Save does nothing and the activity stays open.
		return bRet;
	}
	// Always true at this point, so saveChanges runs whenever both fields parse.
	if (bRet == false)
	{
		saveChanges();
		bRet = true;
	}
	return bRet;
}
//===============================================================================================
/**
 * Stores the coordinates entered in the UI into the edited object.
 */
//===============================================================================================
private void saveChanges()
{
	//Get coordinates from the UI.
	GeographicCoord coord = getEditedCoordinates();
	//Update mEditObjectData position only when both coordinates are valid
	if (coord != null)
	{
		mEditObjectData.setPosition(coord);
	}
}
//===============================================================================================
/**
 * Save the data in the orientation change
 */
//===============================================================================================
@Override
protected void onPause()
{
	// These fields are refreshed only here, so the saved bundle carries the button texts from the
	// last pause.
	m_strNS = mBtnNorthSouth.getText().toString();
	m_strEW = mBtnEastWest.getText().toString();
	// Writes the current entry into the edited object on every pause, even without Save.
	saveChanges();
	super.onPause();
}
//===============================================================================================
/**
 * Load the data passed through intent extras.
 */
//===============================================================================================
@Override
protected void onResume()
{

	super.onResume();

	// True only on the first resume of a fresh launch; after that, or after recreation from a
	// bundle, the stored strings are shown instead of the object's position.
	if(m_bIsFirst)
	{
		setCoordinatesTextView(mEditObjectData.getPosition(), true);
	}
	else
	{
		mBtnNorthSouth.setText(m_strNS);
		mBtnEastWest.setText(m_strEW);
		mEdtCoordLatDegrees.setText(m_strLatDecimalStored);
		// Set the cursor at the end of the last character
		mEdtCoordLatDegrees.setSelection(mEdtCoordLatDegrees.getText().length());
		mEdtCoordLonDegrees.setText(m_strLonDecimalStored);
		// Set the cursor at the end of the last character
		mEdtCoordLonDegrees.setSelection(mEdtCoordLonDegrees.getText().length());
	}
	m_bIsFirst =false;
}
//===============================================================================================
/**
 *  Shows a warning dialog with the given message.
 */
//===============================================================================================
private void showEditWarningDialog(int messageId)
{
	SimpleDialog dlg = SimpleDialog.newInstance(R.string.ID_EDIT, messageId);
	dlg.show(getFragmentManager(), null);
}
//===============================================================================================
/**
 * Save the data in the orientation change
 */
//===============================================================================================

@Override
protected void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);

	// save the values of Longitude and Latitude
	outState.putBoolean(KEY_LATITUDE, m_bSetCoordinatesLat);
	outState.putBoolean(KEY_LONGITUDE, m_bSetCoordinatesLon);
	outState.putBoolean(KEY_FIRST, m_bIsFirst);
	outState.putString(KEY_LATITUDE_STRING, m_strLatDecimalStored);
	outState.putString(KEY_LONGITUDE_STRING, m_strLonDecimalStored);
	outState.putString(KEY_NS,m_strNS);
	outState.putString(KEY_EW,m_strEW);

}

// Interface KeyboardCustomListener

@Override
public void onKeyboardCustomOnKey(int primaryCode, int[] keyCodes)
{
	View focusCurrent = getWindow().getCurrentFocus();
	if (focusCurrent != null)
	{
		// Exact class match, so EditText subclasses are ignored.
		if( focusCurrent.getClass() == EditText.class )
		{
			EditText edittext = (EditText) focusCurrent;
			Editable editable = edittext.getText();
			int start = edittext.getSelectionStart();

			if (primaryCode == Keyboard.KEYCODE_CANCEL)
			{
				mCustomKeyboard.hideKeyboardNumeric();
			}
			else if (primaryCode == Keyboard.KEYCODE_DONE)
			{
				SaveEditedData(null);
			}
			// Delete.
			else if( primaryCode == Keyboard.KEYCODE_DELETE )
			{
				//Delete a character
				if ( editable != null && start > 0) editable.delete(start - 1, start);
			}
			else // insert character
			{
				// The key code is inserted as a single character at the cursor, which then passes
				// through afterTextChanged validation.
				editable.insert(start, Character.toString((char) primaryCode));
			}
		}
	}
}

}
