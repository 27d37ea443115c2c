/*
 * Turns raw touch events on the map view into viewport changes and interaction callbacks.
 * onTouchEvent passes each event to the scale/rotate detector, to the platform gesture detector
 * (which calls this class back for taps, double taps and long presses), to the optional
 * interaction listener, and finally to interpretEvent, which handles drags and two-finger taps.
 * Viewport changes are queued as ViewportOperation objects on the shared internal state. Camera
 * mode is read and changed only while the CameraModeState lock is held. The drag fields (last
 * handle, start point, single-finger flag) are shared by interpretEvent and the scale/rotate
 * callbacks, and each callback re-anchors them so the next move is measured from the right point.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.ScreenDebug;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.mutable.MutableFloat;

import java.util.ArrayList;

/**
 * This class contains all touch event listener interface methods and its behavior.
 */
final class MapViewTouchEventListener extends GestureDetector.SimpleOnGestureListener
		implements ScaleRotateGestureDetector.OnScaleRotateGestureListener {
	private static final String LOG_TAG = MapViewTouchEventListener.class.getSimpleName();
	private static final boolean LOG_TAP_EVENTS = false;

	/**
	 * Distances are compared squared to avoid a square root: moving more than 10 px from the start
	 * (distSq > 100) counts as a drag.
	 */
	private static final int DRAG_DEAD_ZONE_SIZE = 10;
	private static final int DRAG_DEAD_ZONE_SIZE_SQ = DRAG_DEAD_ZONE_SIZE * DRAG_DEAD_ZONE_SIZE;
	/**
	 * A tap counts as hitting the vehicle when it is less than 30 px from it (distSq < 900).
	 */
	private static final int CAR_ICON_BUTTON_RADIUS = 30;
	private static final int CAR_ICON_BUTTON_RADIUS_SQ = CAR_ICON_BUTTON_RADIUS * CAR_ICON_BUTTON_RADIUS;
	private static final int POI_ICON_BUTTON_RADIUS = 40;
	private static final int POI_ICON_BUTTON_RADIUS_SQ = POI_ICON_BUTTON_RADIUS * POI_ICON_BUTTON_RADIUS;
	/**
	 * Added only to the saved handle Y after a POI test, not to the hit distance itself.
	 */
	private static final int POI_ICON_BUTTON_OFFSET = 35;
	/**
	 * In milliseconds: the second finger must lift within this time of going down for a two-finger
	 * tap.
	 */
	private static final long DOUBLE_POINTER_TAP_INTERVAL = 500;

	// zoom level
	private final float ZOOM_INCREASE = 1.8f;

	/**
	 * Shared with the rest of the map view: holds camera mode, the viewport-operation queue and
	 * the viewport lock.
	 */
	private final MapViewInternalState mState;
	private final ExploreTimerListener mExploreTimerListener;
	private final GestureDetectorCompat mGestureDetector;
	private final ScaleRotateGestureDetector mRotateScaleDetector;
	private final MapController mMapController;

	private MapInteractionListener mInteractionListener;

	/**
	 * Set by onDoubleTap and cleared by the next UP or CANCEL; while set, interpretEvent ignores
	 * DOWN and MOVE.
	 */
	private boolean mDoubleTap = false;
	/**
	 * True means moves follow pointer 0; false means they follow the scale/rotate detector's focus
	 * point.
	 */
	private boolean mSingleFingerEvent;

	/**
	 * Reference point for drag deltas, also passed as the position to onPress and onLongPress.
	 */
	private float mLastHandleX;
	private float mLastHandleY;
	/**
	 * Gesture origin used only for the dead-zone test.
	 */
	private float mStartX;
	private float mStartY;
	private boolean mLastScaleRotateMoved;
	/**
	 * Event time of the last second-finger down; -1 until one occurs.
	 */
	private long mLastPointer2DownTime = -1;

	public MapViewTouchEventListener(final Context context, final MapController mapController,
									 final MapViewInternalState state, final MapInteractionListener listener,
									 final ExploreTimerListener exploreListener) {
		mMapController = mapController;
		mInteractionListener = listener;
		mState = state;
		mExploreTimerListener = exploreListener;
		mGestureDetector = new GestureDetectorCompat(context, this);
		// Needed so onDoubleTap and onSingleTapConfirmed are delivered to this listener.
		mGestureDetector.setOnDoubleTapListener(this);
		mRotateScaleDetector = new ScaleRotateGestureDetector(this);
	}

	/**
	 * Detectors run before interpretEvent, so flags they set (such as mDoubleTap on the second
	 * down of a double tap) are already in place when it reads them.
	 */
	public boolean onTouchEvent(final MotionEvent event) {
		mRotateScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if (mInteractionListener != null) {
			mInteractionListener.onTouchMotionEvent(event);
		}
		interpretEvent(event);

		// Always consume the event so the rest of the gesture is delivered
		return true;
	}

	public MapInteractionListener getMapInteractionListener() {
		return mInteractionListener;
	}

	/**
	 * Runs on the UI thread, while the posted operations run later against the viewport, so every
	 * value an operation needs is copied into a final local first.
	 */
	void interpretEvent(final MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (!mDoubleTap) {
					mSingleFingerEvent = true;
					mLastHandleX = event.getX();
					mLastHandleY = event.getY();
					mStartX = mLastHandleX;
					mStartY = mLastHandleY;

					final float lastHandleX = mLastHandleX;
					final float lastHandleY = mLastHandleY;

					boolean startManipulating = false;
					final CameraModeState cameraModeState = mState.getCameraModeState();
					// Explore mode can only be checked and changed under the lock; the viewport
					// work is posted after the lock is released.
					cameraModeState.lock();
					try {
						final CameraMode mode = cameraModeState.getMode();
						if (mode == CameraMode.EXPLORE) {
							// Stop the current explore animation from continuing
							cameraModeState.stopExploreTimer();
							startManipulating = true;
						}
					} finally {
						cameraModeState.unlock();
					}
					if (startManipulating) {
						mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
							@Override
							public void run(MapViewport viewport) {
								viewport.startDragManipulation(lastHandleX, lastHandleY);
							}
						});
					}
				}

				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				// The pointer count includes the finger going down, so 2 means the second finger
				// just touched.
				if(event.getPointerCount() == 2) {
					mLastPointer2DownTime = event.getEventTime();
				}

				mSingleFingerEvent = false;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (!mDoubleTap) {
					final float nextX;
					final float nextY;
					if (mSingleFingerEvent) {
						// If this is a drag event with one finger, ensure it's the active pointer. Ie: Don't
						// drag while gesture is still active but a finger has been released.
						if (event.getPointerId(0) != mRotateScaleDetector.getFirstFingerId()) {
							break;
						}

						nextX = event.getX();
						nextY = event.getY();

						// Handles still move while single-finger moves are filtered, so when
						// filtering stops the next delta does not jump.
						if (mRotateScaleDetector.filterSingleFingerMoves()) { // If smart scroll, ignore
							mLastHandleX = nextX;
							mLastHandleY = nextY;
							break;
						}
					} else {
						nextX = mRotateScaleDetector.getFocusX();
						nextY = mRotateScaleDetector.getFocusY();
					}

					boolean startManipulating = false;

					// Before dragging, check if we should change to explore mode.
					// If we have left the dead zone or we are already in explore mode, manipulate.
					final CameraModeState cameraModeState = mState.getCameraModeState();
					cameraModeState.lock();
					try {
						CameraMode mode = cameraModeState.getMode();
						if (mode != CameraMode.EXPLORE) {
							// For example, start (100,100) and next (106,109) give 36 + 81 = 117 >
							// 100, so explore mode begins.
							float diffX = mStartX - nextX;
							float diffY = mStartY - nextY;
							float distSq = diffX * diffX + diffY * diffY;
							if (distSq > DRAG_DEAD_ZONE_SIZE_SQ) {
								cameraModeState.explore(mExploreTimerListener);
							}
						}
						// Read again because explore() may have just changed the mode.
						mode = cameraModeState.getMode();
						if (mode == CameraMode.EXPLORE) {
							startManipulating = true;
						}

					} finally {
						cameraModeState.unlock();
					}

					if (startManipulating) {
						final float lastHandleX = mLastHandleX;
						final float lastHandleY = mLastHandleY;
						// For example, last handle (50,50) and next (53,46) post a drag of (3,-4).
						final float dx = nextX - mLastHandleX;
						final float dy = nextY - mLastHandleY;
						mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
							@Override
							public void run(MapViewport viewport) {
								// Each operation restarts the drag at the old handle before
								// applying its delta, so each queued step is complete on its own.
								viewport.startDragManipulation(lastHandleX, lastHandleY);
								viewport.manipulateDrag(dx, dy);
							}
						});
					}

					// Updated even inside the dead zone, so the first drag after leaving it moves
					// only by the last step, not by the whole distance from the start.
					mLastHandleX = nextX;
					mLastHandleY = nextY;
				}

				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				boolean doubleTapDetected = false;
				// On POINTER_UP the count still includes the lifting finger, so 2 means one of two
				// fingers is going up.
				if(event.getPointerCount() == 2) {
					long eventTime = event.getEventTime();
					// For example, down at 1000 ms and up at 1400 ms gives 400 < 500, which counts
					// as a two-finger tap.
					if(eventTime - mLastPointer2DownTime < DOUBLE_POINTER_TAP_INTERVAL) {
						doubleTapDetected = true;
					}
				}

				if(doubleTapDetected) {
					// If already rotate-scaling, our movement may have been smart scrolling which shouldn't
					// trigger a two finger tap zoom
					if(mLastScaleRotateMoved && mRotateScaleDetector.filterSingleFingerMoves()) {
						break;
					}

					// Two finger tap scales the map by the inverse of a double tap
					mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
						@Override
						public void run(MapViewport viewport) {
							viewport.manipulateMapScale(ZOOM_INCREASE * ZOOM_INCREASE);

							// Ensure that explore mode takes over the show
							final CameraModeState cameraModeState = mState.getCameraModeState();
							cameraModeState.lock();
							try {
								final CameraMode mode = cameraModeState.getMode();
								// Only SHOW is switched; any other mode is left unchanged.
								if (mode == CameraMode.SHOW) {
									cameraModeState.explore(mExploreTimerListener);
								}
							} finally {
								cameraModeState.unlock();
							}
						}
					});
				}

				break;
			}
			case MotionEvent.ACTION_CANCEL: // Fallthrough
			case MotionEvent.ACTION_UP: {

				// The UP that ends a double tap only clears the flag; no drag was started, so none
				// is finished.
				if (mDoubleTap) {
					mDoubleTap = false;
				} else {
					mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
						@Override
						public void run(MapViewport viewport) {
							viewport.finishDragManipulation();
						}
					});

					final CameraModeState cameraModeState = mState.getCameraModeState();
					cameraModeState.lock();
					try {
						final CameraMode mode = cameraModeState.getMode();
						if (mode == CameraMode.EXPLORE) {
							// Restarts the explore countdown from the moment the finger lifts.
							cameraModeState.resetExploreTimer();
						}
					} finally {
						cameraModeState.unlock();
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onScaleRotateBegin(ScaleRotateGestureDetector detector) {
		// Re-anchors the drag at the focus point between the fingers so the single-finger drag
		// does not continue under the new gesture.
		mLastScaleRotateMoved = false;
		final float x = detector.getFocusX();
		final float y = detector.getFocusY();
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
			@Override
			public void run(MapViewport viewport) {
				viewport.finishDragManipulation();
				viewport.startDragManipulation(x, y);
			}
		});

		// Start and handle move to the focus so later moves and the dead-zone test are measured
		// from there.
		mSingleFingerEvent = false;
		mLastHandleX = detector.getFocusX();
		mLastHandleY = detector.getFocusY();
		mStartX = mLastHandleX;
		mStartY = mLastHandleY;
		return true;
	}

	@Override
	public boolean onScaleRotate(ScaleRotateGestureDetector detector) {
		mLastScaleRotateMoved = true;
		// Negated because the detector's rotation direction is opposite to the viewport heading
		// direction.
		final float heading = -detector.getRotationDelta();
		final float scalingDelta = detector.getScaleFactor();
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
			@Override
			public void run(MapViewport viewport) {
				viewport.manipulateHeading(heading);
				viewport.manipulateMapScale(scalingDelta);
			}
		});
		return true;
	}

	@Override
	public void onScaleRotateEnd(ScaleRotateGestureDetector detector) {
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
			@Override
			public void run(MapViewport viewport) {
				viewport.finishDragManipulation();
			}
		});

		// Handing back to single-finger mode; onPostScaleRotateSingleFingerHeld then restarts the
		// drag from this handle.
		mLastHandleX = detector.getFocusX();
		mLastHandleY = detector.getFocusY();
		mSingleFingerEvent = true;
	}

	@Override
	public void onPostScaleRotateSingleFingerHeld(ScaleRotateGestureDetector detector) {
		final float lastHandleX = mLastHandleX;
		final float lastHandleY = mLastHandleY;
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
			@Override
			public void run(MapViewport viewport) {
				viewport.startDragManipulation(lastHandleX, lastHandleY);
			}
		});
	}

	@Override
	public boolean onDoubleTap(final MotionEvent e) {

		if (LOG_TAP_EVENTS) {
			Logger.v(LOG_TAG, "onDoubleTap");
		}

		mDoubleTap = true;

		// Posted as one operation, so the scale change and the mode switch are applied together.
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
			@Override
			public void run(MapViewport viewport) {
				viewport.manipulateMapScale(0.308642f);

				// Switch from show to explore mode
				final CameraModeState cameraModeState = mState.getCameraModeState();
				cameraModeState.lock();
				try {
					final CameraMode mode = cameraModeState.getMode();
					if (mode == CameraMode.SHOW) {
						cameraModeState.explore(mExploreTimerListener);
					}
				} finally {
					cameraModeState.unlock();
				}
			}
		});

		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {
		// The vehicle is tested first, then icons from the last added to the first; only if
		// nothing is hit does the press go to onPress.
		if (mInteractionListener != null) {
			if (doesEventBelongToPosition(e, mMapController.getVehiclePosition(),
					CAR_ICON_BUTTON_RADIUS_SQ, 0)) {
				ScreenDebug.addMessage(2.f, "Detected that the car icon was pressed");

				mInteractionListener.onCarIconPress();
			} else {
				final ArrayList<MapIcon> icons = mMapController.getAddedIcons();
				for (int i = icons.size() - 1 ; i >= 0 ; --i) {
					if (doesEventBelongToPosition(e, icons.get(i).getPosition(), POI_ICON_BUTTON_RADIUS_SQ,
							POI_ICON_BUTTON_OFFSET)) {
						mInteractionListener.onMapIconPress(icons.get(i));
						return true;
					}
				}
				// The handle was just overwritten by doesEventBelongToPosition: it is the tap
				// point, with Y shifted by the POI offset if any icon was tested.
				mInteractionListener.onPress(mLastHandleX, mLastHandleY);
			}
		}

		if (LOG_TAP_EVENTS) {
			Logger.v(LOG_TAG, "onSingleTapConfirmed");
		}

		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		if (LOG_TAP_EVENTS) {
			Logger.v(LOG_TAG, "onDown");
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (LOG_TAP_EVENTS) {
			Logger.v(LOG_TAG, "onSingleTapUp");
		}
		// A null coordinate means the point could not be converted, and the tap is ignored.
		final GeographicCoord coord = mMapController.getGeographicCoordFromXY(event.getX(), event.getY());
		if (coord != null) {
			mMapController.setMapPositionByClick(coord);
			if (mMapController.getMapShiftMode()) {
				mMapController.getCamera().showPoint(coord);
				mMapController.sendMessageToActivity(0);
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (mInteractionListener != null) {
			// The position is the last recorded handle, which is the down point unless a move
			// updated it.
			mInteractionListener.onLongPress(mLastHandleX, mLastHandleY);
		}
	}

	public void setMapInteractionListener(final MapInteractionListener pInteractionListener) {
		mInteractionListener = pInteractionListener;
	}

	/**
	 * Converts under the viewport lock, writing the screen position into iconX and iconY; returns
	 * false and leaves them untouched when there is no viewport.
	 */
	private boolean convertCoordinates(final GeographicCoord coordinates, MutableFloat iconX,
									   MutableFloat iconY) {
		boolean successful = true;
		mState.lockViewport();
		try {
			MapViewport viewport = mState.getViewport();
			if (viewport != null) {
				viewport.convertWorldToScreen(coordinates, iconX, iconY);
			} else {
				Logger.w(LOG_TAG, "convertWorldToScreen couldn't be called because there was no viewport");
				successful = false;
			}
		} finally {
			mState.unlockViewport();
		}

		return successful;
	}

	/**
	 * Besides the hit test, records the tap as the handle position. For example, an icon at
	 * (200,300) and a tap at (220,310) give 400 + 100 = 500 < 900, which is a car hit.
	 */
	private boolean doesEventBelongToPosition(MotionEvent event, final GeographicCoord coordinates,
											  final int radiusSq, final int offset) {
		// Save off these position in case we need to move the marker and use it as reference
		mLastHandleX = event.getX();
		mLastHandleY = event.getY() + offset;

		MutableFloat iconX = new MutableFloat();
		MutableFloat iconY = new MutableFloat();

		if (coordinates != null && convertCoordinates(coordinates, iconX, iconY)) {
			float diffX = iconX.mValue - event.getX();
			float diffY = iconY.mValue - event.getY();
			float distSq = diffX * diffX + diffY * diffY;
			if (distSq < radiusSq) {
				return true;
			}
		}

		return false;
	}
}
