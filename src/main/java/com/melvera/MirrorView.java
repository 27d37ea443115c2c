package com.melvera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.quanotra.SmartEco.UI.Viewport.ViewportView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Mirror Mode screen capture class.
 */
public class MirrorView  {
    /**
     * Single shared instance; the private constructor keeps it the only one, so all mirror state
     * is global.
     */
    public final static MirrorView instance = new MirrorView();
    public Handler m_uiHandler = new Handler();

    /**
     * Indicates if currently in the mirror mode
     */
    private boolean m_isActive;


    /**
     * Width (or height for panning) of the drawing surface of the mirror mode.
     */
    private int m_width;

    /**
     * Height (or width for panning) of the drawing surface of the mirror mode.
     */
    private int m_height;

    /**
     * Scale for screen rendering by X axes
     */
    private float m_scaleX;

    /**
     * Scale for screen rendering by Y axes
     */
    private float m_scaleY;

    /**
     * Translation for screens rendering by X axes
     */
    private int m_translateX;

    /**
     * Translation for screen rendering by Y axes
     */
    private int m_translateY;

    /**
     * The display which should be used in the mirror mode
     */
    private Display m_display;

    /**
     * Indexed by hierarchy level; logExtendedHierarchy caps the level at 99 to stay inside these
     * 100 entries.
     */
    private static final String[] m_hierarchyIndents = new String[100];

    /**
     * Indicates the hierarchy level during view hierarchy drawing. 
     */
    private int m_hierarchyLevel;

    /**
     * Position holder used to process views location.
     */
    private final int[] m_position = new int[2];

    /**
     * ID of the display, on which the last launched capture was executed.
     */
    public int m_displayID = -1;

    /**
     * Enables or disables extended logging.
     */
    private boolean m_extendedLoggingEnabled = false;

    /**
     * Holds the last time of extended logging run.
     * This variable is used to calculate, if the current invocation of extended logging is allowed.
     */	  
    private long m_lastLoggingTime = 0;

    /**
     * Defines the period (in ms) between two sequential launches of extended logging.
     * If period == 0 - the logging is executed every time.
     */
    private int m_extendedLoggingPeriod = 0;

    private Activity curAct;
    private MirrorView() {}

    public void init(Context context, Surface surface, int width, int height, int displayID) {

        // Calls while active are ignored; terminate must run before new dimensions or a new
        // display ID take effect.
        if (!m_isActive) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            m_display = wm.getDefaultDisplay();

            m_displayID = displayID;
            m_width = width;
            m_height = height;
            // Scales stay 1 until the first rendered frame recomputes them from the display size.
            m_scaleX = 1;
            m_scaleY = 1;

            m_isActive = true;
            // Width and height must be positive, or createBitmap throws.
            bitmap =Bitmap.createBitmap(m_width, m_height, Bitmap.Config.RGB_565); 
        }
    }

    public void terminate() {
        // Once this has run, getWidth and getHeight report 0 and m_displayID is -1.
        if (m_isActive){
            m_isActive = false;
            m_width = 0;
            m_height = 0;
            m_displayID = -1;
        }
    }

    public boolean isActive()
    {
        return m_isActive;
    }


    public void handleUiEvent(MotionEvent event, Activity c) {
        // A null activity falls back to the one from the last renderFrame, so renderFrame must
        // have run before null is passed.
        processMotionEvent(event, c==null?curAct:c);
    }

    /**
     * Update screen to contain current views hierarchy.
     * Bitmap with a drawn views hierarchy is compressed to JPEG and published to MobileWebCamHttpService.
     */
    private Bitmap bitmap;
    public void renderFrame(Activity c) {
        // Remembered so touch events sent without an activity go to the window last drawn.
        curAct = c;
        Canvas canvas = null;

        // Creating the canvas fails when no bitmap exists yet, as before init; the frame is then
        // skipped without publishing.
        try{ 
            canvas = new Canvas(bitmap);

        }
        catch(Exception e){
            return;
        }

        try{
            drawViewHierarchy (canvas, c);

            ByteArrayOutputStream outstr =new ByteArrayOutputStream();

            try {
                // JPEG quality 60 of 100. If compression fails, the bytes written so far, possibly
                // none, are still published below.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outstr);
                outstr.flush();
                outstr.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (OutOfMemoryError e){
                Log.e("MJPEG", "Error: unable to compress jpg - out of memory!");
            }

            // All four fields change together under the shared lock, so a reader holding it never
            // mixes data of one frame with the size or index of another. The index grows by one
            // per published frame.
            synchronized (MobileWebCamHttpService.gImageDataLock) {
                MobileWebCamHttpService.gImageData = outstr.toByteArray();
                MobileWebCamHttpService.gImageWidth = bitmap.getWidth();
                MobileWebCamHttpService.gImageHeight = bitmap.getHeight();
                MobileWebCamHttpService.gImageIndex++;
            }
        }
        catch(Exception e){
            Log.e("WLMirrorMode", "Frame rendering error", e);
        }
    }

    // Gets the topmost View at the indicated point.
    // If no View is found at that point, topView
    // or null is returned (depending on value of parameter).
    public static View hittest(ArrayList<View> rootViews, // input
            float x, float y, // input
            boolean useTopViewIfNotFound) // input
    {
        // An empty list yields null even when the fallback is requested.
        View res = null;
        if (rootViews.isEmpty()) {
            return res;
        }

        View topRootView = rootViews.get(rootViews.size() - 1);
        int[] position = new int[2];
        // Walks from the last root down because later roots are drawn on top, so the topmost view
        // under the point wins.
        for (int i = rootViews.size() - 1; i >= 0; i--) {
            View rootView = rootViews.get(i);
            rootView.getLocationOnScreen(position);
            int width = rootView.getWidth();
            int height = rootView.getHeight();
            // Edges are inclusive: a point exactly at position plus width or height still counts
            // as inside.
            if (x < position[0] || x > position[0] + width ||
                    y < position[1] || y > position[1] + height) {
                continue;
            }
            res = rootView;
            break;
        }

        if (res == null && useTopViewIfNotFound) {
            res = topRootView;
        }

        return res;
    }

    /**
     * The obtain overload taking pointer properties, and getButtonState, need API level 14.
     */
    @TargetApi(14)
    public static final MotionEvent 
    createMotionEvent(MotionEvent original, int offsetX, int offsetY, float scaleX, float scaleY) {
        MotionEvent event = null;
        // A null original gives null; otherwise the caller owns the new event and must recycle it.
        if (original != null) {
            int count = original.getPointerCount();
            MotionEvent.PointerProperties[] pointerProperties = 
                    new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] pointerCoords = 
                    new MotionEvent.PointerCoords[count];
            for (int index = 0; index < count; index++) {
                MotionEvent.PointerCoords coords = 
                        new MotionEvent.PointerCoords();
                pointerProperties[index] = new MotionEvent.PointerProperties();
                original.getPointerProperties(index, pointerProperties[index]);
                original.getPointerCoords(index, coords);
                // Example: x 100, scaleX 2, offsetX -50 gives 150. Pointer IDs and tool types are
                // copied unchanged.
                coords.x = (coords.x * scaleX) + offsetX;
                coords.y = (coords.y * scaleY) + offsetY;
                pointerCoords[index] = coords;
            }
            event = MotionEvent.obtain(original.getDownTime(), original.getEventTime(),
                    original.getAction(), count, pointerProperties, pointerCoords,
                    original.getMetaState(), original.getButtonState(), 
                    original.getXPrecision(), original.getYPrecision(), 
                    original.getDeviceId(), original.getEdgeFlags(),
                    original.getSource(), original.getFlags());
        }
        return event;
    }

    /**
     * Process the event to be passed to the views hierarchy.
     * @param event is the MotionEvent received from the service.
     */
    private void processMotionEvent(MotionEvent event, Activity c) {
        // getTheRootViews always returns one view, so this branch always runs and hittest, asked
        // for the fallback, never returns null.
        ArrayList<View> rootViews = getTheRootViews(c);
        if (!rootViews.isEmpty()) {
            int[] position = new int[2];
            float x = event.getX();
            float y = event.getY();

            // Maps mirror-surface coordinates to screen ones. Example: mirror width 640 on a
            // 1280-wide display gives scale 2, so x 100 becomes 200.
            x = x * m_scaleX - m_translateX;
            y = y * m_scaleY - m_translateY;
            // Hit test works correctly with overlapping views
            View rootView = hittest(rootViews, x, y, true);

            MotionEvent ev;
            rootView.getLocationOnScreen(position);
            // Subtracting the root's screen position makes the coordinates local to that root, as
            // dispatchTouchEvent expects.
            ev = createMotionEvent(event, -(position[0] + m_translateX), -(position[1] + m_translateY),
                    m_scaleX, m_scaleY);

            rootView.dispatchTouchEvent(ev);
            // The event came from createMotionEvent, so it is recycled here once dispatched.
            ev.recycle();
        }
    }

    /**
     * Records block of input to extended with current view hierarchy nesting level.
     * If extended logging is enabled, the log records will be placed to debug output.
     * @param string - a string to be logged 
     */
    private void logExtendedHierarchy(String string) {
        if (m_extendedLoggingEnabled) {
            int i = m_hierarchyLevel < 100 ? m_hierarchyLevel : 99;
            Log.d("WLMirrorMode", m_hierarchyIndents[i] + string);
        }		
    }

    /**
     * Draws the hierarchy of the views specified as roots
     * into the specified canvas.
     * May be run in debug environment to get extended debugging information enabled for the drawing time.
     * The extended information will be placed to the debug output.
     * @param canvas where views should be drawn
     */
    private void drawViewHierarchy(Canvas canvas, Activity c) {
        ArrayList<View> rootViews = getTheRootViews(c);
        // The white fill clears the previous frame even when there is nothing to draw.
        canvas.drawColor(Color.WHITE);
        if (!rootViews.isEmpty()) {
            int width = m_display.getWidth();
            int height = m_display.getHeight();

            // m_width and m_height must be nonzero here. The scales computed below are also what
            // processMotionEvent uses, so touches map by the last rendered frame.
            canvas.save();

            // scale mirror mode display to the physical display resolution
            m_scaleX = width / (float) m_width;
            m_scaleY = height / (float) m_height;

            // process views coordinates for different axes depending on the mirror mode type
            m_translateX = 0;
            // Translation is always 0 here, so the translate calls around the drawing leave the
            // matrix unchanged.
            m_translateY = 0;

            // Views draw in screen pixels; scaling by 1/scale fits the whole display into the
            // bitmap. Example: display 1280x720, mirror 640x360, scale 2, canvas scaled by 0.5.
            canvas.scale(1 / m_scaleX, 1 / m_scaleY);
            canvas.translate(m_translateX, m_translateY);

            // draw all root views
            drawViewHierarchy(canvas, rootViews);

            canvas.translate(-m_translateX, -m_translateY);

            // Undoes the scale taken after save, leaving the canvas as it was for the next frame.
            canvas.restore();
        }
    }

    /**
     * Draws the hierarchy of the views specified as roots
     * into the specified canvas.
     * May be run in debug environment to get extended debugging information enabled for the drawing time.
     * The extended information will be placed to the debug output.
     * @param canvas where views should be drawn
     * @param rootViews an ordered list of root views.
     */
    private void drawViewHierarchy(Canvas canvas, ArrayList<View> rootViews) {

        // Extended logging step 0 - measure starting time
        long startTime = SystemClock.currentThreadTimeMillis();

        // Extended logging step 1 - check if extended logging should
        // 		be executed at current call according to the logging period
        int loggingPeriod = m_extendedLoggingPeriod;
        // uptimeMillis measures the logging period, while draw time uses thread CPU time, which
        // leaves out time the thread spent blocked.
        long now = SystemClock.uptimeMillis();
        long span = now - m_lastLoggingTime; 

        // With period 0 the span is never smaller, so logging stays on. Once switched off here, it
        // stays off until something sets m_extendedLoggingEnabled again.
        if (span < loggingPeriod) {
            // Skip this call in period
            m_extendedLoggingEnabled = false;
        }

        // Reset every frame so indentation starts from the top level.
        m_hierarchyLevel = 0;

        if (m_extendedLoggingEnabled) {
            // Step 2. Inform about current call
            startTime = SystemClock.currentThreadTimeMillis();
            Log.i("WLMirrorMode", "================================");
            Log.i("WLMirrorMode", "Starting view hierarchy drawing.");
        }

        // Step 3. Draw the views
        drawViewsSpecial(canvas, rootViews);

        if (m_extendedLoggingEnabled) {
            // Step 4. Measure time elapsed during drawing and store current time for future calculations
            long endTime = SystemClock.currentThreadTimeMillis();
            Log.i("WLMirrorMode", "Draw time: " + (endTime - startTime) + " ms");
            // Stored only when logging ran, so the next period counts from the end of the last
            // logged draw.
            m_lastLoggingTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Draws hierarchy of views on given canvas.
     * There might be several hierarchies in case of complex views appearance logic.
     * The drawing is executed from first to last view in list, so the last view is drawn on top.
     * @param canvas
     * @param rootViews
     */
    private void drawViewsSpecial(Canvas canvas, ArrayList<View> rootViews) {
        for (View view : rootViews) {
            // Every entry is drawn as a root, so each can apply its own window dimming.
            drawViewSpecial(canvas, view, 1, 1, true);
        }
    }

    /**
     * Checks if the current view has a WindowManager layout parameters
     * requiring dimming and dims the specified canvas if needed. 
     * @param view
     * @param canvas
     */
    private void checkDimViews(View view, Canvas canvas) {
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only window roots carry WindowManager layout parameters, so other views never dim.
        if (lp instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams wmlp = (WindowManager.LayoutParams) lp;
            float dimAmount = wmlp.dimAmount;

            // Both the dim-behind flag and a positive amount are required.
            if ((wmlp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND &&
                    dimAmount > 0) {
                dimCanvas(canvas, dimAmount);
            }
        }
    }

    /**
     * Dims the canvas content according to dim level specified by
     * @param canvas to be dimmed
     * @param dimAmount between 0.0f and 1.0f to specify dimming level. 1.0f means to black out the canvas.
     */
    private void dimCanvas(Canvas canvas, float dimAmount) {
        // Rounds to the nearest step: 0.5 gives 127.5 + 0.5 = 128. Values outside 0 to 1 are
        // clamped, so 1.2 gives 255.
        int alpha = (int) ((255.0f * dimAmount) + 0.5);
        if (alpha > 255) {
            alpha = 255;
        } else if (alpha < 0) {
            alpha = 0;
        }

        int color = Color.argb(alpha, 0, 0, 0);
        // Drawn over everything painted so far and before the window itself, so only content
        // beneath the window darkens.
        canvas.drawColor(color);

        logExtendedHierarchy("Dimmed canvas with alpha: " + alpha);
    }


    private void drawViews(Canvas canvas, ArrayList<View> rootViews) {
        for (View view : rootViews) {
            drawView(canvas, view, true);
        }
    }


    Bitmap m_viewBitmap = null;

    boolean m_frameAvailable = false;
    public void drawViewportView(Canvas canvas, ViewportView view, float scaleX, float scaleY, int canvasOffsetX, int canvasOffsetY, 
            float viewHierarchyScaleX, float viewHierarchyScaleY) {

        int width = view.getWidth();
        int height = view.getHeight();

        // Bitmap size in mirror pixels, rounded. Example: width 800, scaleX 2, hierarchy scale 1
        // gives 400.
        int bmpWidth = (int) ((width/scaleX) * viewHierarchyScaleX + 0.5f);
        int bmpHeight = (int) ((height/scaleY) * viewHierarchyScaleY + 0.5f);

        // Drop the cached bitmap when the required size has changed
        if (m_viewBitmap != null && (m_viewBitmap.getWidth() != bmpWidth || m_viewBitmap.getHeight() != bmpHeight)) {
            m_viewBitmap.recycle();
            m_viewBitmap = null;
        }

        try {
            if (m_frameAvailable || m_viewBitmap == null) {
                // While the size still matches, the cached bitmap is passed back in for reuse.
                m_viewBitmap = m_viewBitmap != null ? view.getBitmap(m_viewBitmap) : view.getBitmap(bmpWidth, bmpHeight);
                m_frameAvailable = true;
            }

            if (m_viewBitmap != null) {
                view.getLocationOnScreen(m_position);
                // The matrix is reset below, so screen position plus offset is converted to bitmap
                // pixels here. Example: position 200, offset 0, scale 2 gives 100.
                int offsetX = (int) ((m_position[0] + canvasOffsetX) / scaleX + 0.5f);
                int offsetY = (int) ((m_position[1] + canvasOffsetY) / scaleY + 0.5f);

                // Draw the bitmap in unscaled canvas coordinates
                canvas.save();
                // Identity drops the 1/scale and view translations; restore brings them back for
                // later views.
                canvas.setMatrix(null);
                canvas.drawBitmap(m_viewBitmap, offsetX, offsetY, null);
                canvas.restore();
            }
        } catch (Exception e) {
            // Failures are logged and the rest of the frame still draws.
            Log.e("WLMirrorMode", "Surface View drawing error", e);
        }
    }


    /**
     * Draws the specified view on the specified canvas.
     * @param canvas
     * @param view
     * @param isRootView true if the view is a root view at current hierarchy level.
     */
    private void drawView(Canvas canvas, View view, boolean isRootView) {
        if (view == null) {
            return;
        }

        int winVisibility = view.getWindowVisibility();
        // Views not shown, or in a GONE window, are skipped along with their whole subtree.
        if (!view.isShown() || winVisibility == View.GONE) {
            if (m_extendedLoggingEnabled) {
                logExtendedHierarchy("Skipping view due to WindowVisibility=" + winVisibility + ": " + view.toString());
            }
            // The view is not shown at all, no reason to draw it to canvas. 
            return;
        }

        // Dimming happens only for roots and before drawing, so it darkens what lies beneath this
        // window.
        if (isRootView) {
            // Step 1: Handle possible window manager layout parameters
            checkDimViews(view, canvas);
        }

        logExtendedHierarchy("Drawing view " + view.toString());

        // Step 2: Calculate coordinates on canvas for the current view,
        // 		then move canvas to the new place and draw the view.
        view.getLocationOnScreen(m_position);
        int offsetX = m_position[0];
        int offsetY = m_position[1];

        // Every translate is undone in reverse order so the canvas returns unchanged for the next
        // view.
        canvas.translate(offsetX, offsetY);
        if (view instanceof ScrollView) {
            ScrollView v = (ScrollView) view;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            // ScrollViews adjust the scroll range by their own.
            canvas.translate(-scrollX, -scrollY);
            view.draw(canvas);
            canvas.translate(scrollX, scrollY);
        } else {
            view.draw(canvas);
        }
        canvas.translate(-offsetX, -offsetY);

        logExtendedHierarchy("All child views drawn.");
    }

    // Returns true if the view is a ViewportView or has one among its descendants
    boolean containsViewPort(View v) {
        // Depth-first search that stops at the first ViewportView found.
        boolean ret = false;
        if(v instanceof ViewportView)
            ret = true;
        else if(v instanceof ViewGroup){
            ViewGroup vg = (ViewGroup)v;
            int count = vg.getChildCount();
            for(int i=0;i<count;i++){
                View child = vg.getChildAt(i);
                ret = containsViewPort(child);
                if(ret)
                    break;
            }
        }
        return ret;
    }

    // Views containing a ViewportView are drawn one by one so the viewport can be rendered from its bitmap
    private void drawViewSpecial(Canvas canvas, View view, float parentScaleX, float parentScaleY,  boolean isRootView) {
        // Subtrees without a ViewportView are drawn whole; otherwise each level is drawn
        // separately so the viewport can come from its own bitmap.
        if(containsViewPort(view)){
            float scaleX = view.getScaleX();
            float scaleY = view.getScaleY();
            this.drawSingleView(canvas, view, parentScaleX, parentScaleY, isRootView);
            if(view instanceof ViewGroup){
                ViewGroup vg = (ViewGroup) view;
                int count = vg.getChildCount();
                for(int i=0; i<count; i++){
                    View child = vg.getChildAt(i);
                    // Children get the product of ancestor scales and are never roots, so dimming
                    // applies only at the top level.
                    this.drawViewSpecial(canvas,child,parentScaleX*scaleX,parentScaleY*scaleY,false);
                }
            }
        }
        else 
            this.drawView(canvas, view, isRootView);
    }

    private void drawSingleView(Canvas canvas, View view, float parentScaleX, float parentScaleY, boolean isRootView) {

        // Hidden views are skipped here, but drawViewSpecial still visits their children.
        if (!view.isShown()) {
            return;
        }

        int id = view.getId();

        if (view instanceof ViewportView) {
            // The viewport is placed using the mirror scale and translation, not the canvas
            // matrix.
            drawViewportView(canvas, (ViewportView)view, m_scaleX, m_scaleY, m_translateX, m_translateY, 1, 1);
        } else if (!view.willNotDraw() || view.getBackground() != null) {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)view;
                int count = vg.getChildCount();
                drawView(canvas, view, isRootView);
            } else {
                drawView(canvas, view, isRootView);
            }
        }
    }

    /**
     * Retrieves a root view of the given activity.
     * @param c the activity
     * @return root view of the activity
     */
    private ArrayList<View> getTheRootViews(Activity c) {
        /**
         * List of the root views of the activity.
         */
        ArrayList<View> rootViews = new ArrayList<View>();

        // The list always holds exactly one view; c must be non-null and have a window.
        rootViews.add(c.getWindow().getDecorView().getRootView());

        return rootViews;
    }

    public int getWidth() {
        // 0 while inactive.
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    boolean dipatchTouchEventOnScreenViews(MotionEvent event, Activity c)
    {
        boolean res = false;
        int translateY = 0;

        ArrayList<View> rootViews = getTheRootViews(c);
        if (!rootViews.isEmpty()) {

            int[] position = new int[2];

            // Coordinates are taken as screen pixels: only the translation is removed, with no
            // scaling. Example: translate 0 and root at y 50 turn y 300 into 250.
            translateY = m_translateY;

            float x = event.getX() - m_translateX;
            float y = event.getY() - translateY;

            View rootView = hittest(rootViews, x, y, true);

            rootView.getLocationOnScreen(position);

            MotionEvent ev;
            ev = createMotionEvent(event, -(position[0] + m_translateX), -(position[1] + m_translateY), 1, 1);

            // Returns whether the root consumed the event.
            res = rootView.dispatchTouchEvent(ev);
            ev.recycle();
        }

        return res;
    }

}
