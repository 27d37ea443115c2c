/*
 * Displays a guidance bar with the current maneuver (icon, distance and text) in slot 0 and up to
 * two preview steps in slots 1 and 2, and animates previews forward into the current slot. Callers
 * fill slots with updateInstruction or addInstruction and call advance; an add at position 0
 * advances on its own once its add animation ends. While mIsAdvancing is true, distance updates
 * are dropped and new previews are parked in the cached fields. When the expand animation ends, a
 * posted runnable copies slot 1 into slot 0, shows the text given to setFutureInstructionText, and
 * moves the cached previews into their slots.
 */
package com.melvera.ORV.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.ORV.R;

public class GuidanceBar extends LinearLayout {

	private View mMainView;
	private ImageView mNextTurnImageView;
	private TextView mNextTurnDistanceView;
	private TextView mNextturnTextView;
	private String mFutureText;
	private int mFutureTurnIcon;
	private String mFutureTurnText;
	private ViewGroup mNextFutureTurnView;
	private ImageView mNextFutureTurnImageView;
	private TextView mNextFutureTurnDistanceView;
	private ViewGroup mFutureTurnView;
	private ImageView mFutureTurnImageView;
	private TextView mFutureTurnDistanceView;
	private Animation mExpandAnimation;
	private Animation mAdvanceAndExpandAnimation;
	private Animation mAdvanceAnimation;
	private Animation mAddAnimation;
	/**
	 * Slot 1 preview (distance here, icon in mCachedFutureTurnIcon) that the expand runnable
	 * places into slot 1 when an advance finishes; a non-null icon is what marks it as present.
	 */
	private String mCachedFutureTurnDistance;
	/**
	 * Slot 2 preview parked during an advance; the expand runnable shows it in slot 2 and then
	 * makes it the slot 1 successor.
	 */
	private String mCachedNextFutureTurnDistance;
	private Bitmap mCachedFutureTurnIcon = null;
	private Bitmap mCachedNextFutureTurnIcon = null;
	/**
	 * True from an add at position 0 or advance() until the expand runnable or reset() clears it;
	 * while set, setDistanceText and updateInstructionIfAllowed do nothing, and addInstruction at
	 * 1 or 2 only fills the caches.
	 */
	private boolean mIsAdvancing;
	/**
	 * Set only by an add at position 0, so that the end of the shared add animation starts
	 * advance() once, after which it is cleared.
	 */
	private boolean mAutoAdvancing;
	private View mAddiitionalContainerView;
	private TextView mETATextView;
	private TextView mTotalDistanceTextView;
	private TextView mTotalTimeTextView;
	private ImageButton mResumeButton;

	public GuidanceBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	@SuppressLint("NewApi")
	public GuidanceBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	/**
	 * Inicialize the current view
	 * 
	 * @param context
	 * @param attrs
	 */
	private void initView(Context context, AttributeSet attrs) {
		// Inflate layout and append to the view
		mMainView = LayoutInflater.from(context).inflate(R.layout.view_guidancebar, null);
		// The layout is inflated with no parent, so its root layout_ attributes are not applied,
		// and addView gives it this LinearLayout's default parameters.
		addView(mMainView);

		mNextTurnImageView = (ImageView) mMainView.findViewById(R.id.view_guidancebar_icon);
		mNextTurnDistanceView = (TextView) mMainView.findViewById(R.id.view_guidancebar_distance);
		mNextturnTextView = (TextView) mMainView.findViewById(R.id.view_guidancebar_text);
		mFutureTurnView = (ViewGroup) mMainView.findViewById(R.id.view_guidancebar_futureturn);
		mFutureTurnImageView = (ImageView) mMainView.findViewById(R.id.view_guidancebar_futureturn_icon);
		mFutureTurnDistanceView = null;
		mNextFutureTurnView = (ViewGroup) mMainView.findViewById(R.id.view_guidancebar_nextfutureturn);
		mNextFutureTurnImageView = (ImageView) mMainView.findViewById(R.id.view_guidancebar_nextfutureturn_icon);
		mNextFutureTurnDistanceView = (TextView) mMainView.findViewById(R.id.view_guidancebar_nextfutureturn_distance);
		mExpandAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_guidancebar_expand);
		mAdvanceAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_guidancebar_advance);
		mAdvanceAndExpandAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_guidancebar_advance_and_expand);
		// The expand animation runs on the slot 1 icon, and its end marks the completion of an
		// advance.
		mExpandAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {

				// The work is posted to the view's handler instead of running inside the callback;
				// when getHandler returns null, as for a detached view, the promotion below is
				// skipped and mIsAdvancing stays true.
				if (getHandler() != null) {
					getHandler().post(new Runnable() {
						public void run() {
							// Cleared first so that setDistanceText below is applied rather than
							// dropped, and so that the addInstruction calls below show their slots
							// instead of caching again.
							mIsAdvancing = false;
							mFutureTurnView.setAnimation(null);
							mFutureTurnImageView.setAnimation(null);
							// Slot 0 takes the slot 1 drawable before slot 1 is overwritten from
							// the cache.
							mNextTurnImageView.setImageDrawable(mFutureTurnImageView.getDrawable());
							mNextTurnImageView.invalidate();

							setText(mFutureText);

							setDistanceText(mCachedFutureTurnDistance);

							// Example: slot 1 shows A and slot 2 shows B, and adding B at 2 also
							// cached B as the successor; after the advance, slot 0 shows A, slot 1
							// is updated to B in place because slot 2 is still visible, and slot 2
							// is hidden because there is no slot 2 cache.
							if (mCachedFutureTurnIcon != null) {
								// If slot 2 is still visible, the slot 1 view is only refreshed;
								// otherwise addInstruction shows slot 1 with the add animation.
								if (mNextFutureTurnView.getVisibility() == View.VISIBLE) {
									updateInstruction(1, mCachedFutureTurnIcon, mCachedFutureTurnDistance);
								} else {
									addInstruction(1, mCachedFutureTurnIcon, mCachedFutureTurnDistance);
								}
								mCachedFutureTurnIcon = null;
								mCachedFutureTurnDistance = null;
							} else {
								mFutureTurnView.setVisibility(View.GONE);
							}

							// A parked slot 2 preview is shown through addInstruction, which also
							// stores it as the slot 1 successor for the next advance.
							if (mCachedNextFutureTurnIcon != null) {
								addInstruction(2, mCachedNextFutureTurnIcon, mCachedNextFutureTurnDistance);
								mCachedFutureTurnIcon = mCachedNextFutureTurnIcon;
								mCachedFutureTurnDistance = mCachedNextFutureTurnDistance;
								mCachedNextFutureTurnIcon = null;
								mCachedNextFutureTurnDistance = null;
							} else {
								mNextFutureTurnView.setVisibility(View.GONE);
							}
							if (mFutureTurnDistanceView != null) {
								mFutureTurnDistanceView.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		});

		mAddAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_guidancebar_add);
		mAddAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// mAddAnimation is shared by slots 1 and 2, so only the mAutoAdvancing flag decides
			// whether its end triggers an advance.
			public void onAnimationEnd(Animation animation) {
				if (mAutoAdvancing) {
					mAutoAdvancing = false;
					advance();
				}
			}
		});

		mResumeButton = (ImageButton) mMainView.findViewById(R.id.view_guidancebar_resumeButton);

	}

	private void showAdditionalContainer() {
		if (mAddiitionalContainerView != null)
			mAddiitionalContainerView.setVisibility(View.VISIBLE);
	}

	public void setETAText(String text) {
		showAdditionalContainer();
		if (mETATextView != null)
			mETATextView.setText(text);
	}

	public void setTotalDistanceText(String text) {
		showAdditionalContainer();
		if (mTotalDistanceTextView != null)
			mTotalDistanceTextView.setText(text);
	}

	public void setTotalTimeText(String text) {
		showAdditionalContainer();
		if (mTotalTimeTextView != null)
			mTotalTimeTextView.setText(text);
	}

	/**
	 * Set the text for the distance text view
	 * 
	 * @param text
	 */
	public void setDistanceText(CharSequence text) {
		// Calls made during an advance are dropped, and the expand runnable sets the distance from
		// the cache afterwards. Null or empty text hides the view; any other text shows it.
		if (mIsAdvancing == false) {
			if (text == null || text.length() == 0) {
				mNextTurnDistanceView.setVisibility(GONE);
			} else {
				mNextTurnDistanceView.setVisibility(VISIBLE);
			}
			mNextTurnDistanceView.setText(text);
			mNextTurnDistanceView.invalidate();

		}
	}

	/**
	 * Set the text for the next turn
	 * 
	 * @param resourceId
	 */
	public void setText(int resourceId) {
		mNextturnTextView.setText(resourceId);
		mNextturnTextView.invalidate();
	}

	/**
	 * Set the text for the next turn
	 * 
	 * @param text
	 */
	public void setText(String text) {
		mNextturnTextView.setText(text);
		mNextturnTextView.invalidate();
	}

	/**
	 * Set the text for the future steps instruction(s)
	 * 
	 * @param text
	 */
	public void setFutureInstructionText(String text) {
		// Only stored here; it reaches the text view when the next advance's expand animation
		// ends.
		mFutureText = text;
	}

	/**
	 * Set the icon to display
	 * 
	 * @param iconId
	 */
	public void setIcon(int iconId) {
		mNextTurnImageView.setImageResource(iconId);
		mNextTurnImageView.invalidate();
	}

	/**
	 * Set the icon to display
	 * 
	 * @param icon
	 */
	public void setIcon(Bitmap icon) {
		mNextTurnImageView.setImageBitmap(icon);
		mNextTurnImageView.invalidate();
	}

	public ImageView getImageView() {
		return mNextTurnImageView;
	}

	public ImageButton getCancelButton() {
		// Looked up through this view's hierarchy on every call; findViewById returns null when
		// the layout has no such id.
		return (ImageButton) this.findViewById(R.id.view_guidancebar_cancelButton);
	}

	/**
	 * Set the icon and text at the desired position
	 * 
	 * @param position
	 * @param turnIcon
	 * @param distance
	 */
	public void updateInstruction(int position, int turnIcon, String distance) {
		// Plain setters with no animation and no visibility change; any position outside 0 to 2
		// throws IndexOutOfBoundsException. Position 0 sets the distance without the hide-on-empty
		// rule of setDistanceText.
		if (position == 0) {
			mNextTurnImageView.setImageResource(turnIcon);
			mNextTurnDistanceView.setText(distance);
		} else if (position == 1) {
			mFutureTurnImageView.setImageResource(turnIcon);
			if (mFutureTurnDistanceView != null) {
				mFutureTurnDistanceView.setText(distance);
			}
		} else if (position == 2) {
			mNextFutureTurnImageView.setImageResource(turnIcon);
			mNextFutureTurnDistanceView.setText(distance);
		} else {
			throw new IndexOutOfBoundsException("position is not withing [0:2]");
		}
	}

	/**
	 * Set the icon and text at the desired position
	 * 
	 * @param position
	 * @param turnIcon
	 * @param distance
	 */
	public void updateInstruction(int position, Bitmap turnIcon, String distance) {
		// Same slot rules as the resource-id overload, but with a bitmap that is already decoded.
		if (position == 0) {
			mNextTurnImageView.setImageBitmap(turnIcon);
			mNextTurnDistanceView.setText(distance);
		} else if (position == 1) {
			mFutureTurnImageView.setImageBitmap(turnIcon);
			if (mFutureTurnDistanceView != null) {
				mFutureTurnDistanceView.setText(distance);
			}
		} else if (position == 2) {
			mNextFutureTurnImageView.setImageBitmap(turnIcon);
			mNextFutureTurnDistanceView.setText(distance);
		} else {
			throw new IndexOutOfBoundsException("position is not withing [0:2]");
		}
	}

	/**
	 * Update the icon and text at the current instruction position. Only
	 * updates if no ongoing advance animation is going on.
	 * 
	 * @param turnIcon
	 * @param distance
	 */
	public void updateInstructionIfAllowed(Bitmap turnIcon, String distance) {
		if (mIsAdvancing == false) {
			updateInstruction(0, turnIcon, distance);
		}
	}

	/**
	 * Add one more step to the preview
	 * 
	 * @param position
	 * @param turnIcon
	 * @param distance
	 */
	public void addInstruction(int position, int turnIcon, String distance) {
		// Position 0 puts the new icon in slot 1, and the end of the add animation then advances
		// it into slot 0; any advance already under way is first cancelled by reset().
		if (position == 0) {
			if (mIsAdvancing) {
				reset();
			}
			mIsAdvancing = true;
			updateInstruction(1, turnIcon, distance);
			mAutoAdvancing = true;
			mFutureTurnView.setVisibility(View.VISIBLE);
			mFutureTurnView.startAnimation(mAddAnimation);
		} else if (position == 1) {
			if (mIsAdvancing) {
				// The resource is decoded into a Bitmap because the caches hold bitmaps, which the
				// expand runnable passes to the Bitmap overloads.
				mCachedFutureTurnIcon = BitmapFactory.decodeResource(this.getResources(), turnIcon);
				mCachedFutureTurnDistance = distance;
			} else {
				updateInstruction(1, turnIcon, distance);
				mFutureTurnView.setVisibility(View.VISIBLE);
				mFutureTurnView.startAnimation(mAddAnimation);
			}
		} else if (position == 2) {
			if (mIsAdvancing) {
				mCachedNextFutureTurnIcon = BitmapFactory.decodeResource(this.getResources(), turnIcon);
				mCachedNextFutureTurnDistance = distance;
			} else {
				updateInstruction(2, turnIcon, distance);
				mNextFutureTurnView.setVisibility(View.VISIBLE);
				mNextFutureTurnView.startAnimation(mAddAnimation);
				// Besides showing slot 2, the icon is cached as the slot 1 successor, so the next
				// advance moves it from slot 2 into slot 1.
				mCachedFutureTurnIcon = BitmapFactory.decodeResource(this.getResources(), turnIcon);
				mCachedFutureTurnDistance = distance;
			}
		} else {
			throw new IndexOutOfBoundsException("position is not withing [0:2]");
		}
	}

	/**
	 * Add one more future step to the preview
	 * 
	 * @param position
	 * @param turnIcon
	 * @param distance
	 */
	public void addInstruction(int position, Bitmap turnIcon, String distance) {
		// Same flow as the resource-id overload, except that bitmaps are cached as given, with no
		// decoding.
		if (position == 0) {
			if (mIsAdvancing) {
				reset();
			}
			mIsAdvancing = true;
			updateInstruction(1, turnIcon, distance);
			mAutoAdvancing = true;
			mFutureTurnView.setVisibility(View.VISIBLE);
			mFutureTurnView.startAnimation(mAddAnimation);
		} else if (position == 1) {
			if (mIsAdvancing) {
				mCachedFutureTurnIcon = turnIcon;
				mCachedFutureTurnDistance = distance;
			} else {
				updateInstruction(1, turnIcon, distance);
				mFutureTurnView.setVisibility(View.VISIBLE);
				mFutureTurnView.startAnimation(mAddAnimation);
			}
		} else if (position == 2) {
			if (mIsAdvancing) {
				mCachedNextFutureTurnIcon = turnIcon;
				mCachedNextFutureTurnDistance = distance;
			} else {
				updateInstruction(2, turnIcon, distance);
				mNextFutureTurnView.setVisibility(View.VISIBLE);
				mNextFutureTurnView.startAnimation(mAddAnimation);
				mCachedFutureTurnIcon = turnIcon;
				mCachedFutureTurnDistance = distance;
			}
		} else {
			throw new IndexOutOfBoundsException("position is not withing [0:2]");
		}

	}

	/**
	 * Advance to the next step
	 */
	public void advance() {
		// Set before the visibility check; when no slot 1 preview is visible there is nothing to
		// promote, so the flag is dropped again and nothing animates.
		mIsAdvancing = true;
		if (mFutureTurnView.getVisibility() == View.VISIBLE) {
			mFutureTurnView.startAnimation(mAdvanceAndExpandAnimation);
			if (mNextFutureTurnView.getVisibility() == View.VISIBLE) {
				mNextFutureTurnView.startAnimation(mAdvanceAnimation);
			}
			if (mFutureTurnDistanceView != null) {
				mFutureTurnDistanceView.setVisibility(View.GONE);
			}
			// Only the expand animation carries the listener that completes the advance; the
			// slot-view animations above have no listener in this class.
			mFutureTurnImageView.startAnimation(mExpandAnimation);
		} else {
			mIsAdvancing = false;
		}
	}

	/**
	 * Reset look
	 */
	public void reset() {
		// Clearing the animations and hiding both preview slots cancels an advance; the cached
		// previews are left as they are.
		mFutureTurnImageView.clearAnimation();
		mFutureTurnView.clearAnimation();
		mNextFutureTurnView.clearAnimation();
		mIsAdvancing = false;
		mFutureTurnView.setVisibility(View.GONE);
		mNextFutureTurnView.setVisibility(View.GONE);
	}

	/**
	 * Check whether a future step is present
	 * 
	 * @return
	 */
	public boolean hasFutureInstruction() {
		// During an advance the answer comes from the slot 1 cache, which tells whether slot 1
		// will be refilled when the advance finishes; otherwise it is slot 1's visibility.
		if (mIsAdvancing) {
			return mCachedFutureTurnIcon != null;
		}
		return mFutureTurnView.getVisibility() == View.VISIBLE;
	}

	public void setOnManeuverTextAreaClickListener(OnClickListener listener) {
		// When the layout has no such container, no listener is set.
		View v = mMainView.findViewById(R.id.view_guidancebar_left_container);
		if (v != null) {
			v.setOnClickListener(listener);
		}
	}

	public void setOnResumeButtonClickListener(OnClickListener listener) {
		mResumeButton.setOnClickListener(listener);
	}

	public void showResumeButton(boolean show) {
		mResumeButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

}
