/*
 * Collects an email and password from two text fields and reports them to the host activity, which
 * must implement UserAccountFragmentListener. onAttach stores the host as listener;
 * onActivityCreated then finds the fields and a button through the activity's view hierarchy and
 * hooks them up. onLogOn is called with both current values after every text change in either
 * field, and again when the user finishes with Done or Enter, so the host hears each keystroke,
 * not only a final submit.
 */
package com.melvera.ORV.Settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.R;

public class ORVUserAccountFragment extends Fragment implements TextView.OnEditorActionListener {
	
	public static final String TAG = "USER_ACCOUNT";			
	private EditText mEmailEditText = null;
	private EditText mPassEditText = null;	
	/**
	 * Latest email text: null after a watcher sees the field emptied, but an empty string when
	 * read on setup or on an editor action.
	 */
	private String mEmail = null;
	private String mPassword = null;
	
	private UserAccountFragmentListener mListener = null;
	
	
	/**
	 * Inflating with a null root means the layout root's own layout_ parameters are not applied
	 * against a parent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.orv_user_account, null);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		boolean result = false;
				
		// Accepts the IME Done action or a hardware Enter key, which arrives as IME_NULL with a
		// key event; event is null for plain IME actions, hence the null check.
		if (actionId == EditorInfo.IME_ACTION_DONE
                || (actionId == EditorInfo.IME_NULL
                && event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			// Rereads both fields instead of using the cached values, so empty fields are sent as
			// "" here rather than null.
			mEmail = mEmailEditText.getText().toString();
			mPassword = mPassEditText.getText().toString();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's current shown state rather than explicitly
            // hiding it.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			
	        if(mListener != null){
				mListener.onLogOn(mEmail, mPassword);
			}
	        
			// Returning true consumes the action; any other action returns false and gets default
			// handling.
			result = true;
        }
		
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	
		// Found through the activity, not the fragment's own view, so the inflated layout must
		// already be attached; a missing field is skipped without error.
		mEmailEditText = (EditText)getActivity().findViewById(R.id.evEmail);
		if(mEmailEditText != null){
			mEmailEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Empty text is stored and sent as null.
					mEmail = s.toString().isEmpty() ? null : s.toString();
					if(mListener != null){
						mListener.onLogOn(mEmail, mPassword);
					}
				}
			});
			mEmailEditText.setOnEditorActionListener(this);		
			// Seeds the cached email with whatever text the field already holds, possibly "".
			mEmail = mEmailEditText.getText().toString();
		}
		
		mPassEditText = (EditText)getActivity().findViewById(R.id.evPassword);
		if(mPassEditText != null){
			mPassEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					mPassword = s.toString().isEmpty() ? null : s.toString();
					if(mListener != null){
						mListener.onLogOn(mEmail, mPassword);
					}
				}
			});
			mPassEditText.setOnEditorActionListener(this);	
			mPassword = mPassEditText.getText().toString();
		}
		
		View btn = getActivity().findViewById(R.id.btnPass);
		if(btn != null){
			// The host is cast to ORVTextItemsGroupListActivity, so a host of any other type makes
			// this throw ClassCastException.
			btn.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, 16,
         		   (ORVTextItemsGroupListActivity)getActivity()));
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    // Verify that the host activity implements the callback interface
	    try {
	        // Keep the host as listener so we can send events to it
	        mListener = (UserAccountFragmentListener) activity;	        
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString() + " must implement UserAccountFragmentListener");
	    }
	}
	
	/**
	 * Implemented by the host activity; onLogOn may receive null or empty strings and is called
	 * repeatedly while the user types.
	 */
	public interface UserAccountFragmentListener { 
        public void onLogOn(String email, String password);
    }
	
}
