package com.melvera.ORV.Keyboards;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Widget.ControlBar;

/**
 * On-screen numeric keyboard for the host's coordinate fields. The keyboard is the host's
 * KeyboardView, loaded with a keyboard from xml; it shows while a registered field has the focus,
 * in place of the system keyboard, and hands every key to the listener. It shares the bottom of
 * the screen with the control bar holding the Save action: the bar is hidden while the keyboard
 * shows and shown again when the keyboard hides. Until then both keep the state the host gave them.
 */
public class KeyboardNumeric {

    public interface OnKeyboardCustomListener {
        void onKeyboardCustomOnKey(int primaryCode, int[] keyCodes);
    }

    private final Activity mHostActivity;
    private final KeyboardView mKeyboardView;
    private final View mSaveView;
    private OnKeyboardCustomListener mListener = null;

    private final KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            if (mListener != null) {
                mListener.onKeyboardCustomOnKey(primaryCode, keyCodes);
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };

    /**
     * @param host       the activity holding the views
     * @param viewId     id of the host's KeyboardView
     * @param layoutId   xml resource of the keyboard
     * @param saveViewId id of the Save action, which must already be in the host's bottom bar
     */
    public KeyboardNumeric(Activity host, int viewId, int layoutId, int saveViewId) {
        mHostActivity = host;
        mKeyboardView = (KeyboardView) host.findViewById(viewId);
        mKeyboardView.setKeyboard(new Keyboard(host, layoutId));
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        // Bar actions are numbered per bar, so the id is looked up in the bottom bar that holds
        // the Save action (the top bar's actions carry the same small ids).
        View saveBar = host instanceof BaseORVActivity ? ((BaseORVActivity) host).getBarManager().getBottomBar() : null;
        mSaveView = saveBar != null ? saveBar.findViewById(saveViewId) : host.findViewById(saveViewId);
        // The system keyboard stays hidden; this one takes its place.
        host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void setCustomKeyboardListener(OnKeyboardCustomListener listener) {
        mListener = listener;
    }

    public boolean isKeyboardNumericVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    public void hideKeyboardNumeric() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
        setSaveBarVisible(true);
    }

    private void showKeyboardNumeric(View focused) {
        setSaveBarVisible(false);
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) mHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Shows or hides the control bar the Save action sits in (or the action alone, outside a bar).
     */
    private void setSaveBarVisible(boolean visible) {
        if (mSaveView == null) {
            return;
        }
        ViewParent parent = mSaveView.getParent();
        while (parent != null && !(parent instanceof ControlBar)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            if (visible) {
                ((ControlBar) parent).showBar();
            } else {
                ((ControlBar) parent).hideBar();
            }
        } else {
            mSaveView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The field opens this keyboard when it gets the focus or is tapped, and closes it when it loses
     * the focus.
     */
    public void registerEditText(int resId) {
        final EditText editText = (EditText) mHostActivity.findViewById(resId);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboardNumeric(v);
                } else {
                    hideKeyboardNumeric();
                }
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Let the field place the cursor without opening the system keyboard.
                EditText field = (EditText) v;
                int inputType = field.getInputType();
                field.setInputType(InputType.TYPE_NULL);
                field.onTouchEvent(event);
                field.setInputType(inputType);
                // A touch on the field that has the focus already brings the keyboard back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && field.hasFocus()) {
                    showKeyboardNumeric(v);
                }
                return true;
            }
        });
        editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
}
