package com.melvera.ORV;

/** Automatically generated class. Do not modify by hand. */
public final class R {

	public static final class styleable {
		/**
		 * Attributes that can be used with a AdsAttrs. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #AdsAttrs_adSize adSize}</code></td><td></td></tr>
		 * <tr><td><code>{@link #AdsAttrs_adSizes adSizes}</code></td><td></td></tr>
		 * <tr><td><code>{@link #AdsAttrs_adUnitId adUnitId}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #AdsAttrs_adSize
		 * @see #AdsAttrs_adSizes
		 * @see #AdsAttrs_adUnitId
		 */
		public static final int[] AdsAttrs = { 0x7f010000, 0x7f010001,
				0x7f010002 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code adSize} attribute's
		 * value can be found in the {@link #AdsAttrs} array.
		 */
		public static final int AdsAttrs_adSize = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code adSizes} attribute's
		 * value can be found in the {@link #AdsAttrs} array.
		 */
		public static final int AdsAttrs_adSizes = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code adUnitId} attribute's
		 * value can be found in the {@link #AdsAttrs} array.
		 */
		public static final int AdsAttrs_adUnitId = 2;

		/**
		 * Attributes that can be used with a AutoResizeTextView. <p>Includes
		 * the following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #AutoResizeTextView_minTextSize minTextSize}</code></td><td></td></tr>
		 * <tr><td><code>{@link #AutoResizeTextView_maxTextSize maxTextSize}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #AutoResizeTextView_maxTextSize
		 * @see #AutoResizeTextView_minTextSize
		 */
		public static final int[] AutoResizeTextView = { 0x7f01003e, 0x7f01003f };
		/**
		 * <p>
		 * This symbol is the offset where the {@code maxTextSize} attribute's
		 * value can be found in the {@link #AutoResizeTextView} array.
		 */
		public static final int AutoResizeTextView_maxTextSize = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code minTextSize} attribute's
		 * value can be found in the {@link #AutoResizeTextView} array.
		 */
		public static final int AutoResizeTextView_minTextSize = 0;

		/**
		 * Attributes that can be used with a BaseDifficultyGridCompoundView.
		 * <p>Includes the following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #BaseDifficultyGridCompoundView_head_text head_text}</code></td><td></td></tr>
		 * <tr><td><code>{@link #BaseDifficultyGridCompoundView_depth_text depth_text}</code></td><td></td></tr>
		 * <tr><td><code>{@link #BaseDifficultyGridCompoundView_icon_level icon_level}</code></td><td></td></tr>
		 * <tr><td><code>{@link #BaseDifficultyGridCompoundView_type type}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #BaseDifficultyGridCompoundView_depth_text
		 * @see #BaseDifficultyGridCompoundView_head_text
		 * @see #BaseDifficultyGridCompoundView_icon_level
		 * @see #BaseDifficultyGridCompoundView_type
		 */
		public static final int[] BaseDifficultyGridCompoundView = {
				0x7f010063, 0x7f010064, 0x7f010065, 0x7f010066 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code depth_text} attribute's
		 * value can be found in the {@link #BaseDifficultyGridCompoundView}
		 * array.
		 */
		public static final int BaseDifficultyGridCompoundView_depth_text = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code head_text} attribute's
		 * value can be found in the {@link #BaseDifficultyGridCompoundView}
		 * array.
		 */
		public static final int BaseDifficultyGridCompoundView_head_text = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code icon_level} attribute's
		 * value can be found in the {@link #BaseDifficultyGridCompoundView}
		 * array.
		 */
		public static final int BaseDifficultyGridCompoundView_icon_level = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code type} attribute's value
		 * can be found in the {@link #BaseDifficultyGridCompoundView} array.
		 */
		public static final int BaseDifficultyGridCompoundView_type = 3;

		/**
		 * Attributes that can be used with a ControlBar. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #ControlBar_backButton backButton}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ControlBar_fancyCaret fancyCaret}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ControlBar_custom custom}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ControlBar_heightPercent heightPercent}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ControlBar_widthPercent widthPercent}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ControlBar_persent_for_min_values persent_for_min_values}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #ControlBar_backButton
		 * @see #ControlBar_custom
		 * @see #ControlBar_fancyCaret
		 * @see #ControlBar_heightPercent
		 * @see #ControlBar_persent_for_min_values
		 * @see #ControlBar_widthPercent
		 */
		public static final int[] ControlBar = { 0x7f010050, 0x7f010051,
				0x7f010052, 0x7f010053, 0x7f010054, 0x7f010055 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code backButton} attribute's
		 * value can be found in the {@link #ControlBar} array.
		 */
		public static final int ControlBar_backButton = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code custom} attribute's value
		 * can be found in the {@link #ControlBar} array.
		 */
		public static final int ControlBar_custom = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code fancyCaret} attribute's
		 * value can be found in the {@link #ControlBar} array.
		 */
		public static final int ControlBar_fancyCaret = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code heightPercent} attribute's
		 * value can be found in the {@link #ControlBar} array.
		 */
		public static final int ControlBar_heightPercent = 3;
		/**
		 * <p>
		 * This symbol is the offset where the {@code persent_for_min_values}
		 * attribute's value can be found in the {@link #ControlBar} array.
		 */
		public static final int ControlBar_persent_for_min_values = 5;
		/**
		 * <p>
		 * This symbol is the offset where the {@code widthPercent} attribute's
		 * value can be found in the {@link #ControlBar} array.
		 */
		public static final int ControlBar_widthPercent = 4;

		/**
		 * Attributes that can be used with a CustomRelativeLayout. <p>Includes
		 * the following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #CustomRelativeLayout_layout_pixels_percents layout_pixels_percents}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #CustomRelativeLayout_layout_pixels_percents
		 */
		public static final int[] CustomRelativeLayout = { 0x7f010062 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code layout_pixels_percents}
		 * attribute's value can be found in the {@link #CustomRelativeLayout}
		 * array.
		 */
		public static final int CustomRelativeLayout_layout_pixels_percents = 0;

		/**
		 * Attributes that can be used with a CustomSeekbar. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #CustomSeekbar_orientation orientation}</code></td><td></td></tr>
		 * <tr><td><code>{@link #CustomSeekbar_max max}</code></td><td></td></tr>
		 * <tr><td><code>{@link #CustomSeekbar_progress progress}</code></td><td></td></tr>
		 * <tr><td><code>{@link #CustomSeekbar_thumb thumb}</code></td><td></td></tr>
		 * <tr><td><code>{@link #CustomSeekbar_progress_drawble progress_drawble}</code></td><td></td></tr>
		 * <tr><td><code>{@link #CustomSeekbar_other_drawble other_drawble}</code></td><td></td></tr>
		 * <tr><td><code>{@link #CustomSeekbar_space_under_thumb space_under_thumb}</code></td><td></td></tr>
		 * <tr><td><code>{@link #CustomSeekbar_progress_thickness_factor progress_thickness_factor}</code></td><td></td></tr>
		 * <tr><td><code>{@link #CustomSeekbar_other_thickness_factor other_thickness_factor}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #CustomSeekbar_max
		 * @see #CustomSeekbar_orientation
		 * @see #CustomSeekbar_other_drawble
		 * @see #CustomSeekbar_other_thickness_factor
		 * @see #CustomSeekbar_progress
		 * @see #CustomSeekbar_progress_drawble
		 * @see #CustomSeekbar_progress_thickness_factor
		 * @see #CustomSeekbar_space_under_thumb
		 * @see #CustomSeekbar_thumb
		 */
		public static final int[] CustomSeekbar = { 0x7f01006c, 0x7f01006d,
				0x7f01006e, 0x7f01006f, 0x7f010070, 0x7f010071, 0x7f010072,
				0x7f010073, 0x7f010074 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code max} attribute's value
		 * can be found in the {@link #CustomSeekbar} array.
		 */
		public static final int CustomSeekbar_max = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code orientation} attribute's
		 * value can be found in the {@link #CustomSeekbar} array.
		 */
		public static final int CustomSeekbar_orientation = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code other_drawble} attribute's
		 * value can be found in the {@link #CustomSeekbar} array.
		 */
		public static final int CustomSeekbar_other_drawble = 5;
		/**
		 * <p>
		 * This symbol is the offset where the {@code other_thickness_factor}
		 * attribute's value can be found in the {@link #CustomSeekbar} array.
		 */
		public static final int CustomSeekbar_other_thickness_factor = 8;
		/**
		 * <p>
		 * This symbol is the offset where the {@code progress} attribute's
		 * value can be found in the {@link #CustomSeekbar} array.
		 */
		public static final int CustomSeekbar_progress = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code progress_drawble}
		 * attribute's value can be found in the {@link #CustomSeekbar} array.
		 */
		public static final int CustomSeekbar_progress_drawble = 4;
		/**
		 * <p>
		 * This symbol is the offset where the {@code progress_thickness_factor}
		 * attribute's value can be found in the {@link #CustomSeekbar} array.
		 */
		public static final int CustomSeekbar_progress_thickness_factor = 7;
		/**
		 * <p>
		 * This symbol is the offset where the {@code space_under_thumb}
		 * attribute's value can be found in the {@link #CustomSeekbar} array.
		 */
		public static final int CustomSeekbar_space_under_thumb = 6;
		/**
		 * <p>
		 * This symbol is the offset where the {@code thumb} attribute's value
		 * can be found in the {@link #CustomSeekbar} array.
		 */
		public static final int CustomSeekbar_thumb = 3;

		/**
		 * Attributes that can be used with a CustomWalletTheme. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #CustomWalletTheme_windowTransitionStyle windowTransitionStyle}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #CustomWalletTheme_windowTransitionStyle
		 */
		public static final int[] CustomWalletTheme = { 0x7f010029 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code windowTransitionStyle}
		 * attribute's value can be found in the {@link #CustomWalletTheme}
		 * array.
		 */
		public static final int CustomWalletTheme_windowTransitionStyle = 0;

		/**
		 * Attributes that can be used with a ExpandableListViewWithGrid.
		 * <p>Includes the following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #ExpandableListViewWithGrid_numColumns numColumns}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ExpandableListViewWithGrid_padding_top_percent padding_top_percent}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ExpandableListViewWithGrid_padding_bottom_percent padding_bottom_percent}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ExpandableListViewWithGrid_height_source height_source}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #ExpandableListViewWithGrid_height_source
		 * @see #ExpandableListViewWithGrid_numColumns
		 * @see #ExpandableListViewWithGrid_padding_bottom_percent
		 * @see #ExpandableListViewWithGrid_padding_top_percent
		 */
		public static final int[] ExpandableListViewWithGrid = { 0x7f010075,
				0x7f010076, 0x7f010077, 0x7f010078 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code height_source} attribute's
		 * value can be found in the {@link #ExpandableListViewWithGrid} array.
		 */
		public static final int ExpandableListViewWithGrid_height_source = 3;
		/**
		 * <p>
		 * This symbol is the offset where the {@code numColumns} attribute's
		 * value can be found in the {@link #ExpandableListViewWithGrid} array.
		 */
		public static final int ExpandableListViewWithGrid_numColumns = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code padding_bottom_percent}
		 * attribute's value can be found in the
		 * {@link #ExpandableListViewWithGrid} array.
		 */
		public static final int ExpandableListViewWithGrid_padding_bottom_percent = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code padding_top_percent}
		 * attribute's value can be found in the
		 * {@link #ExpandableListViewWithGrid} array.
		 */
		public static final int ExpandableListViewWithGrid_padding_top_percent = 1;

		/**
		 * Attributes that can be used with a HeaderScrollView. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #HeaderScrollView_scroll_header scroll_header}</code></td><td></td></tr>
		 * <tr><td><code>{@link #HeaderScrollView_scroll_header_height_percent scroll_header_height_percent}</code></td><td></td></tr>
		 * <tr><td><code>{@link #HeaderScrollView_scroll_footer scroll_footer}</code></td><td></td></tr>
		 * <tr><td><code>{@link #HeaderScrollView_scroll_footer_height_percent scroll_footer_height_percent}</code></td><td></td></tr>
		 * <tr><td><code>{@link #HeaderScrollView_scroll_header_as_footer scroll_header_as_footer}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #HeaderScrollView_scroll_footer
		 * @see #HeaderScrollView_scroll_footer_height_percent
		 * @see #HeaderScrollView_scroll_header
		 * @see #HeaderScrollView_scroll_header_as_footer
		 * @see #HeaderScrollView_scroll_header_height_percent
		 */
		public static final int[] HeaderScrollView = { 0x7f010067, 0x7f010068,
				0x7f010069, 0x7f01006a, 0x7f01006b };
		/**
		 * <p>
		 * This symbol is the offset where the {@code scroll_footer} attribute's
		 * value can be found in the {@link #HeaderScrollView} array.
		 */
		public static final int HeaderScrollView_scroll_footer = 2;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@code scroll_footer_height_percent} attribute's value can be found
		 * in the {@link #HeaderScrollView} array.
		 */
		public static final int HeaderScrollView_scroll_footer_height_percent = 3;
		/**
		 * <p>
		 * This symbol is the offset where the {@code scroll_header} attribute's
		 * value can be found in the {@link #HeaderScrollView} array.
		 */
		public static final int HeaderScrollView_scroll_header = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code scroll_header_as_footer}
		 * attribute's value can be found in the {@link #HeaderScrollView}
		 * array.
		 */
		public static final int HeaderScrollView_scroll_header_as_footer = 4;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@code scroll_header_height_percent} attribute's value can be found
		 * in the {@link #HeaderScrollView} array.
		 */
		public static final int HeaderScrollView_scroll_header_height_percent = 1;

		/**
		 * Attributes that can be used with a LoadingImageView. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #LoadingImageView_imageAspectRatioAdjust imageAspectRatioAdjust}</code></td><td></td></tr>
		 * <tr><td><code>{@link #LoadingImageView_imageAspectRatio imageAspectRatio}</code></td><td></td></tr>
		 * <tr><td><code>{@link #LoadingImageView_circleCrop circleCrop}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #LoadingImageView_circleCrop
		 * @see #LoadingImageView_imageAspectRatio
		 * @see #LoadingImageView_imageAspectRatioAdjust
		 */
		public static final int[] LoadingImageView = { 0x7f010006, 0x7f010007,
				0x7f010008 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code circleCrop} attribute's
		 * value can be found in the {@link #LoadingImageView} array.
		 */
		public static final int LoadingImageView_circleCrop = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code imageAspectRatio}
		 * attribute's value can be found in the {@link #LoadingImageView}
		 * array.
		 */
		public static final int LoadingImageView_imageAspectRatio = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code imageAspectRatioAdjust}
		 * attribute's value can be found in the {@link #LoadingImageView}
		 * array.
		 */
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;

		/**
		 * Attributes that can be used with a MapAttrs. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #MapAttrs_mapType mapType}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_cameraBearing cameraBearing}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_cameraTargetLat cameraTargetLat}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_cameraTargetLng cameraTargetLng}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_cameraTilt cameraTilt}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_cameraZoom cameraZoom}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_liteMode liteMode}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiCompass uiCompass}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiRotateGestures uiRotateGestures}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiScrollGestures uiScrollGestures}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiTiltGestures uiTiltGestures}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiZoomControls uiZoomControls}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiZoomGestures uiZoomGestures}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_useViewLifecycle useViewLifecycle}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_zOrderOnTop zOrderOnTop}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiMapToolbar uiMapToolbar}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_ambientEnabled ambientEnabled}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #MapAttrs_ambientEnabled
		 * @see #MapAttrs_cameraBearing
		 * @see #MapAttrs_cameraTargetLat
		 * @see #MapAttrs_cameraTargetLng
		 * @see #MapAttrs_cameraTilt
		 * @see #MapAttrs_cameraZoom
		 * @see #MapAttrs_liteMode
		 * @see #MapAttrs_mapType
		 * @see #MapAttrs_uiCompass
		 * @see #MapAttrs_uiMapToolbar
		 * @see #MapAttrs_uiRotateGestures
		 * @see #MapAttrs_uiScrollGestures
		 * @see #MapAttrs_uiTiltGestures
		 * @see #MapAttrs_uiZoomControls
		 * @see #MapAttrs_uiZoomGestures
		 * @see #MapAttrs_useViewLifecycle
		 * @see #MapAttrs_zOrderOnTop
		 */
		public static final int[] MapAttrs = { 0x7f010009, 0x7f01000a,
				0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
				0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014,
				0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code ambientEnabled}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_ambientEnabled = 16;
		/**
		 * <p>
		 * This symbol is the offset where the {@code cameraBearing} attribute's
		 * value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_cameraBearing = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code cameraTargetLat}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_cameraTargetLat = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code cameraTargetLng}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_cameraTargetLng = 3;
		/**
		 * <p>
		 * This symbol is the offset where the {@code cameraTilt} attribute's
		 * value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_cameraTilt = 4;
		/**
		 * <p>
		 * This symbol is the offset where the {@code cameraZoom} attribute's
		 * value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_cameraZoom = 5;
		/**
		 * <p>
		 * This symbol is the offset where the {@code liteMode} attribute's
		 * value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_liteMode = 6;
		/**
		 * <p>
		 * This symbol is the offset where the {@code mapType} attribute's
		 * value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_mapType = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code uiCompass} attribute's
		 * value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_uiCompass = 7;
		/**
		 * <p>
		 * This symbol is the offset where the {@code uiMapToolbar} attribute's
		 * value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_uiMapToolbar = 15;
		/**
		 * <p>
		 * This symbol is the offset where the {@code uiRotateGestures}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_uiRotateGestures = 8;
		/**
		 * <p>
		 * This symbol is the offset where the {@code uiScrollGestures}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_uiScrollGestures = 9;
		/**
		 * <p>
		 * This symbol is the offset where the {@code uiTiltGestures}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_uiTiltGestures = 10;
		/**
		 * <p>
		 * This symbol is the offset where the {@code uiZoomControls}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_uiZoomControls = 11;
		/**
		 * <p>
		 * This symbol is the offset where the {@code uiZoomGestures}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_uiZoomGestures = 12;
		/**
		 * <p>
		 * This symbol is the offset where the {@code useViewLifecycle}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_useViewLifecycle = 13;
		/**
		 * <p>
		 * This symbol is the offset where the {@code zOrderOnTop} attribute's
		 * value can be found in the {@link #MapAttrs} array.
		 */
		public static final int MapAttrs_zOrderOnTop = 14;

		/**
		 * Attributes that can be used with a MapFragment. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #MapFragment_showActiveRoute showActiveRoute}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapFragment_showCenterMe showCenterMe}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapFragment_enableExploreTimer enableExploreTimer}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #MapFragment_enableExploreTimer
		 * @see #MapFragment_showActiveRoute
		 * @see #MapFragment_showCenterMe
		 */
		public static final int[] MapFragment = { 0x7f010040, 0x7f010041,
				0x7f010042 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code enableExploreTimer}
		 * attribute's value can be found in the {@link #MapFragment} array.
		 */
		public static final int MapFragment_enableExploreTimer = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code showActiveRoute}
		 * attribute's value can be found in the {@link #MapFragment} array.
		 */
		public static final int MapFragment_showActiveRoute = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code showCenterMe} attribute's
		 * value can be found in the {@link #MapFragment} array.
		 */
		public static final int MapFragment_showCenterMe = 1;

		/**
		 * Attributes that can be used with a ORVAbsoluteLayout. <p>Includes
		 * the following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #ORVAbsoluteLayout_android_layout_x android:layout_x}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ORVAbsoluteLayout_android_layout_y android:layout_y}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ORVAbsoluteLayout_move_point_position move_point_position}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #ORVAbsoluteLayout_android_layout_x
		 * @see #ORVAbsoluteLayout_android_layout_y
		 * @see #ORVAbsoluteLayout_move_point_position
		 */
		public static final int[] ORVAbsoluteLayout = { 0x0101017f, 0x01010180,
				0x7f01007d };
		/**
		 * <p>
		 * This symbol is the offset where the {@code android:layout_x}
		 * attribute's value can be found in the {@link #ORVAbsoluteLayout}
		 * array.
		 */
		public static final int ORVAbsoluteLayout_android_layout_x = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code android:layout_y}
		 * attribute's value can be found in the {@link #ORVAbsoluteLayout}
		 * array.
		 */
		public static final int ORVAbsoluteLayout_android_layout_y = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code move_point_position}
		 * attribute's value can be found in the {@link #ORVAbsoluteLayout}
		 * array.
		 */
		public static final int ORVAbsoluteLayout_move_point_position = 2;

		/**
		 * Attributes that can be used with a ORVAbstractPercentLayout.
		 * <p>Includes the following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #ORVAbstractPercentLayout_width_percent width_percent}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ORVAbstractPercentLayout_height_percent height_percent}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ORVAbstractPercentLayout_min_width_percent min_width_percent}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ORVAbstractPercentLayout_min_height_percent min_height_percent}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #ORVAbstractPercentLayout_height_percent
		 * @see #ORVAbstractPercentLayout_min_height_percent
		 * @see #ORVAbstractPercentLayout_min_width_percent
		 * @see #ORVAbstractPercentLayout_width_percent
		 */
		public static final int[] ORVAbstractPercentLayout = { 0x7f010079,
				0x7f01007a, 0x7f01007b, 0x7f01007c };
		/**
		 * <p>
		 * This symbol is the offset where the {@code height_percent}
		 * attribute's value can be found in the
		 * {@link #ORVAbstractPercentLayout} array.
		 */
		public static final int ORVAbstractPercentLayout_height_percent = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code min_height_percent}
		 * attribute's value can be found in the
		 * {@link #ORVAbstractPercentLayout} array.
		 */
		public static final int ORVAbstractPercentLayout_min_height_percent = 3;
		/**
		 * <p>
		 * This symbol is the offset where the {@code min_width_percent}
		 * attribute's value can be found in the
		 * {@link #ORVAbstractPercentLayout} array.
		 */
		public static final int ORVAbstractPercentLayout_min_width_percent = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code width_percent}
		 * attribute's value can be found in the
		 * {@link #ORVAbstractPercentLayout} array.
		 */
		public static final int ORVAbstractPercentLayout_width_percent = 0;

		/**
		 * Attributes that can be used with a ORVSequenceLayout. <p>Includes
		 * the following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #ORVSequenceLayout_android_gravity android:gravity}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ORVSequenceLayout_android_layout_gravity android:layout_gravity}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ORVSequenceLayout_android_orientation android:orientation}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ORVSequenceLayout_layout_orientation layout_orientation}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #ORVSequenceLayout_android_gravity
		 * @see #ORVSequenceLayout_android_layout_gravity
		 * @see #ORVSequenceLayout_android_orientation
		 * @see #ORVSequenceLayout_layout_orientation
		 */
		public static final int[] ORVSequenceLayout = { 0x010100af, 0x010100b3,
				0x010100c4, 0x7f01007e };
		/**
		 * <p>
		 * This symbol is the offset where the {@code android:gravity}
		 * attribute's value can be found in the {@link #ORVSequenceLayout}
		 * array.
		 */
		public static final int ORVSequenceLayout_android_gravity = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code android:layout_gravity}
		 * attribute's value can be found in the {@link #ORVSequenceLayout}
		 * array.
		 */
		public static final int ORVSequenceLayout_android_layout_gravity = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code android:orientation}
		 * attribute's value can be found in the {@link #ORVSequenceLayout}
		 * array.
		 */
		public static final int ORVSequenceLayout_android_orientation = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code layout_orientation}
		 * attribute's value can be found in the {@link #ORVSequenceLayout}
		 * array.
		 */
		public static final int ORVSequenceLayout_layout_orientation = 3;

		/**
		 * Attributes that can be used with a RatingView. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #RatingView_android_gravity android:gravity}</code></td><td></td></tr>
		 * <tr><td><code>{@link #RatingView_android_src android:src}</code></td><td></td></tr>
		 * <tr><td><code>{@link #RatingView_android_max android:max}</code></td><td></td></tr>
		 * <tr><td><code>{@link #RatingView_rating rating}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #RatingView_android_gravity
		 * @see #RatingView_android_max
		 * @see #RatingView_android_src
		 * @see #RatingView_rating
		 */
		public static final int[] RatingView = { 0x010100af, 0x01010119,
				0x01010136, 0x7f01007f };
		/**
		 * <p>
		 * This symbol is the offset where the {@code android:gravity}
		 * attribute's value can be found in the {@link #RatingView} array.
		 */
		public static final int RatingView_android_gravity = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code android:max} attribute's
		 * value can be found in the {@link #RatingView} array.
		 */
		public static final int RatingView_android_max = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code android:src} attribute's
		 * value can be found in the {@link #RatingView} array.
		 */
		public static final int RatingView_android_src = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code rating} attribute's value
		 * can be found in the {@link #RatingView} array.
		 */
		public static final int RatingView_rating = 3;

		/**
		 * Attributes that can be used with a Rolodex. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #Rolodex_eco_width eco_width}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_height eco_height}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_flapWidth eco_flapWidth}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_flapHeight eco_flapHeight}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_interactive eco_interactive}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_infinite eco_infinite}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_scrollThreshold eco_scrollThreshold}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_rollThreshold eco_rollThreshold}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_rollTime eco_rollTime}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_backgroundImage eco_backgroundImage}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_dividerImage eco_dividerImage}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_wheelsImage eco_wheelsImage}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_topImage eco_topImage}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_bottomImage eco_bottomImage}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_topShadow eco_topShadow}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_bottomShadow eco_bottomShadow}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_bottomHighlight eco_bottomHighlight}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_stretchy eco_stretchy}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_cameraDistance eco_cameraDistance}</code></td><td></td></tr>
		 * <tr><td><code>{@link #Rolodex_eco_useNewAnimation eco_useNewAnimation}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #Rolodex_eco_backgroundImage
		 * @see #Rolodex_eco_bottomHighlight
		 * @see #Rolodex_eco_bottomImage
		 * @see #Rolodex_eco_bottomShadow
		 * @see #Rolodex_eco_cameraDistance
		 * @see #Rolodex_eco_dividerImage
		 * @see #Rolodex_eco_flapHeight
		 * @see #Rolodex_eco_flapWidth
		 * @see #Rolodex_eco_height
		 * @see #Rolodex_eco_infinite
		 * @see #Rolodex_eco_interactive
		 * @see #Rolodex_eco_rollThreshold
		 * @see #Rolodex_eco_rollTime
		 * @see #Rolodex_eco_scrollThreshold
		 * @see #Rolodex_eco_stretchy
		 * @see #Rolodex_eco_topImage
		 * @see #Rolodex_eco_topShadow
		 * @see #Rolodex_eco_useNewAnimation
		 * @see #Rolodex_eco_wheelsImage
		 * @see #Rolodex_eco_width
		 */
		public static final int[] Rolodex = { 0x7f01002a, 0x7f01002b,
				0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030,
				0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034, 0x7f010035,
				0x7f010036, 0x7f010037, 0x7f010038, 0x7f010039, 0x7f01003a,
				0x7f01003b, 0x7f01003c, 0x7f01003d };
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_backgroundImage}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_backgroundImage = 9;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_bottomHighlight}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_bottomHighlight = 16;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_bottomImage}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_bottomImage = 13;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_bottomShadow}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_bottomShadow = 15;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_cameraDistance}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_cameraDistance = 18;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_dividerImage}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_dividerImage = 10;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_flapHeight}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_flapHeight = 3;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_flapWidth}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_flapWidth = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_height} attribute's
		 * value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_height = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_infinite} attribute's
		 * value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_infinite = 5;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_interactive}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_interactive = 4;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_rollThreshold}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_rollThreshold = 7;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_rollTime} attribute's
		 * value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_rollTime = 8;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_scrollThreshold}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_scrollThreshold = 6;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_stretchy} attribute's
		 * value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_stretchy = 17;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_topImage} attribute's
		 * value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_topImage = 12;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_topShadow}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_topShadow = 14;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_useNewAnimation}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_useNewAnimation = 19;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_wheelsImage}
		 * attribute's value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_wheelsImage = 11;
		/**
		 * <p>
		 * This symbol is the offset where the {@code eco_width} attribute's
		 * value can be found in the {@link #Rolodex} array.
		 */
		public static final int Rolodex_eco_width = 0;

		/**
		 * Attributes that can be used with a SearchEditText. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #SearchEditText_editTextMinWidth editTextMinWidth}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #SearchEditText_editTextMinWidth
		 */
		public static final int[] SearchEditText = { 0x7f010043 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code editTextMinWidth}
		 * attribute's value can be found in the {@link #SearchEditText} array.
		 */
		public static final int SearchEditText_editTextMinWidth = 0;
		/**
		 * Attributes that can be used with a SearchWidget. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #SearchWidget_cancelIcon cancelIcon}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SearchWidget_searchTextView searchTextView}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #SearchWidget_cancelIcon
		 * @see #SearchWidget_searchTextView
		 */
		public static final int[] SearchWidget = { 0x7f010057, 0x7f010058 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code cancelIcon} attribute's
		 * value can be found in the {@link #SearchWidget} array.
		 */
		public static final int SearchWidget_cancelIcon = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code searchTextView}
		 * attribute's value can be found in the {@link #SearchWidget} array.
		 */
		public static final int SearchWidget_searchTextView = 1;
		/**
		 * Attributes that can be used with a SignInButton. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #SignInButton_buttonSize buttonSize}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SignInButton_colorScheme colorScheme}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SignInButton_scopeUris scopeUris}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #SignInButton_buttonSize
		 * @see #SignInButton_colorScheme
		 * @see #SignInButton_scopeUris
		 */
		public static final int[] SignInButton = { 0x7f010003, 0x7f010004,
				0x7f010005 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code buttonSize} attribute's
		 * value can be found in the {@link #SignInButton} array.
		 */
		public static final int SignInButton_buttonSize = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code colorScheme} attribute's
		 * value can be found in the {@link #SignInButton} array.
		 */
		public static final int SignInButton_colorScheme = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code scopeUris} attribute's
		 * value can be found in the {@link #SignInButton} array.
		 */
		public static final int SignInButton_scopeUris = 2;

		/**
		 * Attributes that can be used with a SlidingDrawer. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #SlidingDrawer_state state}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SlidingDrawer_handle handle}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SlidingDrawer_content content}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SlidingDrawer_fromEdge fromEdge}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SlidingDrawer_bottomOffset bottomOffset}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SlidingDrawer_topOffset topOffset}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SlidingDrawer_animateOnClick animateOnClick}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SlidingDrawer_animateFling animateFling}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SlidingDrawer_closedRatio closedRatio}</code></td><td></td></tr>
		 * <tr><td><code>{@link #SlidingDrawer_partialClosedRatio partialClosedRatio}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #SlidingDrawer_animateFling
		 * @see #SlidingDrawer_animateOnClick
		 * @see #SlidingDrawer_bottomOffset
		 * @see #SlidingDrawer_closedRatio
		 * @see #SlidingDrawer_content
		 * @see #SlidingDrawer_fromEdge
		 * @see #SlidingDrawer_handle
		 * @see #SlidingDrawer_partialClosedRatio
		 * @see #SlidingDrawer_state
		 * @see #SlidingDrawer_topOffset
		 */
		public static final int[] SlidingDrawer = { 0x7f010046, 0x7f010047,
				0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c,
				0x7f01004d, 0x7f01004e, 0x7f01004f };
		/**
		 * <p>
		 * This symbol is the offset where the {@code animateFling} attribute's
		 * value can be found in the {@link #SlidingDrawer} array.
		 */
		public static final int SlidingDrawer_animateFling = 7;
		/**
		 * <p>
		 * This symbol is the offset where the {@code animateOnClick}
		 * attribute's value can be found in the {@link #SlidingDrawer} array.
		 */
		public static final int SlidingDrawer_animateOnClick = 6;
		/**
		 * <p>
		 * This symbol is the offset where the {@code bottomOffset} attribute's
		 * value can be found in the {@link #SlidingDrawer} array.
		 */
		public static final int SlidingDrawer_bottomOffset = 4;
		/**
		 * <p>
		 * This symbol is the offset where the {@code closedRatio} attribute's
		 * value can be found in the {@link #SlidingDrawer} array.
		 */
		public static final int SlidingDrawer_closedRatio = 8;
		/**
		 * <p>
		 * This symbol is the offset where the {@code content} attribute's
		 * value can be found in the {@link #SlidingDrawer} array.
		 */
		public static final int SlidingDrawer_content = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code fromEdge} attribute's
		 * value can be found in the {@link #SlidingDrawer} array.
		 */
		public static final int SlidingDrawer_fromEdge = 3;
		/**
		 * <p>
		 * This symbol is the offset where the {@code handle} attribute's value
		 * can be found in the {@link #SlidingDrawer} array.
		 */
		public static final int SlidingDrawer_handle = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code partialClosedRatio}
		 * attribute's value can be found in the {@link #SlidingDrawer} array.
		 */
		public static final int SlidingDrawer_partialClosedRatio = 9;
		/**
		 * <p>
		 * This symbol is the offset where the {@code state} attribute's value
		 * can be found in the {@link #SlidingDrawer} array.
		 */
		public static final int SlidingDrawer_state = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code topOffset} attribute's
		 * value can be found in the {@link #SlidingDrawer} array.
		 */
		public static final int SlidingDrawer_topOffset = 5;

		/**
		 * Attributes that can be used with a SpeedLimitWidget. <p>Includes the
		 * following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #SpeedLimitWidget_speedLimitTextView speedLimitTextView}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #SpeedLimitWidget_speedLimitTextView
		 */
		public static final int[] SpeedLimitWidget = { 0x7f010056 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code speedLimitTextView}
		 * attribute's value can be found in the {@link #SpeedLimitWidget}
		 * array.
		 */
		public static final int SpeedLimitWidget_speedLimitTextView = 0;

		/**
		 * Attributes that can be used with a TextOverImageView. <p>Includes
		 * the following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #TextOverImageView_side_margins side_margins}</code></td><td></td></tr>
		 * <tr><td><code>{@link #TextOverImageView_top_margin top_margin}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #TextOverImageView_side_margins
		 * @see #TextOverImageView_top_margin
		 */
		public static final int[] TextOverImageView = { 0x7f010044, 0x7f010045 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code side_margins} attribute's
		 * value can be found in the {@link #TextOverImageView} array.
		 */
		public static final int TextOverImageView_side_margins = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code top_margin} attribute's
		 * value can be found in the {@link #TextOverImageView} array.
		 */
		public static final int TextOverImageView_top_margin = 1;

		/**
		 * Attributes that can be used with a TwoColourListView. <p>Includes
		 * the following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #TwoColourListView_header header}</code></td><td></td></tr>
		 * <tr><td><code>{@link #TwoColourListView_header_height_percent header_height_percent}</code></td><td></td></tr>
		 * <tr><td><code>{@link #TwoColourListView_footer footer}</code></td><td></td></tr>
		 * <tr><td><code>{@link #TwoColourListView_footer_height_percent footer_height_percent}</code></td><td></td></tr>
		 * <tr><td><code>{@link #TwoColourListView_header_as_footer header_as_footer}</code></td><td></td></tr>
		 * <tr><td><code>{@link #TwoColourListView_use_two_color use_two_color}</code></td><td></td></tr>
		 * <tr><td><code>{@link #TwoColourListView_percent_of_total percent_of_total}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #TwoColourListView_footer
		 * @see #TwoColourListView_footer_height_percent
		 * @see #TwoColourListView_header
		 * @see #TwoColourListView_header_as_footer
		 * @see #TwoColourListView_header_height_percent
		 * @see #TwoColourListView_percent_of_total
		 * @see #TwoColourListView_use_two_color
		 */
		public static final int[] TwoColourListView = { 0x7f01005b, 0x7f01005c,
				0x7f01005d, 0x7f01005e, 0x7f01005f, 0x7f010060, 0x7f010061 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code footer} attribute's value
		 * can be found in the {@link #TwoColourListView} array.
		 */
		public static final int TwoColourListView_footer = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code footer_height_percent}
		 * attribute's value can be found in the {@link #TwoColourListView}
		 * array.
		 */
		public static final int TwoColourListView_footer_height_percent = 3;
		/**
		 * <p>
		 * This symbol is the offset where the {@code header} attribute's value
		 * can be found in the {@link #TwoColourListView} array.
		 */
		public static final int TwoColourListView_header = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code header_as_footer}
		 * attribute's value can be found in the {@link #TwoColourListView}
		 * array.
		 */
		public static final int TwoColourListView_header_as_footer = 4;
		/**
		 * <p>
		 * This symbol is the offset where the {@code header_height_percent}
		 * attribute's value can be found in the {@link #TwoColourListView}
		 * array.
		 */
		public static final int TwoColourListView_header_height_percent = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code percent_of_total}
		 * attribute's value can be found in the {@link #TwoColourListView}
		 * array.
		 */
		public static final int TwoColourListView_percent_of_total = 6;
		/**
		 * <p>
		 * This symbol is the offset where the {@code use_two_color}
		 * attribute's value can be found in the {@link #TwoColourListView}
		 * array.
		 */
		public static final int TwoColourListView_use_two_color = 5;

		/**
		 * Attributes that can be used with a WalletFragmentOptions.
		 * <p>Includes the following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #WalletFragmentOptions_appTheme appTheme}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentOptions_environment environment}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentOptions_fragmentStyle fragmentStyle}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentOptions_fragmentMode fragmentMode}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #WalletFragmentOptions_appTheme
		 * @see #WalletFragmentOptions_environment
		 * @see #WalletFragmentOptions_fragmentMode
		 * @see #WalletFragmentOptions_fragmentStyle
		 */
		public static final int[] WalletFragmentOptions = { 0x7f01001a,
				0x7f01001b, 0x7f01001c, 0x7f01001d };
		/**
		 * <p>
		 * This symbol is the offset where the {@code appTheme} attribute's
		 * value can be found in the {@link #WalletFragmentOptions} array.
		 */
		public static final int WalletFragmentOptions_appTheme = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code environment} attribute's
		 * value can be found in the {@link #WalletFragmentOptions} array.
		 */
		public static final int WalletFragmentOptions_environment = 1;
		/**
		 * <p>
		 * This symbol is the offset where the {@code fragmentMode} attribute's
		 * value can be found in the {@link #WalletFragmentOptions} array.
		 */
		public static final int WalletFragmentOptions_fragmentMode = 3;
		/**
		 * <p>
		 * This symbol is the offset where the {@code fragmentStyle}
		 * attribute's value can be found in the {@link #WalletFragmentOptions}
		 * array.
		 */
		public static final int WalletFragmentOptions_fragmentStyle = 2;

		/**
		 * Attributes that can be used with a WalletFragmentStyle. <p>Includes
		 * the following attributes:</p> <table>
		 * 
		 * <colgroup align="left" /> <colgroup align="left" /> <tr>
		 * <th>Attribute</th> <th>Description</th> </tr>
		 * <tr><td><code>{@link #WalletFragmentStyle_buyButtonHeight buyButtonHeight}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentStyle_buyButtonWidth buyButtonWidth}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentStyle_buyButtonText buyButtonText}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentStyle_buyButtonAppearance buyButtonAppearance}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentStyle_maskedWalletDetailsTextAppearance maskedWalletDetailsTextAppearance}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance maskedWalletDetailsHeaderTextAppearance}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentStyle_maskedWalletDetailsBackground maskedWalletDetailsBackground}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance maskedWalletDetailsButtonTextAppearance}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentStyle_maskedWalletDetailsButtonBackground maskedWalletDetailsButtonBackground}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentStyle_maskedWalletDetailsLogoTextColor maskedWalletDetailsLogoTextColor}</code></td><td></td></tr>
		 * <tr><td><code>{@link #WalletFragmentStyle_maskedWalletDetailsLogoImageType maskedWalletDetailsLogoImageType}</code></td><td></td></tr>
		 * </table>
		 * 
		 * @see #WalletFragmentStyle_buyButtonAppearance
		 * @see #WalletFragmentStyle_buyButtonHeight
		 * @see #WalletFragmentStyle_buyButtonText
		 * @see #WalletFragmentStyle_buyButtonWidth
		 * @see #WalletFragmentStyle_maskedWalletDetailsBackground
		 * @see #WalletFragmentStyle_maskedWalletDetailsButtonBackground
		 * @see #WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance
		 * @see #WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance
		 * @see #WalletFragmentStyle_maskedWalletDetailsLogoImageType
		 * @see #WalletFragmentStyle_maskedWalletDetailsLogoTextColor
		 * @see #WalletFragmentStyle_maskedWalletDetailsTextAppearance
		 */
		public static final int[] WalletFragmentStyle = { 0x7f01001e,
				0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023,
				0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028 };
		/**
		 * <p>
		 * This symbol is the offset where the {@code buyButtonAppearance}
		 * attribute's value can be found in the {@link #WalletFragmentStyle}
		 * array.
		 */
		public static final int WalletFragmentStyle_buyButtonAppearance = 3;
		/**
		 * <p>
		 * This symbol is the offset where the {@code buyButtonHeight}
		 * attribute's value can be found in the {@link #WalletFragmentStyle}
		 * array.
		 */
		public static final int WalletFragmentStyle_buyButtonHeight = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@code buyButtonText}
		 * attribute's value can be found in the {@link #WalletFragmentStyle}
		 * array.
		 */
		public static final int WalletFragmentStyle_buyButtonText = 2;
		/**
		 * <p>
		 * This symbol is the offset where the {@code buyButtonWidth}
		 * attribute's value can be found in the {@link #WalletFragmentStyle}
		 * array.
		 */
		public static final int WalletFragmentStyle_buyButtonWidth = 1;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@code maskedWalletDetailsBackground} attribute's value can be found
		 * in the {@link #WalletFragmentStyle} array.
		 */
		public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@code maskedWalletDetailsButtonBackground} attribute's value can be
		 * found in the {@link #WalletFragmentStyle} array.
		 */
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@code maskedWalletDetailsButtonTextAppearance} attribute's value can
		 * be found in the {@link #WalletFragmentStyle} array.
		 */
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@code maskedWalletDetailsHeaderTextAppearance} attribute's value can
		 * be found in the {@link #WalletFragmentStyle} array.
		 */
		public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@code maskedWalletDetailsLogoImageType} attribute's value can be
		 * found in the {@link #WalletFragmentStyle} array.
		 */
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@code maskedWalletDetailsLogoTextColor} attribute's value can be
		 * found in the {@link #WalletFragmentStyle} array.
		 */
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@code maskedWalletDetailsTextAppearance} attribute's value can be
		 * found in the {@link #WalletFragmentStyle} array.
		 */
		public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
	}

	public static final class xml {
		public static final int analytics_tracker = 0x7f050000;
		public static final int external_navigators = 0x7f050001;
		public static final int kbd_numeric = 0x7f050002;
		public static final int kbd_popup = 0x7f050003;
		public static final int pnd_purchases = 0x7f050004;
		public static final int preferences_content = 0x7f050005;
		public static final int preferences_general = 0x7f050006;
		public static final int preferences_nav_and_maps = 0x7f050007;
		public static final int preferences_network = 0x7f050008;
		public static final int waypoint_types = 0x7f050009;
		public static final int waypoint_types2 = 0x7f05000a;
	}

	public static final class style {
		public static final int ActionMenuListItemText = 0x7f070021;
		public static final int ArrivalScreenPlaceNameStyle = 0x7f070024;
		public static final int ArrivalScreenTextStyle = 0x7f070023;
		public static final int ControlBarBottomStyle = 0x7f07000b;
		public static final int ControlBarBottomTransparentStyle = 0x7f07000c;
		public static final int ControlBarStyle = 0x7f070009;
		public static final int ControlBarStyleAcc = 0x7f07000e;
		public static final int ControlBarTopStyle = 0x7f07000a;
		public static final int ControlBarTopTransparentStyle = 0x7f07000d;
		public static final int GenericListItemIcon = 0x7f070020;
		public static final int GenericListItemText = 0x7f07001f;
		public static final int GoActivityNavigationModeTextStyle = 0x7f070031;
		public static final int GoAddressTextStyle = 0x7f070030;
		public static final int Main_ORV_Activity_style = 0x7f070051;
		public static final int Navman = 0x7f070005;
		public static final int Navman_ActionBar = 0x7f070006;
		public static final int Navman_ActionBar_Dark = 0x7f070008;
		public static final int Navman_ActionBar_Light = 0x7f070007;
		public static final int ORVSearchListItemIcon = 0x7f070022;
		public static final int PlaceInfoTextStyle = 0x7f07002e;
		public static final int PlaceNameTextStyle = 0x7f07002f;
		public static final int Theme_IAPTheme = 0x7f070000;
		public static final int Theme_Navman_Day = 0x7f070066;
		public static final int Theme_ORV = 0x7f070067;
		public static final int Theme_ORV_Boot = 0x7f07006b;
		public static final int Theme_ORV_Dark = 0x7f07006a;
		public static final int Theme_ORV_Journal = 0x7f070068;
		public static final int Theme_ORV_Transparent = 0x7f070069;
		public static final int Theme_ORV_WebLink = 0x7f07006d;
		public static final int TrackmeActionBottomText_style = 0x7f070038;
		public static final int TrackmeActionJeepwave_style = 0x7f070039;
		public static final int TrackmeActionTopText_style = 0x7f070037;
		public static final int TransparentProgress = 0x7f070058;
		public static final int WalletFragmentDefaultButtonTextAppearance = 0x7f070003;
		public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 0x7f070002;
		public static final int WalletFragmentDefaultDetailsTextAppearance = 0x7f070001;
		public static final int WalletFragmentDefaultStyle = 0x7f070004;
		public static final int WebLinkTheme = 0x7f07006c;
		public static final int ab_poisearchbar_text = 0x7f070011;
		public static final int adv_big_text = 0x7f07005f;
		public static final int adv_normal_text = 0x7f07005c;
		public static final int adv_normal_text_4th = 0x7f07005e;
		public static final int adv_slider_text = 0x7f070060;
		public static final int adv_small_text = 0x7f07005b;
		public static final int adv_text_44 = 0x7f07005d;
		public static final int adv_tiny_text = 0x7f070059;
		public static final int adv_tiny_v2_text = 0x7f07005a;
		public static final int blue_button = 0x7f07000f;
		public static final int control_bar_alternative_text = 0x7f070029;
		public static final int control_bar_elements = 0x7f070027;
		public static final int control_bar_elements_bolded = 0x7f070028;
		public static final int control_bar_elements_radio = 0x7f07002a;
		public static final int coordinates = 0x7f070050;
		public static final int fragment_location_info_divider = 0x7f07004f;
		public static final int fragment_location_info_header = 0x7f07004e;
		public static final int fragment_location_info_style = 0x7f07004d;
		public static final int grey_text_medium = 0x7f070019;
		public static final int limit_main_text = 0x7f070061;
		public static final int myroute_options_button = 0x7f070012;
		public static final int notification_control_bar_elements = 0x7f07002b;
		public static final int objectDescriptionCommonPart_style1 = 0x7f070034;
		public static final int objectDescriptionCommonPart_style2 = 0x7f070035;
		public static final int objectDescriptionCommonPart_style4 = 0x7f070036;
		public static final int orvRatingView_style = 0x7f07004c;
		public static final int orvStarRatingBar_style = 0x7f07004b;
		public static final int orv_difficulyt_grid_text_style = 0x7f070052;
		public static final int orv_difficulyt_grid_text_style_avoidance = 0x7f070055;
		public static final int orv_grid_text_style = 0x7f070056;
		public static final int orv_journal_list_date_style = 0x7f07003c;
		public static final int orv_journal_list_rating_style = 0x7f07003e;
		public static final int orv_journal_list_special_item_style = 0x7f07003b;
		public static final int orv_journal_list_style = 0x7f07003a;
		public static final int orv_journal_list_unit_style = 0x7f07003d;
		public static final int orv_map_fragment_search_button_style = 0x7f070057;
		public static final int orv_map_overlay_complited_text = 0x7f070043;
		public static final int orv_map_overlay_dirt_units_text = 0x7f07003f;
		public static final int orv_map_overlay_dirt_value_text = 0x7f070040;
		public static final int orv_map_overlay_list_complited_text = 0x7f070044;
		public static final int orv_map_overlay_list_name_text = 0x7f070042;
		public static final int orv_map_overlay_name_text = 0x7f070041;
		public static final int orv_search_filter_menu_text_nonclickable_style = 0x7f070054;
		public static final int orv_search_filter_menu_text_style = 0x7f070053;
		public static final int orv_trail_complete_data_miles_style = 0x7f070047;
		public static final int orv_trail_complete_data_style = 0x7f070049;
		public static final int orv_trail_complete_name_style = 0x7f070046;
		public static final int orv_trail_complete_title_style = 0x7f070045;
		public static final int orv_trail_complete_unit_miles_style = 0x7f070048;
		public static final int orv_trail_complete_unit_style = 0x7f07004a;
		public static final int orv_vehicle_dirt_list_style = 0x7f070062;
		public static final int orv_vehicle_hdr_list_style = 0x7f070063;
		public static final int orv_vehicle_list_date_style = 0x7f070065;
		public static final int orv_vehicle_list_style = 0x7f070064;
		public static final int photo_viewer_style = 0x7f070010;
		public static final int searchresults_sort_button = 0x7f070026;
		public static final int speedlimitwidget_style = 0x7f07002c;
		public static final int speedlimitwidget_style_intl = 0x7f07002d;
		public static final int spinner_style = 0x7f070025;
		public static final int square = 0x7f070013;
		public static final int square_big_text = 0x7f070016;
		public static final int square_bottom_half_text = 0x7f070017;
		public static final int square_distance_text = 0x7f07001c;
		public static final int square_distance_units = 0x7f07001b;
		public static final int square_half = 0x7f070014;
		public static final int square_normal_text = 0x7f070015;
		public static final int square_speed_value = 0x7f07001a;
		public static final int square_top_half_distance_text = 0x7f07001e;
		public static final int square_top_half_distance_units = 0x7f07001d;
		public static final int square_top_half_text = 0x7f070018;
		public static final int viewObjectFragmentText_style = 0x7f070033;
		public static final int viewWaypointFragmentHeader_style = 0x7f070032;
	}

	public static final class string {
		public static final int QUAREREX_API_KEY_PRODUCTION = 0x7f080132;
		public static final int QUAREREX_API_KEY_STAGING = 0x7f080133;
		public static final int DEFAULT_LOCATION_LATITUDE = 0x7f080130;
		public static final int DEFAULT_LOCATION_LONGITUDE = 0x7f080131;
		public static final int ID_3D_MAP_VIEW = 0x7f08046d;
		public static final int ID_AB = 0x7f08051c;
		public static final int ID_ACCEPT = 0x7f080490;
		public static final int ID_ACCOUNT_CREATION_ON_LICENSES_SERVER_SUCCESS = 0x7f08030e;
		public static final int ID_ACCOUNT_PROFILE = 0x7f08040b;
		public static final int ID_ACHIEVEMENTS = 0x7f08038a;
		public static final int ID_ACTIVE_VEHICLE = 0x7f080409;
		public static final int ID_ADDRESS_1_TEXT = 0x7f0802da;
		public static final int ID_ADDRESS_TEXT = 0x7f0802d9;
		public static final int ID_ADD_PHOTOS = 0x7f080171;
		public static final int ID_ADD_USER_TO_LICENSES_SERVER = 0x7f080308;
		public static final int ID_ADD_USER_TO_LICENSES_SERVER_FAILED = 0x7f08030a;
		public static final int ID_ADD_USER_TO_LICENSES_SERVER_SUCCESS = 0x7f080309;
		public static final int ID_ADVERTIZING_ADD_OFF = 0x7f08047e;
		public static final int ID_ADVERTIZING_ADD_YOUR = 0x7f08047f;
		public static final int ID_ADVERTIZING_CAPTURE = 0x7f080476;
		public static final int ID_ADVERTIZING_DISCOVER = 0x7f080466;
		public static final int ID_ADVERTIZING_EXPERIENCE = 0x7f080465;
		public static final int ID_ADVERTIZING_EXPROLRIST = 0x7f080464;
		public static final int ID_ADVERTIZING_FOLLOW = 0x7f080467;
		public static final int ID_ADVERTIZING_JOIN = 0x7f080481;
		public static final int ID_ADVERTIZING_LOG = 0x7f08047d;
		public static final int ID_ADVERTIZING_NO_ADS = 0x7f08046e;
		public static final int ID_ADVERTIZING_POST = 0x7f080484;
		public static final int ID_ADVERTIZING_PROMOTION = 0x7f08046a;
		public static final int ID_ADVERTIZING_PROMOTION_TEXT = 0x7f080486;
		public static final int ID_ADVERTIZING_PUBLISH = 0x7f080482;
		public static final int ID_ADVERTIZING_SAVE = 0x7f080468;
		public static final int ID_ADVERTIZING_SHARE = 0x7f080480;
		public static final int ID_ADVERTIZING_SHARE_ADVENTURES = 0x7f080483;
		public static final int ID_ADVERTIZING_SIGN_UP = 0x7f080485;
		public static final int ID_ADVERTIZING_SKIP = 0x7f080462;
		public static final int ID_ADVERTIZING_SKIP_LOWERCASE = 0x7f080463;
		public static final int ID_ADV_PAGE4_DETAILS = 0x7f080475;
		public static final int ID_ADV_SKIP = 0x7f080145;
		public static final int ID_AGG = 0x7f080502;
		public static final int ID_AK = 0x7f080529;
		public static final int ID_AL = 0x7f08052a;
		public static final int ID_ALERTS_DISABLED = 0x7f0801b7;
		public static final int ID_ALERTS_NO_DATA = 0x7f0801b9;
		public static final int ID_ALERTS_NO_SERVICE = 0x7f0801b8;
		public static final int ID_ALERT_ACCIDENT = 0x7f08003b;
		public static final int ID_ALERT_ACCIDENT_BLACKSPOT = 0x7f08002c;
		public static final int ID_ALERT_AMBER_ALERT = 0x7f080040;
		public static final int ID_ALERT_BUSH_FIRE = 0x7f08003c;
		public static final int ID_ALERT_DANGEROUS_CURVE = 0x7f08002d;
		public static final int ID_ALERT_FLOODED_ROAD = 0x7f08003d;
		public static final int ID_ALERT_ICE_HAZARD = 0x7f08003e;
	}

	public static final class id {
		public static final int vehicleProfileListCheckBoxInternal=0x7f0a020c;
		public static final int vehicleProfileListDataDirtLength=0x7f0a0209;
		public static final int vehicleProfileListDescriptionManufacturer=0x7f0a0206;
		public static final int vehicleProfileListDescriptionModel=0x7f0a0207;
		public static final int vehicleProfileListDescriptionYear=0x7f0a0205;
		public static final int vehicleProfileListDirtyMilesBlock=0x7f0a0208;
		public static final int vehicleProfileListImage=0x7f0a01fd;
		public static final int vehicleProfileListNickname=0x7f0a0203;
		public static final int vehicleProfileListUnitDirtLength=0x7f0a020a;
		public static final int vertical=0x7f0a003f;
		public static final int videoView=0x7f0a013d;
		public static final int view_guidancebar_cancelButton=0x7f0a02be;
		public static final int view_guidancebar_distance=0x7f0a02bb;
		public static final int view_guidancebar_futureturn=0x7f0a02b5;
		public static final int view_guidancebar_futureturn_icon=0x7f0a02b6;
		public static final int view_guidancebar_icon=0x7f0a02b4;
		public static final int view_guidancebar_left_container=0x7f0a02ba;
		public static final int view_guidancebar_nextfutureturn=0x7f0a02b7;
		public static final int view_guidancebar_nextfutureturn_distance=0x7f0a02b9;
		public static final int view_guidancebar_nextfutureturn_icon=0x7f0a02b8;
		public static final int view_guidancebar_resumeButton=0x7f0a02bd;
		public static final int view_guidancebar_text=0x7f0a02bc;
		public static final int viewportView=0x7f0a0110;
		public static final int waypointButtonArrowImage=0x7f0a01a9;
		public static final int waypointDetailsFragmentImagesContainer=0x7f0a012e;
		public static final int waypointDetailsFragmentImagesListStub=0x7f0a012d;
		public static final int waypointDetailsFragmentSocialNetworkRemark=0x7f0a012c;
		public static final int waypointDetailsFragmentWaypointData=0x7f0a035b;
		public static final int waypointImage1=0x7f0a0365;
		public static final int waypointImage2=0x7f0a0368;
		public static final int waypointImage3=0x7f0a036b;
		public static final int waypointImage4=0x7f0a036e;
		public static final int waypointImage5=0x7f0a0371;
		public static final int waypointImage6=0x7f0a0374;
		public static final int waypointImage7=0x7f0a0377;
		public static final int waypointImage8=0x7f0a037a;
		public static final int waypointImagesContainer=0x7f0a012b;
		public static final int waypointImagesContainer2=0x7f0a0189;
		public static final int waypointItemFakeCheckBox=0x7f0a01a8;
		public static final int waypointParametersContainer=0x7f0a0129;
		public static final int waypointTypeGridView=0x7f0a037d;
		public static final int waypoint_details_distance_text=0x7f0a035e;
		public static final int waypoint_details_distance_value=0x7f0a035f;
		public static final int waypoint_details_progress_container=0x7f0a012f;
		public static final int waypoint_details_scroll=0x7f0a00dc;
		public static final int waypoint_details_type_text=0x7f0a035c;
		public static final int waypoint_details_type_value=0x7f0a035d;
		public static final int waypoint_image_gridview=0x7f0a0359;
		public static final int waypoint_image_picture=0x7f0a035a;
		public static final int waypoint_info_more_info=0x7f0a0134;
		public static final int waypoint_popup_big_icon=0x7f0a0130;
		public static final int waypoint_popup_distance=0x7f0a0132;
		public static final int waypoint_popup_name=0x7f0a0131;
		public static final int waypoint_popup_save_to_log=0x7f0a0133;
		public static final int wide=0x7f0a0006;
		public static final int wifiOnlyCheckBox=0x7f0a004a;
		public static final int wrap_content=0x7f0a001a;
		public static final int zoom_in=0x7f0a011c;
		public static final int zoom_layout=0x7f0a011b;
		public static final int zoom_out=0x7f0a011d;
	}

	public static final class drawable {
		public static final int _achievements_achivement_demo=0x7f020000;
		public static final int _achievements_i_badges_nation_forest=0x7f020001;
		public static final int _achievements_i_badges_nation_park=0x7f020002;
		public static final int _achievements_i_badges_state_park=0x7f020003;
		public static final int _achievements_i_canadian_provinces_ab=0x7f020004;
		public static final int _achievements_i_canadian_provinces_bc=0x7f020005;
		public static final int _achievements_i_canadian_provinces_mb=0x7f020006;
		public static final int _achievements_i_canadian_provinces_nb=0x7f020007;
		public static final int _achievements_i_canadian_provinces_nl=0x7f020008;
		public static final int _achievements_i_canadian_provinces_ns=0x7f020009;
		public static final int _achievements_i_canadian_provinces_nt=0x7f02000a;
		public static final int _achievements_i_canadian_provinces_nu=0x7f02000b;
		public static final int _achievements_i_canadian_provinces_on=0x7f02000c;
		public static final int _achievements_i_canadian_provinces_pe=0x7f02000d;
		public static final int _achievements_i_canadian_provinces_qc=0x7f02000e;
		public static final int _achievements_i_canadian_provinces_sk=0x7f02000f;
		public static final int _achievements_i_canadian_provinces_yt=0x7f020010;
		public static final int _achievements_i_dirtmiles_100=0x7f020011;
		public static final int _achievements_i_dirtmiles_1000=0x7f020012;
		public static final int _achievements_i_dirtmiles_200=0x7f020013;
		public static final int _achievements_i_dirtmiles_2000=0x7f020014;
		public static final int _achievements_i_dirtmiles_300=0x7f020015;
		public static final int _achievements_i_dirtmiles_3000=0x7f020016;
		public static final int _achievements_i_pioneer=0x7f020017;
		public static final int _achievements_i_provinces_10=0x7f020018;
		public static final int _achievements_i_provinces_5=0x7f020019;
		public static final int _achievements_i_states_10=0x7f02001a;
		public static final int _achievements_i_states_20=0x7f02001b;
		public static final int _achievements_i_states_30=0x7f02001c;
		public static final int _achievements_i_states_40=0x7f02001d;
		public static final int _achievements_i_states_50=0x7f02001e;
		public static final int _achievements_i_territories_3=0x7f02001f;
		public static final int _achievements_i_trails_10=0x7f020020;
		public static final int _achievements_i_trails_100=0x7f020021;
		public static final int _achievements_i_trails_5=0x7f020022;
		public static final int _achievements_i_trails_50=0x7f020023;
		public static final int _achievements_us_state_ak=0x7f020024;
		public static final int _achievements_us_state_al=0x7f020025;
		public static final int _achievements_us_state_ar=0x7f020026;
		public static final int _achievements_us_state_az=0x7f020027;
		public static final int _achievements_us_state_ca=0x7f020028;
		public static final int _achievements_us_state_co=0x7f020029;
		public static final int _achievements_us_state_ct=0x7f02002a;
		public static final int _achievements_us_state_de=0x7f02002b;
		public static final int _achievements_us_state_fl=0x7f02002c;
		public static final int _achievements_us_state_ga=0x7f02002d;
		public static final int _achievements_us_state_hi=0x7f02002e;
		public static final int _achievements_us_state_ia=0x7f02002f;
		public static final int _achievements_us_state_id=0x7f020030;
		public static final int _achievements_us_state_il=0x7f020031;
		public static final int _achievements_us_state_in=0x7f020032;
		public static final int _achievements_us_state_ks=0x7f020033;
		public static final int _achievements_us_state_ky=0x7f020034;
		public static final int _achievements_us_state_la=0x7f020035;
		public static final int _achievements_us_state_ma=0x7f020036;
		public static final int _achievements_us_state_md=0x7f020037;
		public static final int _achievements_us_state_me=0x7f020038;
		public static final int _achievements_us_state_mi=0x7f020039;
		public static final int _achievements_us_state_mn=0x7f02003a;
		public static final int _achievements_us_state_mo=0x7f02003b;
		public static final int _achievements_us_state_ms=0x7f02003c;
		public static final int _achievements_us_state_mt=0x7f02003d;
		public static final int _achievements_us_state_nc=0x7f02003e;
		public static final int _achievements_us_state_nd=0x7f02003f;
		public static final int _achievements_us_state_ne=0x7f020040;
		public static final int _achievements_us_state_nh=0x7f020041;
		public static final int _achievements_us_state_nj=0x7f020042;
		public static final int _achievements_us_state_nm=0x7f020043;
		public static final int _achievements_us_state_nv=0x7f020044;
		public static final int _achievements_us_state_ny=0x7f020045;
		public static final int _achievements_us_state_oh=0x7f020046;
		public static final int _achievements_us_state_ok=0x7f020047;
		public static final int _achievements_us_state_or=0x7f020048;
		public static final int _achievements_us_state_pa=0x7f020049;
		public static final int _achievements_us_state_ri=0x7f02004a;
		public static final int _achievements_us_state_sc=0x7f02004b;
		public static final int _achievements_us_state_sd=0x7f02004c;
		public static final int _achievements_us_state_tn=0x7f02004d;
		public static final int _achievements_us_state_tx=0x7f02004e;
		public static final int _achievements_us_state_ut=0x7f02004f;
		public static final int _achievements_us_state_va=0x7f020050;
		public static final int _achievements_us_state_vt=0x7f020051;
		public static final int _achievements_us_state_wa=0x7f020052;
		public static final int _achievements_us_state_wi=0x7f020053;
		public static final int _achievements_us_state_wv=0x7f020054;
		public static final int _achievements_us_state_wy=0x7f020055;
		public static final int add_icon_selector=0x7f020056;
		public static final int adp_checkbox_look=0x7f020057;
		public static final int adp_controlbar_caret_icon=0x7f020058;
		public static final int adp_controlbar_caret_vertical_icon=0x7f020059;
		public static final int adp_controlbar_myplaces_bton=0x7f02005a;
		public static final int adp_controlbar_onetouch_bton=0x7f02005b;
		public static final int adp_controlbar_radiobutton_bkgr=0x7f02005c;
		public static final int adp_controlbar_search_bton=0x7f02005d;
		public static final int adp_controlbar_selectabledark_bkgr=0x7f02005e;
		public static final int adp_controlbar_selectablelight_bkgr=0x7f02005f;
		public static final int adp_controlbar_separator_icon=0x7f020060;
		public static final int adp_controlbar_settings_bton=0x7f020061;
		public static final int adp_engineloadactivity_magellan_logo=0x7f020062;
		public static final int adp_favourratingbar_staroff_icon=0x7f020063;
		public static final int adp_favourratingbar_staron1_icon=0x7f020064;
		public static final int adp_favourratingbar_staron2_icon=0x7f020065;
		public static final int adp_favourratingbar_staron3_icon=0x7f020066;
		public static final int adp_favourratingbar_staron4_icon=0x7f020067;
		public static final int adp_favourratingbar_staron5_icon=0x7f020068;
		public static final int adp_global_back_button=0x7f020069;
		public static final int adp_global_buttontextcolor_bkgr=0x7f02006a;
		public static final int adp_global_cancel_bton=0x7f02006b;
		public static final int adp_global_createroute_bton=0x7f02006c;
		public static final int adp_global_edit_bton=0x7f02006d;
		public static final int adp_global_editblue_bton=0x7f02006e;
		public static final int adp_global_launcher_icon=0x7f02006f;
		public static final int adp_global_launchersmall_icon=0x7f020070;
		public static final int adp_global_ok_bton=0x7f020071;
		public static final int adp_global_search_icon=0x7f020072;
		public static final int adp_global_searchbarlayout_bkgr=0x7f020073;
		public static final int adp_global_searchcancelword_icon=0x7f020074;
		public static final int adp_global_searchresultgo_bton=0x7f020075;
		public static final int adp_global_selectable_bkgr=0x7f020076;
		public static final int adp_global_trash_button=0x7f020077;
		public static final int adp_goactivity_greylightselectable_bkgr=0x7f020078;
		public static final int adp_guidancebar_rectangledrawable=0x7f020079;
		public static final int adp_guidancecontroller_nogps_icon=0x7f02007a;
		public static final int adp_guidancecontroller_pause_icon=0x7f02007b;
		public static final int adp_guidanceutility_circlecenterbig_icon=0x7f02007c;
		public static final int adp_guidanceutility_circlecentersmall_icon=0x7f02007d;
		public static final int adp_guidanceutility_circleleftbig_icon=0x7f02007e;
		public static final int adp_guidanceutility_circleleftsmall_icon=0x7f02007f;
		public static final int adp_guidanceutility_circlerightbig_icon=0x7f020080;
		public static final int adp_guidanceutility_circlerightsmall_icon=0x7f020081;
		public static final int adp_guidanceutility_exitleftbig_icon=0x7f020082;
		public static final int adp_guidanceutility_exitleftsmall_icon=0x7f020083;
		public static final int adp_guidanceutility_exitrightbig_icon=0x7f020084;
		public static final int adp_guidanceutility_exitrightsmall_icon=0x7f020085;
		public static final int adp_guidanceutility_exittoforwardleftbig_icon=0x7f020086;
		public static final int adp_guidanceutility_exittoforwardleftsmall_icon=0x7f020087;
		public static final int adp_guidanceutility_exittoforwardrightbig_icon=0x7f020088;
		public static final int adp_guidanceutility_exittoforwardrightsmall_icon=0x7f020089;
		public static final int adp_guidanceutility_hardleftbig_icon=0x7f02008a;
		public static final int adp_guidanceutility_hardleftsmall_icon=0x7f02008b;
		public static final int adp_guidanceutility_hardrightbig_icon=0x7f02008c;
		public static final int adp_guidanceutility_hardrightsmall_icon=0x7f02008d;
		public static final int adp_guidanceutility_leftturnbig_icon=0x7f02008e;
		public static final int adp_guidanceutility_leftturnsmall_icon=0x7f02008f;
		public static final int adp_guidanceutility_mergeleftbig_icon=0x7f020090;
		public static final int adp_guidanceutility_mergeleftsmall_icon=0x7f020091;
		public static final int adp_guidanceutility_mergerightbig_icon=0x7f020092;
		public static final int adp_guidanceutility_mergerightsmall_icon=0x7f020093;
		public static final int adp_guidanceutility_proceedroadbig_icon=0x7f020094;
		public static final int adp_guidanceutility_proceedroadsmall_icon=0x7f020095;
		public static final int adp_guidanceutility_rightturnbig_icon=0x7f020096;
		public static final int adp_guidanceutility_rightturnsmall_icon=0x7f020097;
		public static final int adp_guidanceutility_straightbig_icon=0x7f020098;
		public static final int adp_guidanceutility_straightsmall_icon=0x7f020099;
		public static final int adp_guidanceutility_uturnleftbig_icon=0x7f02009a;
		public static final int adp_guidanceutility_uturnleftsmall_icon=0x7f02009b;
		public static final int adp_guidanceutility_uturnrightbig_icon=0x7f02009c;
		public static final int adp_guidanceutility_uturnrightsmall_icon=0x7f02009d;
		public static final int adp_guidanceutility_veerleftbig_icon=0x7f02009e;
		public static final int adp_guidanceutility_veerleftsmall_icon=0x7f02009f;
		public static final int adp_guidanceutility_veerrightbig_icon=0x7f0200a0;
		public static final int adp_guidanceutility_veerrightsmall_icon=0x7f0200a1;
		public static final int adp_laneassist_arrow_icon=0x7f0200a2;
		public static final int adp_laneassist_exit_bkgr=0x7f0200a3;
		public static final int adp_laneassist_shield_ab_state_icon=0x7f0200a4;
		public static final int adp_laneassist_shield_ak_state_icon=0x7f0200a5;
		public static final int adp_laneassist_shield_al_state_icon=0x7f0200a6;
		public static final int adp_laneassist_shield_ar_state_icon=0x7f0200a7;
		public static final int adp_laneassist_shield_aus_metroroad_icon=0x7f0200a8;
		public static final int adp_laneassist_shield_aus_national_hwy_icon=0x7f0200a9;
		public static final int adp_laneassist_shield_aus_national_road_icon=0x7f0200aa;
		public static final int adp_laneassist_shield_aus_state_road_icon=0x7f0200ab;
		public static final int adp_laneassist_shield_aus_state_road_network_icon=0x7f0200ac;
		public static final int adp_laneassist_shield_aus_tourist_drive_icon=0x7f0200ad;
		public static final int adp_laneassist_shield_az_state_icon=0x7f0200ae;
		public static final int adp_laneassist_shield_bc_state_icon=0x7f0200af;
		public static final int adp_laneassist_shield_bc_yellowheadsouth_icon=0x7f0200b0;
		public static final int adp_laneassist_shield_ca_state_icon=0x7f0200b1;
		public static final int adp_laneassist_shield_can_interstate_icon=0x7f0200b2;
		public static final int adp_laneassist_shield_can_yellowhead_icon=0x7f0200b3;
		public static final int adp_laneassist_shield_co_state_icon=0x7f0200b4;
		public static final int adp_laneassist_shield_ct_state_icon=0x7f0200b5;
		public static final int adp_laneassist_shield_dc_state_icon=0x7f0200b6;
		public static final int adp_laneassist_shield_de_state_icon=0x7f0200b7;
		public static final int adp_laneassist_shield_fl_state_icon=0x7f0200b8;
		public static final int adp_laneassist_shield_ga_state_icon=0x7f0200b9;
		public static final int adp_laneassist_shield_hi_state_icon=0x7f0200ba;
		public static final int adp_laneassist_shield_ia_state_icon=0x7f0200bb;
		public static final int adp_laneassist_shield_id_state_icon=0x7f0200bc;
		public static final int adp_laneassist_shield_il_state_icon=0x7f0200bd;
		public static final int adp_laneassist_shield_in_state_icon=0x7f0200be;
		public static final int adp_laneassist_shield_ks_state_icon=0x7f0200bf;
		public static final int adp_laneassist_shield_ky_state_icon=0x7f0200c0;
		public static final int adp_laneassist_shield_la_state_icon=0x7f0200c1;
		public static final int adp_laneassist_shield_ma_state_icon=0x7f0200c2;
		public static final int adp_laneassist_shield_mb_state_icon=0x7f0200c3;
		public static final int adp_laneassist_shield_md_state_icon=0x7f0200c4;
		public static final int adp_laneassist_shield_me_state_icon=0x7f0200c5;
		public static final int adp_laneassist_shield_mi_state_icon=0x7f0200c6;
		public static final int adp_laneassist_shield_mn_state_icon=0x7f0200c7;
		public static final int adp_laneassist_shield_mo_state_icon=0x7f0200c8;
		public static final int adp_laneassist_shield_ms_state_icon=0x7f0200c9;
		public static final int adp_laneassist_shield_mt_state_icon=0x7f0200ca;
		public static final int adp_laneassist_shield_nb_state_icon=0x7f0200cb;
		public static final int adp_laneassist_shield_nc_state_icon=0x7f0200cc;
		public static final int adp_laneassist_shield_nd_state_icon=0x7f0200cd;
		public static final int adp_laneassist_shield_ne_state_icon=0x7f0200ce;
		public static final int adp_laneassist_shield_nh_state_icon=0x7f0200cf;
		public static final int adp_laneassist_shield_nj_state_icon=0x7f0200d0;
		public static final int adp_laneassist_shield_nl_state_icon=0x7f0200d1;
		public static final int adp_laneassist_shield_nm_state_icon=0x7f0200d2;
		public static final int adp_laneassist_shield_ns_state_icon=0x7f0200d3;
		public static final int adp_laneassist_shield_nv_state_icon=0x7f0200d4;
		public static final int adp_laneassist_shield_ny_state_icon=0x7f0200d5;
		public static final int adp_laneassist_shield_nz_state_route_icon=0x7f0200d6;
		public static final int adp_laneassist_shield_nz_urban_route_icon=0x7f0200d7;
		public static final int adp_laneassist_shield_oh_state_icon=0x7f0200d8;
		public static final int adp_laneassist_shield_ok_state_icon=0x7f0200d9;
		public static final int adp_laneassist_shield_on_state_icon=0x7f0200da;
		public static final int adp_laneassist_shield_or_state_icon=0x7f0200db;
		public static final int adp_laneassist_shield_pa_state_icon=0x7f0200dc;
		public static final int adp_laneassist_shield_pe_state_icon=0x7f0200dd;
		public static final int adp_laneassist_shield_pr_state_icon=0x7f0200de;
		public static final int adp_laneassist_shield_qc_autoroute_icon=0x7f0200df;
		public static final int adp_laneassist_shield_qc_state_icon=0x7f0200e0;
		public static final int adp_laneassist_shield_ri_state_icon=0x7f0200e1;
		public static final int adp_laneassist_shield_sc_state_icon=0x7f0200e2;
		public static final int adp_laneassist_shield_sd_state_icon=0x7f0200e3;
		public static final int adp_laneassist_shield_sk_state_icon=0x7f0200e4;
		public static final int adp_laneassist_shield_tn_state_icon=0x7f0200e5;
		public static final int adp_laneassist_shield_transcanada_icon=0x7f0200e6;
		public static final int adp_laneassist_shield_tx_state_icon=0x7f0200e7;
		public static final int adp_laneassist_shield_us_interstate_icon=0x7f0200e8;
		public static final int adp_laneassist_shield_ut_state_icon=0x7f0200e9;
		public static final int adp_laneassist_shield_va_state_icon=0x7f0200ea;
		public static final int adp_laneassist_shield_vt_state_icon=0x7f0200eb;
		public static final int adp_laneassist_shield_wa_state_icon=0x7f0200ec;
		public static final int adp_laneassist_shield_wi_state_icon=0x7f0200ed;
		public static final int adp_laneassist_shield_wv_state_icon=0x7f0200ee;
		public static final int adp_laneassist_shield_wy_state_icon=0x7f0200ef;
		public static final int adp_laneassist_sign_bkgr=0x7f0200f0;
		public static final int adp_myrouteactivity_addplace_icon=0x7f0200f1;
		public static final int adp_navigation_directionblack_icon=0x7f0200f2;
		public static final int adp_navigation_directionwhite_icon=0x7f0200f3;
		public static final int adp_navigation_distanceremainingblack_icon=0x7f0200f4;
		public static final int adp_navigation_distanceremainingwhite_icon=0x7f0200f5;
		public static final int adp_navigation_elevationblack_icon=0x7f0200f6;
		public static final int adp_navigation_elevationwhite_icon=0x7f0200f7;
		public static final int adp_navigation_etablack_icon=0x7f0200f8;
		public static final int adp_navigation_etawhite_icon=0x7f0200f9;
		public static final int adp_navigation_speedblack_icon=0x7f0200fa;
		public static final int adp_navigation_speedwhite_icon=0x7f0200fb;
		public static final int adp_navigation_timeremainingblack_icon=0x7f0200fc;
		public static final int adp_navigation_timeremainingwhite_icon=0x7f0200fd;
		public static final int adp_navigationactivity_centerme_icon=0x7f0200fe;
		public static final int adp_navigationactivity_foursquarebadge_icon=0x7f0200ff;
		public static final int adp_navigationactivity_foursquaredeal_icon=0x7f020100;
		public static final int adp_navigationactivity_foursquaredefault_logo=0x7f020101;
		public static final int adp_navigationactivity_menumaniabadge_icon=0x7f020102;
		public static final int adp_navigationactivity_menumaniadeal_icon=0x7f020103;
		public static final int adp_navigationactivity_menumaniadefault_logo=0x7f020104;
		public static final int adp_navigationactivity_myroute_bton=0x7f020105;
		public static final int adp_navigationactivity_myroutedisabled_bton=0x7f020106;
		public static final int adp_navigationactivity_myrouteenabled_bton=0x7f020107;
		public static final int adp_navigationactivity_pause_bton=0x7f020108;
		public static final int adp_navigationactivity_resume_bton=0x7f020109;
		public static final int adp_navigationactivity_rolodexfoursquare_bkgr = 0x7f02010a;
		public static final int adp_navigationactivity_rolodexmenumania_bkgr = 0x7f02010b;
		public static final int adp_navigationactivity_rolodextop_brdr = 0x7f02010c;
		public static final int adp_navigationactivity_rolodexyelp_bkgr = 0x7f02010d;
		public static final int adp_navigationactivity_speedlimit_bkgr = 0x7f02010e;
		public static final int adp_navigationactivity_squarecurrentlocation_nogps = 0x7f02010f;
		public static final int adp_navigationactivity_squarecurrentlocation_nogps_0 = 0x7f020110;
		public static final int adp_navigationactivity_squarecurrentlocation_nogps_1 = 0x7f020111;
		public static final int adp_navigationactivity_squarecurrentlocation_nogps_2 = 0x7f020112;
		public static final int adp_navigationactivity_squarecurrentlocation_nogps_3 = 0x7f020113;
		public static final int adp_navigationactivity_squarenodata_icon = 0x7f020114;
		public static final int adp_navigationactivity_traffic_bton = 0x7f020115;
		public static final int adp_navigationactivity_yelpbadge_icon = 0x7f020116;
		public static final int adp_navigationactivity_yelpdeal_icon = 0x7f020117;
		public static final int adp_navigationactivity_yelpdefault_logo = 0x7f020118;
		public static final int adp_onetouch_dashed_bkgr = 0x7f020119;
		public static final int adp_placeinfoactivity_call_bton = 0x7f02011a;
		public static final int adp_placeinfoactivity_checkin_bton = 0x7f02011b;
		public static final int adp_placeinfoactivity_gradient_bkgr = 0x7f02011c;
		public static final int adp_placeinfoactivity_menu_bton = 0x7f02011d;
		public static final int adp_placeinfoactivity_save_bton = 0x7f02011e;
		public static final int adp_resourceprovider_arrivaldefault_icon = 0x7f02011f;
		public static final int adp_resourceprovider_city_icon = 0x7f020120;
		public static final int adp_resourceprovider_defaultbig_icon = 0x7f020121;
		public static final int adp_resourceprovider_defaultsmall_icon = 0x7f020122;
		public static final int adp_routingsplitmapactivity_dashed_line = 0x7f020123;
		public static final int adp_routingsplitmapactivity_selectable_bkgr = 0x7f020124;
		public static final int adp_searchresultsactivity_foursquareprovider_icon = 0x7f020125;
		public static final int adp_searchresultsactivity_menumaniaprovider_icon = 0x7f020126;
		public static final int adp_searchresultsactivity_yelpprovider_icon = 0x7f020127;
		public static final int adp_settingsactivity_content_icon = 0x7f020128;
		public static final int adp_settingsactivity_purchases_icon = 0x7f020129;
		public static final int adp_settingsactivity_register_icon = 0x7f02012a;
		public static final int adp_tabsview_splitmap_bkgr = 0x7f02012b;
		public static final int adp_twocolourlistview_item_bkgr = 0x7f02012c;
		public static final int adp_twocolourlistview_selectableitem_bkgr = 0x7f02012d;
		public static final int adr_notification_icon_bkgr = 0x7f02012e;
		public static final int adr_notification_icsicon_bkgr = 0x7f02012f;
		public static final int adv_login_bg = 0x7f020130;
		public static final int adv_register_bg = 0x7f020131;
		public static final int arrow_dn_selector = 0x7f020132;
		public static final int arrow_next_selector = 0x7f020133;
		public static final int arrow_up_selector = 0x7f020134;
		public static final int audio_pause_icon_selector = 0x7f020135;
		public static final int audio_play_icon_selector = 0x7f020136;
		public static final int audio_start_icon_selector = 0x7f020137;
		public static final int backspace = 0x7f020138;
		public static final int bg_download_trail = 0x7f020139;
		public static final int bg_footer = 0x7f02013a;
		public static final int bg_footer_map = 0x7f02013b;
		public static final int bg_fullscreen = 0x7f02013c;
		public static final int bg_fus_arrow_bar = 0x7f02013d;
		public static final int bg_header = 0x7f02013e;
		public static final int bg_header_paused = 0x7f02013f;
		public static final int bg_map = 0x7f020140;
		public static final int bg_panoramic_android_left = 0x7f020141;
		public static final int bg_panoramic_android_middle = 0x7f020142;
		public static final int bg_panoramic_android_middle2 = 0x7f020143;
		public static final int bg_panoramic_android_right = 0x7f020144;
		public static final int bg_panoramic_right = 0x7f020145;
		public static final int bg_popup_info = 0x7f020146;
		public static final int bg_popup_info_list = 0x7f020147;
		public static final int bg_popup_info_pressed = 0x7f020148;
		public static final int bg_premium = 0x7f020149;
		public static final int bg_satellite = 0x7f02014a;
		public static final int bg_trx7_info = 0x7f02014b;
		public static final int bg_vehicle_pic = 0x7f02014c;
		public static final int bg_vehicle_pic_pressed = 0x7f02014d;
		public static final int bg_vehicle_selector = 0x7f02014e;
		public static final int bg_video_slider = 0x7f02014f;
		public static final int bg_waypoint_pressed = 0x7f020150;
		public static final int blue_button_state_selector = 0x7f020151;
		public static final int btn_active_checkbox_on = 0x7f020152;
		public static final int btn_audio_pause = 0x7f020153;
		public static final int btn_audio_pause_pressed = 0x7f020154;
		public static final int btn_audio_play = 0x7f020155;
		public static final int btn_audio_play_pressed = 0x7f020156;
		public static final int btn_audio_start = 0x7f020157;
		public static final int btn_audio_start_pressed = 0x7f020158;
		public static final int btn_center_me = 0x7f020159;
		public static final int btn_center_me_active = 0x7f02015a;
		public static final int btn_checkbox_off = 0x7f02015b;
		public static final int btn_checkbox_on = 0x7f02015c;
		public static final int btn_checkbox_on_pressed = 0x7f02015d;
		public static final int btn_compass = 0x7f02015e;
		public static final int btn_edit_profile = 0x7f02015f;
		public static final int btn_edit_profile_pressed = 0x7f020160;
		public static final int btn_grey = 0x7f020161;
		public static final int btn_hide = 0x7f020162;
		public static final int btn_hide_pressed = 0x7f020163;
		public static final int btn_hide_white = 0x7f020164;
		public static final int btn_pause_border = 0x7f020165;
		public static final int btn_pause_pressed_border = 0x7f020166;
		public static final int btn_pressed = 0x7f020167;
		public static final int btn_resume_border = 0x7f020168;
		public static final int btn_resume_pressed_border = 0x7f020169;
		public static final int btn_round_all = 0x7f02016a;
		public static final int btn_round_all_grey = 0x7f02016b;
		public static final int btn_round_all_pressed = 0x7f02016c;
		public static final int btn_round_all_selected = 0x7f02016d;
		public static final int btn_round_all_with_pressed_state = 0x7f02016e;
		public static final int btn_round_bottom = 0x7f02016f;
		public static final int btn_round_bottom_grey = 0x7f020170;
		public static final int btn_round_bottom_pressed = 0x7f020171;
		public static final int btn_round_bottom_selected = 0x7f020172;
		public static final int btn_round_left = 0x7f020173;
		public static final int btn_round_left_grey = 0x7f020174;
		public static final int btn_round_left_pressed = 0x7f020175;
		public static final int btn_round_left_selected = 0x7f020176;
		public static final int btn_round_right = 0x7f020177;
		public static final int btn_round_right_grey = 0x7f020178;
		public static final int btn_round_right_pressed = 0x7f020179;
		public static final int btn_round_right_selected = 0x7f02017a;
		public static final int btn_round_top = 0x7f02017b;
		public static final int btn_round_top_grey = 0x7f02017c;
		public static final int btn_round_top_pressed = 0x7f02017d;
		public static final int btn_round_top_selected = 0x7f02017e;
		public static final int btn_save_waypoint = 0x7f02017f;
		public static final int btn_save_waypoint_pressed = 0x7f020180;
		public static final int btn_scroll_down = 0x7f020181;
		public static final int btn_scroll_down_pressed = 0x7f020182;
		public static final int btn_scroll_up = 0x7f020183;
		public static final int btn_scroll_up_pressed = 0x7f020184;
		public static final int btn_scrollbutton = 0x7f020185;
		public static final int btn_selected = 0x7f020186;
		public static final int btn_track = 0x7f020187;
		public static final int btn_track_me = 0x7f020188;
		public static final int btn_track_me_pressed = 0x7f020189;
		public static final int btn_track_pressed = 0x7f02018a;
		public static final int btn_trail = 0x7f02018b;
		public static final int btn_trail_pressed = 0x7f02018c;
		public static final int btn_transparent = 0x7f02018d;
		public static final int btn_type = 0x7f02018e;
		public static final int btn_type_selected = 0x7f02018f;
		public static final int btn_video_pause = 0x7f020190;
		public static final int btn_video_pause_pressed = 0x7f020191;
		public static final int btn_video_play = 0x7f020192;
		public static final int btn_video_play_pressed = 0x7f020193;
		public static final int btn_zoom_in_bckg = 0x7f020194;
		public static final int btn_zoom_in_pressed = 0x7f020195;
		public static final int btn_zoom_out_bckg = 0x7f020196;
		public static final int btn_zoom_out_pressed = 0x7f020197;
		public static final int button_blue_background_selector = 0x7f020198;
		public static final int button_rect_dark = 0x7f020199;
		public static final int button_text_color_alternative = 0x7f02019a;
		public static final int button_text_color_pressable_when_disabled = 0x7f02019b;
		public static final int button_text_color_selector = 0x7f02019c;
		public static final int button_text_color_ultra_light_grey = 0x7f02019d;
		public static final int buttontextcolor_1 = 0x7f02019e;
		public static final int buttontextcolor_2 = 0x7f02019f;
		public static final int buttontextcolor_nonclickable = 0x7f0201a0;
		public static final int cast_ic_notification_0 = 0x7f0201a1;
		public static final int cast_ic_notification_1 = 0x7f0201a2;
		public static final int cast_ic_notification_2 = 0x7f0201a3;
		public static final int cast_ic_notification_connecting = 0x7f0201a4;
		public static final int cast_ic_notification_on = 0x7f0201a5;
		public static final int common_full_open_on_phone = 0x7f0201a6;
		public static final int common_google_signin_btn_icon_dark = 0x7f0201a7;
		public static final int common_google_signin_btn_icon_dark_disabled = 0x7f0201a8;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f0201a9;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f0201aa;
		public static final int common_google_signin_btn_icon_dark_pressed = 0x7f0201ab;
		public static final int common_google_signin_btn_icon_light = 0x7f0201ac;
		public static final int common_google_signin_btn_icon_light_disabled = 0x7f0201ad;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f0201ae;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f0201af;
		public static final int common_google_signin_btn_icon_light_pressed = 0x7f0201b0;
		public static final int common_google_signin_btn_text_dark = 0x7f0201b1;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f0201b2;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f0201b3;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f0201b4;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f0201b5;
		public static final int common_google_signin_btn_text_light = 0x7f0201b6;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f0201b7;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0201b8;
		public static final int common_google_signin_btn_text_light_normal = 0x7f0201b9;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f0201ba;
		public static final int common_ic_googleplayservices = 0x7f0201bb;
		public static final int common_plus_signin_btn_icon_dark = 0x7f0201bc;
		public static final int common_plus_signin_btn_icon_dark_disabled = 0x7f0201bd;
		public static final int common_plus_signin_btn_icon_dark_focused = 0x7f0201be;
		public static final int common_plus_signin_btn_icon_dark_normal = 0x7f0201bf;
		public static final int common_plus_signin_btn_icon_dark_pressed = 0x7f0201c0;
		public static final int common_plus_signin_btn_icon_light = 0x7f0201c1;
		public static final int common_plus_signin_btn_icon_light_disabled = 0x7f0201c2;
		public static final int common_plus_signin_btn_icon_light_focused = 0x7f0201c3;
		public static final int common_plus_signin_btn_icon_light_normal = 0x7f0201c4;
		public static final int common_plus_signin_btn_icon_light_pressed = 0x7f0201c5;
		public static final int common_plus_signin_btn_text_dark = 0x7f0201c6;
		public static final int common_plus_signin_btn_text_dark_disabled = 0x7f0201c7;
		public static final int common_plus_signin_btn_text_dark_focused = 0x7f0201c8;
		public static final int common_plus_signin_btn_text_dark_normal = 0x7f0201c9;
		public static final int common_plus_signin_btn_text_dark_pressed = 0x7f0201ca;
		public static final int common_plus_signin_btn_text_light = 0x7f0201cb;
		public static final int common_plus_signin_btn_text_light_disabled = 0x7f0201cc;
		public static final int common_plus_signin_btn_text_light_focused = 0x7f0201cd;
		public static final int common_plus_signin_btn_text_light_normal = 0x7f0201ce;
		public static final int common_plus_signin_btn_text_light_pressed = 0x7f0201cf;
		public static final int dashboard_journal_selector = 0x7f0201d0;
		public static final int dashboard_search_selector = 0x7f0201d1;
		public static final int dashboard_settings_selector = 0x7f0201d2;
		public static final int dirt_loose_icon_selector = 0x7f0201d3;
		public static final int dirt_rutted_icon_selector = 0x7f0201d4;
		public static final int dirt_solid_icon_selector = 0x7f0201d5;
		public static final int div_f_horzline_short = 0x7f0201d6;
		public static final int divider_horz_selector = 0x7f0201d7;
		public static final int drawable_close_selector = 0x7f0201d8;
		public static final int edittext_with_tags_background = 0x7f0201d9;
		public static final int follow_button_state_selector = 0x7f0201da;
		public static final int i_4lo_must = 0x7f0201db;
		public static final int i_4lo_must_pressed = 0x7f0201dc;
		public static final int i_4lo_no = 0x7f0201dd;
		public static final int i_4lo_some = 0x7f0201de;
		public static final int i_4lo_some_pressed = 0x7f0201df;
		public static final int i_4wd_must = 0x7f0201e0;
		public static final int i_4wd_must_pressed = 0x7f0201e1;
		public static final int i_4wd_no = 0x7f0201e2;
		public static final int i_4wd_some = 0x7f0201e3;
		public static final int i_4wd_some_pressed = 0x7f0201e4;
		public static final int i_arrow_down = 0x7f0201e5;
		public static final int i_arrow_down_pressed = 0x7f0201e6;
		public static final int i_arrow_next = 0x7f0201e7;
		public static final int i_arrow_next_pressed = 0x7f0201e8;
		public static final int i_arrow_up = 0x7f0201e9;
		public static final int i_arrow_up_pressed = 0x7f0201ea;
		public static final int i_atm = 0x7f0201eb;
		public static final int i_atv = 0x7f0201ec;
		public static final int i_audio_marker = 0x7f0201ed;
		public static final int i_back = 0x7f0201ee;
		public static final int i_back_disabled = 0x7f0201ef;
		public static final int i_back_pressed = 0x7f0201f0;
		public static final int i_backtrack = 0x7f0201f1;
		public static final int i_backtrack_disabled = 0x7f0201f2;
		public static final int i_backtrack_pressed = 0x7f0201f3;
		public static final int i_backtrack_selected = 0x7f0201f4;
		public static final int i_cancel = 0x7f0201f5;
		public static final int i_close = 0x7f0201f6;
		public static final int i_close_pressed = 0x7f0201f7;
		public static final int i_connect_attempt = 0x7f0201f8;
		public static final int i_connect_made = 0x7f0201f9;
		public static final int i_coordinate = 0x7f0201fa;
		public static final int i_create_route = 0x7f0201fb;
		public static final int i_create_route_disabled = 0x7f0201fc;
		public static final int i_create_route_pressed = 0x7f0201fd;
		public static final int i_difficulty_1 = 0x7f0201fe;
		public static final int i_difficulty_2 = 0x7f0201ff;
		public static final int i_difficulty_3 = 0x7f020200;
		public static final int i_difficulty_4 = 0x7f020201;
		public static final int i_difficulty_doubleblack = 0x7f020202;
		public static final int i_dirt_loose = 0x7f020203;
		public static final int i_dirt_loose_pressed = 0x7f020204;
		public static final int i_dirt_rutted = 0x7f020205;
		public static final int i_dirt_rutted_pressed = 0x7f020206;
		public static final int i_dirt_solid = 0x7f020207;
		public static final int i_dirt_solid_pressed = 0x7f020208;
		public static final int i_distance_from_destination = 0x7f020209;
		public static final int i_dropdown_arrow_collapse = 0x7f02020a;
		public static final int i_dropdown_arrow_expand = 0x7f02020b;
		public static final int i_estimated_arrival = 0x7f02020c;
		public static final int i_explorist_trx = 0x7f02020d;
		public static final int i_f_community = 0x7f02020e;
		public static final int i_f_hashtag = 0x7f02020f;
		public static final int i_f_photo = 0x7f020210;
		public static final int i_f_screen_selected = 0x7f020211;
		public static final int i_f_screen_unselected = 0x7f020212;
		public static final int i_f_search = 0x7f020213;
		public static final int i_f_share = 0x7f020214;
		public static final int i_f_trail = 0x7f020215;
		public static final int i_f_waypoint = 0x7f020216;
		public static final int i_f_wishlist = 0x7f020217;
		public static final int i_f_wp_trail = 0x7f020218;
		public static final int i_finish = 0x7f020219;
		public static final int i_finish_disabled = 0x7f02021a;
		public static final int i_finish_pressed = 0x7f02021b;
		public static final int i_finish_selected = 0x7f02021c;
		public static final int i_hashtag = 0x7f02021d;
		public static final int i_hashtag_disabled = 0x7f02021e;
		public static final int i_hashtag_pressed = 0x7f02021f;
		public static final int i_hashtag_selected = 0x7f020220;
		public static final int i_instagram = 0x7f020221;
		public static final int i_instagram_pressed = 0x7f020222;
		public static final int i_journal = 0x7f020223;
		public static final int i_journal_pressed = 0x7f020224;
		public static final int i_list_trial = 0x7f020225;
		public static final int i_location = 0x7f020226;
		public static final int i_magellan = 0x7f020227;
		public static final int i_magellan_header = 0x7f020228;
		public static final int i_magellan_startup = 0x7f020229;
		public static final int i_map_options = 0x7f02022a;
		public static final int i_map_options_pressed = 0x7f02022b;
		public static final int i_nav_altitude = 0x7f02022c;
		public static final int i_nav_cancel = 0x7f02022d;
		public static final int i_nav_direction = 0x7f02022e;
		public static final int i_nav_distance = 0x7f02022f;
		public static final int i_nav_speed = 0x7f020230;
		public static final int i_near = 0x7f020231;
		public static final int i_ohm = 0x7f020232;
		public static final int i_ohv = 0x7f020233;
		public static final int i_orv = 0x7f020234;
		public static final int i_pitch = 0x7f020235;
		public static final int i_point = 0x7f020236;
		public static final int i_quick_waypoint = 0x7f020237;
		public static final int i_quick_waypoint_disabled = 0x7f020238;
		public static final int i_quick_waypoint_pressed = 0x7f020239;
		public static final int i_rating01 = 0x7f02023a;
		public static final int i_rating01_land = 0x7f02023b;
		public static final int i_rating01_selected = 0x7f02023c;
		public static final int i_rating01_selected_land = 0x7f02023d;
		public static final int i_rating02 = 0x7f02023e;
		public static final int i_rating02_land = 0x7f02023f;
		public static final int i_rating02_selected = 0x7f020240;
		public static final int i_rating02_selected_land = 0x7f020241;
		public static final int i_rating03 = 0x7f020242;
		public static final int i_rating03_land = 0x7f020243;
		public static final int i_rating03_selected = 0x7f020244;
		public static final int i_rating03_selected_land = 0x7f020245;
		public static final int i_rating04 = 0x7f020246;
		public static final int i_rating04_land = 0x7f020247;
		public static final int i_rating04_selected = 0x7f020248;
		public static final int i_rating04_selected_land = 0x7f020249;
		public static final int i_rating05 = 0x7f02024a;
		public static final int i_rating05_land = 0x7f02024b;
		public static final int i_rating05_selected = 0x7f02024c;
		public static final int i_rating05_selected_land = 0x7f02024d;
		public static final int i_record = 0x7f02024e;
		public static final int i_record_pressed = 0x7f02024f;
		public static final int i_roll = 0x7f020250;
		public static final int i_route = 0x7f020251;
		public static final int i_route_cancel = 0x7f020252;
		public static final int i_route_cancel_grayed = 0x7f020253;
		public static final int i_route_cancel_selector = 0x7f020254;
		public static final int i_route_pause = 0x7f020255;
		public static final int i_route_pause_grayed = 0x7f020256;
		public static final int i_route_pause_selector = 0x7f020257;
		public static final int i_route_pressed = 0x7f020258;
		public static final int i_route_reverse_order = 0x7f020259;
		public static final int i_route_reverse_order_grayed = 0x7f02025a;
		public static final int i_route_reverse_order_seletor = 0x7f02025b;
		public static final int i_s_add = 0x7f02025c;
		public static final int i_s_add_pressed = 0x7f02025d;
		public static final int i_s_close = 0x7f02025e;
		public static final int i_s_close_pressed = 0x7f02025f;
		public static final int i_s_close_stub = 0x7f020260;
		public static final int i_s_delete = 0x7f020261;
		public static final int i_s_delete_disabled = 0x7f020262;
		public static final int i_s_delete_pressed = 0x7f020263;
		public static final int i_s_edit = 0x7f020264;
		public static final int i_s_edit_icon_selector = 0x7f020265;
		public static final int i_s_edit_pressed = 0x7f020266;
		public static final int i_save_map_size = 0x7f020267;
		public static final int i_search = 0x7f020268;
		public static final int i_search_filter_left = 0x7f020269;
		public static final int i_search_filter_right = 0x7f02026a;
		public static final int i_search_filter_right_box = 0x7f02026b;
		public static final int i_search_filter_right_pressed = 0x7f02026c;
		public static final int i_search_filter_right_pressed_box = 0x7f02026d;
		public static final int i_search_pressed = 0x7f02026e;
		public static final int i_seekbar_slider = 0x7f02026f;
		public static final int i_settings = 0x7f020270;
		public static final int i_settings_pressed = 0x7f020271;
		public static final int i_sno = 0x7f020272;
		public static final int i_stop_recording = 0x7f020273;
		public static final int i_stop_recording_pressed = 0x7f020274;
		public static final int i_sync_active = 0x7f020275;
		public static final int i_sync_null = 0x7f020276;
		public static final int i_trail = 0x7f020277;
		public static final int i_trip = 0x7f020278;
		public static final int i_turn_list_dirt = 0x7f020279;
		public static final int i_turn_list_dirt_grayed = 0x7f02027a;
		public static final int i_turn_list_street = 0x7f02027b;
		public static final int i_turn_list_street_grayed = 0x7f02027c;
		public static final int i_twitter = 0x7f02027d;
		public static final int i_twitter_pressed = 0x7f02027e;
		public static final int i_utv = 0x7f02027f;
		public static final int i_vehicle = 0x7f020280;
		public static final int i_vehicle_pressed = 0x7f020281;
		public static final int i_volume = 0x7f020282;
		public static final int i_waypoint = 0x7f020283;
		public static final int i_waypoint_disabled = 0x7f020284;
		public static final int i_waypoint_pressed = 0x7f020285;
		public static final int i_waypoint_selected = 0x7f020286;
		public static final int i_wp_trail_w = 0x7f020287;
		public static final int i_wp_trip_w = 0x7f020288;
		public static final int i_wp_x = 0x7f020289;
		public static final int i_zoom_in_w = 0x7f02028a;
		public static final int ic_plusone_medium_off_client = 0x7f02028b;
		public static final int ic_plusone_small_off_client = 0x7f02028c;
		public static final int ic_plusone_standard_off_client = 0x7f02028d;
		public static final int ic_plusone_tall_off_client = 0x7f02028e;

		public static final int img_digitalglobe_1 = 0x7f02028f;
		public static final int img_digitalglobe_2 = 0x7f020290;
		public static final int img_digitalglobe_3 = 0x7f020291;
		public static final int img_digitalglobe_4 = 0x7f020292;
		public static final int instagram_pressable = 0x7f020293;
		public static final int list_state_selector_dark = 0x7f020294;
		public static final int list_state_selector_light = 0x7f020295;
		public static final int list_state_selector_white = 0x7f020296;
		public static final int lo_must_icon_selector = 0x7f020297;
		public static final int lo_some_icon_selector = 0x7f020298;
		public static final int magellan = 0x7f020299;
		public static final int map_options_button_look = 0x7f02029a;
		public static final int od_menu_tracks_icon = 0x7f02029b;
		public static final int od_rating_star = 0x7f02029c;
		public static final int orv_audio_menu_buttons = 0x7f02029d;
		public static final int orv_backtrack_button_state_selector = 0x7f02029e;
		public static final int orv_button_state_selector = 0x7f02029f;
		public static final int orv_checkbox_off_selector = 0x7f0202a0;
		public static final int orv_checkbox_on_selector = 0x7f0202a1;
		public static final int orv_close_button_state_selector = 0x7f0202a2;
		public static final int orv_dashboard_mainbutton = 0x7f0202a3;
		public static final int orv_difficulties_icons = 0x7f0202a4;
		public static final int orv_difficulty_button_bkgr = 0x7f0202a5;
		public static final int orv_edit_profile_selector = 0x7f0202a6;
		public static final int orv_edit_type_selector = 0x7f0202a7;
		public static final int orv_empty_selector = 0x7f0202a8;
		public static final int orv_exit_button = 0x7f0202a9;
		public static final int orv_finish_button_state_selector = 0x7f0202aa;
		public static final int orv_fragment_difficluty_grid_background_left_round = 0x7f0202ab;
		public static final int orv_fragment_difficluty_grid_background_no_round = 0x7f0202ac;
		public static final int orv_fragment_difficluty_grid_background_pr_1_level = 0x7f0202ad;
		public static final int orv_fragment_difficluty_grid_background_pr_3_level = 0x7f0202ae;

		public static final int orv_fragment_difficluty_grid_background_rating_1 = 0x7f0202af;
		public static final int orv_fragment_difficluty_grid_background_rating_5 = 0x7f0202b0;
		public static final int orv_fragment_difficluty_grid_background_right_round = 0x7f0202b1;
		public static final int orv_fragment_difficluty_grid_background_ter_left_level = 0x7f0202b2;
		public static final int orv_fragment_difficluty_grid_pitch_level = 0x7f0202b3;
		public static final int orv_fragment_difficluty_grid_roll_level = 0x7f0202b4;
		public static final int orv_indicator_radiobutton_bkgr = 0x7f0202b5;
		public static final int orv_jeepwave_button_state_selector = 0x7f0202b6;
		public static final int orv_journal_log_radio_buttons_left = 0x7f0202b7;
		public static final int orv_journal_log_radio_buttons_right = 0x7f0202b8;
		public static final int orv_journal_twocolourlistview_item_bkgr = 0x7f0202b9;
		public static final int orv_journal_twocolourlistview_selectableitem_bkgr = 0x7f0202ba;
		public static final int orv_magellan_selected_selector = 0x7f0202bb;
		public static final int orv_oval_checkbox_look = 0x7f0202bc;
		public static final int orv_progress_bar_view = 0x7f0202bd;
		public static final int orv_quick_waypoint_pressed_with_background = 0x7f0202be;
		public static final int orv_rating_bar_star_bkgr = 0x7f0202bf;
		public static final int orv_rating_level_list = 0x7f0202c0;
		public static final int orv_rating_selected_1 = 0x7f0202c1;
		public static final int orv_rating_selected_2 = 0x7f0202c2;
		public static final int orv_rating_selected_3 = 0x7f0202c3;
		public static final int orv_rating_selected_4 = 0x7f0202c4;
		public static final int orv_rating_selected_5 = 0x7f0202c5;
		public static final int orv_search_filter_toggle_center_bg = 0x7f0202c6;
		public static final int orv_search_filter_toggle_difficulty_1_layer = 0x7f0202c7;
		public static final int orv_search_filter_toggle_difficulty_2_layer = 0x7f0202c8;
		public static final int orv_search_filter_toggle_difficulty_3_layer = 0x7f0202c9;
		public static final int orv_search_filter_toggle_difficulty_4_layer = 0x7f0202ca;
		public static final int orv_search_filter_toggle_left_bg = 0x7f0202cb;

		public static final int orv_search_filter_toggle_right_bg = 0x7f0202cc;
		public static final int orv_search_fragment_button_disabled = 0x7f0202cd;
		public static final int orv_search_map_overlay_background = 0x7f0202ce;
		public static final int orv_search_map_overlay_list_background = 0x7f0202cf;
		public static final int orv_search_toggle_difficulty_1 = 0x7f0202d0;
		public static final int orv_search_toggle_difficulty_2 = 0x7f0202d1;
		public static final int orv_search_toggle_difficulty_3 = 0x7f0202d2;
		public static final int orv_search_toggle_difficulty_4 = 0x7f0202d3;
		public static final int orv_search_toggle_rating_1_bg = 0x7f0202d4;
		public static final int orv_search_toggle_rating_2_bg = 0x7f0202d5;
		public static final int orv_search_toggle_rating_3_bg = 0x7f0202d6;
		public static final int orv_search_toggle_rating_4_bg = 0x7f0202d7;
		public static final int orv_search_toggle_rating_5_bg = 0x7f0202d8;
		public static final int orv_search_toggle_sort_by_bg = 0x7f0202d9;
		public static final int orv_select_waypoint_state_selector_on = 0x7f0202da;
		public static final int orv_state_color_selector = 0x7f0202db;
		public static final int orv_trackme_action_pause_button_bkgr = 0x7f0202dc;

		public static final int orv_trackme_action_resume_button_bkgr = 0x7f0202dd;
		public static final int orv_waypoint_button_state_selector = 0x7f0202de;
		public static final int orv_waypoint_line = 0x7f0202df;
		public static final int orv_waypoint_quick_button_state_selector = 0x7f0202e0;
		public static final int orv_waypoint_track_me_button = 0x7f0202e1;
		public static final int orv_zoom_in_bkgr = 0x7f0202e2;
		public static final int orv_zoom_out_bkgr = 0x7f0202e3;
		public static final int ovl_difficulty_area = 0x7f0202e4;
		public static final int ovl_divider_horz = 0x7f0202e5;
		public static final int ovl_divider_horz_pressed = 0x7f0202e6;
		public static final int ovl_photos_selected = 0x7f0202e7;
		public static final int ovl_scale_ruler = 0x7f0202e8;
		public static final int ovl_scrollbar_down = 0x7f0202e9;
		public static final int ovl_scrollbar_up = 0x7f0202ea;
		public static final int plus_pressable = 0x7f0202eb;
		public static final int powered_by_google_dark = 0x7f0202ec;
		public static final int powered_by_google_light = 0x7f0202ed;
		public static final int progressbar_custom = 0x7f0202ee;
		public static final int radio_button_text_color = 0x7f0202ef;
		public static final int radio_checked = 0x7f0202f0;
		public static final int radio_unchecked = 0x7f0202f1;
		public static final int radiobutton_drawable = 0x7f0202f2;
		public static final int record_status_level_list = 0x7f0202f3;
		public static final int rect_button_selector = 0x7f0202f4;
		public static final int red_circle_drawable = 0x7f0202f5;
		public static final int round_button_bottom_selector = 0x7f0202f6;
		public static final int round_button_left_selector = 0x7f0202f7;
		public static final int round_button_right_selector = 0x7f0202f8;
		public static final int round_button_selector = 0x7f0202f9;
		public static final int round_button_top_selector = 0x7f0202fa;
		public static final int route_selector = 0x7f0202fb;
		public static final int search_button_state_selector = 0x7f0202fc;
		public static final int search_day_bubble_button_list = 0x7f0202fd;
		public static final int search_day_bubble_end = 0x7f0202fe;
		public static final int search_day_bubble_round_end = 0x7f0202ff;
		public static final int search_day_subicon_layout_background = 0x7f020300;
		public static final int seekbar_progress = 0x7f020301;
		public static final int seekbar_progress_bg = 0x7f020302;
		public static final int slider_whitepatch = 0x7f020303;
		public static final int sym_keyboard_delete = 0x7f020304;
		public static final int sym_keyboard_done = 0x7f020305;
		public static final int toggle_hide_button = 0x7f020306;
		public static final int toggle_track_button = 0x7f020307;
		public static final int toggle_trail_button = 0x7f020308;
		public static final int trail_icon_selector = 0x7f020309;
		public static final int transparent = 0x7f02030a;
		public static final int trip_icon_selector = 0x7f02030b;
		public static final int trx_info_background = 0x7f02030c;
		public static final int twitter_pressable = 0x7f02030d;
		public static final int ugds_objects_map_list_item_bkgr = 0x7f02030e;
		public static final int vehicles_icon_selector = 0x7f02030f;
		public static final int vertical_scroll_down = 0x7f020310;
		public static final int vertical_scroll_up = 0x7f020311;
		public static final int video_pause_icon_selector = 0x7f020312;
		public static final int video_play_icon_selector = 0x7f020313;
		public static final int wd_must_icon_selector = 0x7f020314;
		public static final int wd_some_icon_selector = 0x7f020315;
		public static final int white_frame_drawable = 0x7f020316;
		public static final int white_square_drawable = 0x7f020317;
		public static final int wp_popup_save_to_log_button = 0x7f020318;
	}

	public static final class dimen {
		public static final int achievement_text_size_max = 0x7f0d0096;

		public static final int achievement_text_size_min = 0x7f0d0095;
		public static final int action_menu_bar_btn_padding = 0x7f0d0050;
		public static final int bottom_controlbar_height = 0x7f0d0049;
		public static final int bottom_controlbar_transparent_height = 0x7f0d004a;
		public static final int bundle_download_activity_margin = 0x7f0d001a;
		public static final int bundle_download_activity_view_padding = 0x7f0d001b;
		public static final int center_me_bottom_margin_percent = 0x7f0d0000;
		public static final int close_button_empty = 0x7f0d00c5;
		public static final int close_button_top = 0x7f0d00c4;
		public static final int compass_pusher = 0x7f0d0010;
		public static final int control_bar_notification_left_padding = 0x7f0d0053;

		public static final int control_bar_notification_right_padding = 0x7f0d0054;
		public static final int controlbar_caret_size = 0x7f0d004c;
		public static final int controlbar_height = 0x7f0d004b;
		public static final int controlbar_icon_padding = 0x7f0d004d;
		public static final int controlbar_item_horizontal_padding = 0x7f0d004e;
		public static final int controlbar_item_vertical_padding = 0x7f0d004f;
		public static final int difficulty_icon_left_margin = 0x7f0d008d;
		public static final int difficulty_icon_top_margin = 0x7f0d008e;
		public static final int dropdownlist_min_height = 0x7f0d0063;
		public static final int edit_text_padding = 0x7f0d0064;
		public static final int edit_text_view_fontsize = 0x7f0d00d0;
		public static final int fragment_difficulty_grid_dirt_item_height = 0x7f0d008a;
		public static final int fragment_difficulty_grid_dirt_padding = 0x7f0d008b;
		public static final int fragment_difficulty_grid_terrain_landscape_margin = 0x7f0d008c;
		public static final int fragment_icons_group_top_padding = 0x7f0d0092;
		public static final int fragment_location_info_padding = 0x7f0d0085;
		public static final int fragment_location_info_title_padding = 0x7f0d0086;
		public static final int generic_drawable_padding = 0x7f0d003f;
		public static final int generic_list_item_height = 0x7f0d0031;
		public static final int generic_list_item_icon_height = 0x7f0d0033;
		public static final int generic_list_item_icon_width = 0x7f0d0032;
		public static final int generic_list_item_padding = 0x7f0d0035;
		public static final int generic_list_item_right_padding = 0x7f0d0034;
		public static final int generic_list_item_text_left_padding = 0x7f0d0036;
		public static final int generic_panel_padding = 0x7f0d003e;
		public static final int generic_panel_padding_left = 0x7f0d00cc;
		public static final int generic_panel_padding_right = 0x7f0d00cb;
		public static final int generic_two_colors_list_item_padding = 0x7f0d0037;
		public static final int go_address_landscape_padding_left = 0x7f0d0055;
		public static final int go_address_landscape_padding_right = 0x7f0d0056;
		public static final int gotrail_follow_buttons_drawable_padding = 0x7f0d0078;
		public static final int line_spacing_extra_90_sp = 0x7f0d00aa;
		public static final int line_spacing_top_margin_90_sp = 0x7f0d00a9;
		public static final int main_screen_bottom_bar_drawable_padding = 0x7f0d0089;
		public static final int main_screen_title_top_margin = 0x7f0d0088;
		public static final int map_fragment_cursor_position_for_popup = 0x7f0d0016;
		public static final int map_fragment_screen_zoom__topbottom_pading = 0x7f0d0013;
		public static final int map_fragment_screen_zoom_pading = 0x7f0d0014;
		public static final int map_fragment_screen_zoom_pading_1 = 0x7f0d0015;
		public static final int map_fragment_ugds_object_list_item_height = 0x7f0d0017;
		public static final int map_options_pusher = 0x7f0d000f;
		public static final int map_save_fragment_size_icon_right_margin = 0x7f0d00c8;
		public static final int myroute_key_height = 0x7f0d001f;
		public static final int myroute_options_height = 0x7f0d0020;
		public static final int myroute_table_row_height = 0x7f0d001e;
		public static final int navigation_actionmenu_list_pading = 0x7f0d0012;
		public static final int navigation_actionmenu_list_width = 0x7f0d0011;
		public static final int navigation_download_progress_height = 0x7f0d0008;
		public static final int navigation_guidance_bar_item_layout_height = 0x7f0d0002;
		public static final int navigation_guidance_bar_item_maxWidth = 0x7f0d00cd;
		public static final int navigation_guidance_bar_item_minWidth = 0x7f0d0001;
		public static final int navigation_guidancebar_button_padding = 0x7f0d0004;
		public static final int navigation_guidancebar_futureturn_icon = 0x7f0d0006;
		public static final int navigation_guidancebar_height = 0x7f0d0007;
		public static final int navigation_guidancebar_padding = 0x7f0d0003;
		public static final int navigation_guidancebar_turn_icon = 0x7f0d0005;
		public static final int navigation_laneassist_padding = 0x7f0d000d;
		public static final int navigation_laneassist_padding_internal = 0x7f0d000e;
		public static final int navigation_speedlimit_corners_radius = 0x7f0d000b;
		public static final int navigation_speedlimit_margin_from_right = 0x7f0d000a;
		public static final int navigation_speedlimit_margin_from_top = 0x7f0d0009;
		public static final int navigation_speedlimit_padding = 0x7f0d000c;
		public static final int object_description_common_part_audio_bottom_padding = 0x7f0d0084;
		public static final int object_description_common_part_audio_top_padding = 0x7f0d0083;
		public static final int object_description_common_part_dirty_miles_left_margin = 0x7f0d007e;
		public static final int object_description_common_part_offroad_group_top_margin = 0x7f0d007f;
		public static final int object_description_common_part_separator_padding = 0x7f0d0082;
		public static final int object_description_common_part_star_margin_bottom = 0x7f0d0080;
		public static final int object_description_common_part_star_margin_top = 0x7f0d0081;
		public static final int onetouch_pagenumber_margins = 0x7f0d0045;
		public static final int orv_journal_biglist_completed_data_padding_right = 0x7f0d006f;
		public static final int orv_journal_biglist_datalayout_padding = 0x7f0d006d;
		public static final int orv_journal_biglist_height = 0x7f0d006a;
		public static final int orv_journal_biglist_height_port = 0x7f0d006c;
		public static final int orv_journal_biglist_rating_height = 0x7f0d006e;
		public static final int orv_journal_date_text_size = 0x7f0d0070;
		public static final int orv_journal_dirtmiles_text_size = 0x7f0d0071;
		public static final int orv_journal_list_height = 0x7f0d00c9;
		public static final int orv_journal_list_left_gap_padding = 0x7f0d0069;
		public static final int orv_portret_pd_left = 0x7f0d00c6;
		public static final int orv_search_list_item_height = 0x7f0d006b;
		public static final int orv_search_list_item_icon_height = 0x7f0d0060;
		public static final int orv_search_list_item_icon_width = 0x7f0d005f;
		public static final int orv_search_list_item_text_margin = 0x7f0d0061;
		public static final int orv_search_map_overlay_name_text_padding = 0x7f0d0062;
		public static final int orv_trail_complete_center_padding_left = 0x7f0d0074;
		public static final int orv_trail_complete_center_padding_right = 0x7f0d0075;
		public static final int orv_trail_complete_text_bottom_padding = 0x7f0d0076;
		public static final int orv_trail_complete_text_top_margin = 0x7f0d0077;
		public static final int orv_trail_complete_unit_bottom_padding = 0x7f0d0073;
		public static final int orv_turnlist_additional_map_overlay_height = 0x7f0d0072;
		public static final int ota_footer_button_margin = 0x7f0d00c3;
		public static final int placeinfo_category_padding = 0x7f0d0040;
		public static final int placeinfo_image_gradient_height = 0x7f0d0044;
		public static final int placeinfo_item_padding = 0x7f0d0041;
		public static final int placeinfo_rating_height = 0x7f0d0042;
		public static final int placeinfo_review_rating_height = 0x7f0d0043;
		public static final int product_details_price_btn_margin = 0x7f0d0030;
		public static final int search_map_overlay_icon_down_padding = 0x7f0d0091;
		public static final int search_map_overlay_margin = 0x7f0d0090;
		public static final int search_result_icon_provider_padding = 0x7f0d0018;
		public static final int search_result_icon_provider_size = 0x7f0d0019;
		public static final int search_text_view_bubble_fontsize = 0x7f0d00cf;
		public static final int search_text_view_height = 0x7f0d00ce;
		public static final int search_text_view_subicon_layout_height = 0x7f0d00d2;
		public static final int search_text_view_subicon_layout_margin_right = 0x7f0d00d3;
		public static final int search_text_view_subicon_layout_width = 0x7f0d00d1;
		public static final int search_text_view_subicon_margin_right = 0x7f0d00d4;
		public static final int searchbar_height = 0x7f0d0046;
		public static final int searchbar_lateral_margin = 0x7f0d0047;
		public static final int searchbar_textedit_padding_size = 0x7f0d0048;
		public static final int splitmap_padding_bottom = 0x7f0d001c;
		public static final int splitmap_padding_top = 0x7f0d001d;
		public static final int square_bottom_half_padding_top = 0x7f0d002a;
		public static final int square_deal_icon_size = 0x7f0d002d;
		public static final int square_deal_icon_yelp_width = 0x7f0d002e;
		public static final int square_distance_text_line_spacing = 0x7f0d002c;
		public static final int square_margin = 0x7f0d0024;
		public static final int square_margin_half = 0x7f0d0025;
		public static final int square_normal_text_line_spacing = 0x7f0d002b;
		public static final int square_padding_horizontal = 0x7f0d0027;
		public static final int square_padding_internal = 0x7f0d0028;
		public static final int square_padding_vertical = 0x7f0d0026;
		public static final int square_top_half_padding_bottom = 0x7f0d0029;
		public static final int square_turn_distance_padding = 0x7f0d002f;
		public static final int subscription_list_item_left_discription_padding = 0x7f0d0039;
		public static final int subscription_product_details_button_minheight = 0x7f0d003a;
		public static final int subscription_product_details_button_minwidth = 0x7f0d003b;
		public static final int subscription_product_details_padding = 0x7f0d0038;
		public static final int text_size_100_sp = 0x7f0d00ab;
		public static final int text_size_10_dp = 0x7f0d0097;
		public static final int text_size_10_sp = 0x7f0d0099;
		public static final int text_size_110_sp = 0x7f0d00ac;
		public static final int text_size_115_dp = 0x7f0d00ad;
		public static final int text_size_120_dp = 0x7f0d00ae;
		public static final int text_size_125_sp = 0x7f0d00af;
		public static final int text_size_12_dp = 0x7f0d009b;
		public static final int text_size_130_sp = 0x7f0d00b0;
		public static final int text_size_150_sp = 0x7f0d00b1;
		public static final int text_size_160_dp = 0x7f0d00b2;
		public static final int text_size_170_sp = 0x7f0d00b3;
		public static final int text_size_180_dp = 0x7f0d00b5;
		public static final int text_size_180_sp = 0x7f0d00b4;
		public static final int text_size_190_dp = 0x7f0d00b6;
		public static final int text_size_200_dp = 0x7f0d00b7;
		public static final int text_size_20_dp = 0x7f0d009c;
		public static final int text_size_20_sp = 0x7f0d009a;
		public static final int text_size_210_dp = 0x7f0d00b8;
		public static final int text_size_220_dp = 0x7f0d00ba;
		public static final int text_size_220_sp = 0x7f0d00b9;
		public static final int text_size_230_dp = 0x7f0d00bc;
		public static final int text_size_230_sp = 0x7f0d00bb;
		public static final int text_size_250_dp = 0x7f0d00bd;
		public static final int text_size_25_dp = 0x7f0d00a5;
		public static final int text_size_28_dp = 0x7f0d00ca;
		public static final int text_size_40_sp = 0x7f0d009d;
		public static final int text_size_50_sp = 0x7f0d009e;
		public static final int text_size_60_sp = 0x7f0d009f;
		public static final int text_size_65_sp = 0x7f0d00a0;
		public static final int text_size_6_dp = 0x7f0d0094;
		public static final int text_size_70_dp = 0x7f0d00a2;
		public static final int text_size_70_sp = 0x7f0d00a1;
		public static final int text_size_80_dp = 0x7f0d00a4;
		public static final int text_size_80_sp = 0x7f0d00a3;
		public static final int text_size_85_dp_line_space_change = 0x7f0d00a6;
		public static final int text_size_85_dp_margin_change = 0x7f0d00a7;
		public static final int text_size_8_dp = 0x7f0d0093;
		public static final int text_size_90_sp = 0x7f0d00a8;
		public static final int text_size_9_sp = 0x7f0d0098;
		public static final int top_bar_left_padding = 0x7f0d0051;
		public static final int top_bar_right_padding = 0x7f0d0052;
		public static final int trackme_action_button_size = 0x7f0d0065;
		public static final int trackme_action_separator_height = 0x7f0d0066;
		public static final int trackme_action_top_text_bottom_margin = 0x7f0d0068;
		public static final int trackme_controls_top_text_size = 0x7f0d0067;
		public static final int turnlist_square_icon_height = 0x7f0d0022;
		public static final int turnlist_square_icon_width = 0x7f0d0021;
		public static final int turnlist_square_left_margin = 0x7f0d0023;
		public static final int ugds_objects_list_margins = 0x7f0d00c7;
		public static final int view_go_info_fragment_top_margin = 0x7f0d0087;
		public static final int view_trail_content_left_margin = 0x7f0d0079;
		public static final int view_trail_content_medium_margin = 0x7f0d007b;
		public static final int view_trail_content_right_margin = 0x7f0d007a;
		public static final int view_trail_content_vertical_margin = 0x7f0d007c;
		public static final int view_trail_follow_trail_button_image_margin = 0x7f0d007d;
		public static final int view_trip_add_entries_button_image_margin = 0x7f0d008f;
		public static final int view_waypoint_fragment_base_left_margin = 0x7f0d0059;
		public static final int view_waypoint_fragment_difficulty_rating_block_vertical_margin = 0x7f0d005e;
		public static final int view_waypoint_fragment_images_container_top_marging = 0x7f0d005a;
		public static final int view_waypoint_fragment_images_row_bottom_marging = 0x7f0d005b;
		public static final int view_waypoint_fragment_portrait_mode_specific_part_top_margin = 0x7f0d005c;
		public static final int view_waypoint_fragment_rating_margin = 0x7f0d0057;
		public static final int view_waypoint_fragment_social_network_note_top_margin = 0x7f0d005d;
		public static final int view_waypoint_fragment_text_margin = 0x7f0d0058;
		public static final int waypoint_button_checkbox_left_marging = 0x7f0d00be;
		public static final int waypoint_type_arrow_top_margin = 0x7f0d00c2;
		public static final int waypoint_type_button_gap = 0x7f0d00c0;
		public static final int waypoint_type_button_height = 0x7f0d00bf;
		public static final int waypoint_type_line_spacing_extra = 0x7f0d003d;
		public static final int waypoint_type_margin_top = 0x7f0d003c;
		public static final int waypoint_type_name_lines_gap = 0x7f0d00c1;
	}

	public static final class bool {
		public static final int build_configuration_VNRouting=0x7f0e000e;
		public static final int DOWNLOAD_MAPS_SEPARATELY=0x7f0e0011;
		public static final int KEYWORD_SEARCH_RESTRICT_RESULTS_TO_ORIGIN_COUNTRY=0x7f0e0012;
		public static final int PLAY_GONG_BEFORE_SAFETY_ALERT=0x7f0e000f;
		public static final int USE_KEYWORD_SEARCH=0x7f0e0010;
		public static final int build_configuration_cash_map=0x7f0e0007;
		public static final int build_configuration_disable_3D=0x7f0e000b;
		public static final int build_configuration_exit_always=0x7f0e0001;
		public static final int build_configuration_free_advertising=0x7f0e0004;
		public static final int build_configuration_gopro=0x7f0e000d;
		public static final int build_configuration_is_only_landscape_mode=0x7f0e0006;
		public static final int build_configuration_is_software_update=0x7f0e0005;
		public static final int build_configuration_offline_trail=0x7f0e000a;
		public static final int build_configuration_scrolls=0x7f0e0000;
		public static final int build_configuration_trail_limit=0x7f0e0008;
		public static final int build_configuration_trial=0x7f0e0009;
		public static final int build_configuration_use_NMEA_instead_of_binary=0x7f0e0003;
		public static final int build_configuration_use_analytic=0x7f0e000c;
		public static final int build_configuration_weblink=0x7f0e0002;
	}

	public static final class color {
		public static final int adv_frame_background=0x7f090048;
		public static final int adv_link=0x7f090049;
		public static final int adv_transp=0x7f09004a;
		public static final int blue_background=0x7f090050;
		public static final int build_configuration_common_alternative_text=0x7f090059;
		public static final int build_configuration_common_disabled_text=0x7f090058;
		public static final int build_configuration_common_highlight_bg=0x7f09005b;
		public static final int build_configuration_common_highlight_color=0x7f090054;
		public static final int build_configuration_common_highlight_text=0x7f090056;
		public static final int build_configuration_common_pressed_bg=0x7f09005a;
		public static final int build_configuration_common_pressed_color=0x7f090053;
		public static final int build_configuration_common_pressed_text=0x7f090057;
		public static final int build_configuration_common_text=0x7f090055;
		public static final int button_colors=0x7f09005c;
		public static final int common_action_bar_splitter=0x7f090008;
		public static final int common_google_signin_btn_text_dark=0x7f09005d;
		public static final int common_google_signin_btn_text_dark_default=0x7f090009;
		public static final int common_google_signin_btn_text_dark_disabled=0x7f09000b;
		public static final int common_google_signin_btn_text_dark_focused=0x7f09000c;
		public static final int common_google_signin_btn_text_dark_pressed=0x7f09000a;
		public static final int common_google_signin_btn_text_light=0x7f09005e;
		public static final int common_google_signin_btn_text_light_default=0x7f09000d;
		public static final int common_google_signin_btn_text_light_disabled=0x7f09000f;
		public static final int common_google_signin_btn_text_light_focused=0x7f090010;
		public static final int common_google_signin_btn_text_light_pressed=0x7f09000e;
		public static final int common_plus_signin_btn_text_dark=0x7f09005f;
		public static final int common_plus_signin_btn_text_dark_default=0x7f090000;
		public static final int common_plus_signin_btn_text_dark_disabled=0x7f090002;
		public static final int common_plus_signin_btn_text_dark_focused=0x7f090003;
		public static final int common_plus_signin_btn_text_dark_pressed=0x7f090001;
		public static final int common_plus_signin_btn_text_light=0x7f090060;
		public static final int common_plus_signin_btn_text_light_default=0x7f090004;
		public static final int common_plus_signin_btn_text_light_disabled=0x7f090006;
		public static final int common_plus_signin_btn_text_light_focused=0x7f090007;
		public static final int common_plus_signin_btn_text_light_pressed=0x7f090005;
		public static final int control_bar_text_disabled=0x7f090047;
		public static final int control_bar_text_enabled=0x7f090046;
		public static final int dlg_control_bar_background=0x7f090045;
		public static final int half_transparent_color=0x7f090044;
		public static final int laneassist_widget_dim_colour=0x7f090042;
		public static final int list_item_text_colors=0x7f090061;
		public static final int progress_back=0x7f09004b;
		public static final int progress_back_t=0x7f09004d;
		public static final int progress_back_t1=0x7f09004c;
		public static final int progress_background=0x7f090041;
		public static final int register_hint_text_color=0x7f09003e;
		public static final int routing_option_background_fastest=0x7f09003a;
		public static final int routing_option_background_leastfreeway=0x7f09003c;
		public static final int routing_option_background_pedestrian=0x7f09003d;
		public static final int routing_option_background_shortest=0x7f09003b;
		public static final int search_tag_background=0x7f090051;
		public static final int selectable_item_background=0x7f090040;
		public static final int shadow=0x7f09003f;
		public static final int significant_traffic_delay=0x7f090043;
		public static final int skin_blue=0x7f09001e;
		public static final int skin_white=0x7f09001f;
		public static final int skin_yellow=0x7f090020;
		public static final int splitmap_tabs_line_color=0x7f090037;
		public static final int splitmap_tabs_line_selected_color=0x7f090038;
		public static final int splitmap_tabs_tab_separator_color=0x7f090039;
		public static final int text_view_colors=0x7f090062;
		public static final int theme_black=0x7f09002f;
		public static final int theme_black_dark_transparent=0x7f090021;
		public static final int theme_black_medium_transparent=0x7f090022;
		public static final int theme_blue_dark=0x7f090023;
		public static final int theme_blue_light=0x7f090024;
		public static final int theme_control_bar_background=0x7f090033;
		public static final int theme_grey_dark=0x7f090025;
		public static final int theme_grey_dark_transparent=0x7f090027;
		public static final int theme_grey_eclipse=0x7f090032;
		public static final int theme_grey_extra_dark=0x7f090031;
		public static final int theme_grey_light=0x7f09002a;
		public static final int theme_grey_medium=0x7f090028;
		public static final int theme_grey_medium_orv=0x7f090029;
		public static final int theme_grey_ultra_light=0x7f090026;
		public static final int theme_list_grey_dark=0x7f090035;
		public static final int theme_list_grey_light=0x7f090036;
		public static final int theme_orange_dark=0x7f09002b;
		public static final int theme_orange_orv_alternative=0x7f090030;
		public static final int theme_red=0x7f09002d;
		public static final int theme_sync_actvity_background=0x7f090034;
		public static final int theme_white=0x7f09002c;
		public static final int theme_white_transparent=0x7f09002e;
		public static final int turn_list_selection_color=0x7f090052;
		public static final int wallet_bright_foreground_disabled_holo_light=0x7f090016;
		public static final int wallet_bright_foreground_holo_dark=0x7f090011;
		public static final int wallet_bright_foreground_holo_light=0x7f090017;
		public static final int wallet_dim_foreground_disabled_holo_dark=0x7f090013;
		public static final int wallet_dim_foreground_holo_dark=0x7f090012;
		public static final int wallet_dim_foreground_inverse_disabled_holo_dark=0x7f090015;
		public static final int wallet_dim_foreground_inverse_holo_dark=0x7f090014;
		public static final int wallet_highlighted_text_holo_dark=0x7f09001b;
		public static final int wallet_highlighted_text_holo_light=0x7f09001a;
		public static final int wallet_hint_foreground_holo_dark=0x7f090019;
		public static final int wallet_hint_foreground_holo_light=0x7f090018;
		public static final int wallet_holo_blue_light=0x7f09001c;
		public static final int wallet_link_text_light=0x7f09001d;
		public static final int wallet_primary_text_holo_light=0x7f090063;
		public static final int wallet_secondary_text_holo_dark=0x7f090064;
		public static final int white_background=0x7f09004f;
		public static final int white_background_tr=0x7f09004e;
	}

	public static final class array {
		public static final int ID_CATEGORY_LIST_FAMILY_DESCRIPTION=0x7f0c002d;
		public static final int ID_CATEGORY_LIST_FAMILY_NAME=0x7f0c002c;
		public static final int ID_CATEGORY_LIST_PRODUCT_ARRAYS=0x7f0c0032;
		public static final int ID_CATEGORY_ORV_LIST_PRODUCT_ARRAYS=0x7f0c0033;
		public static final int ID_FUEL_TYPE_LIST=0x7f0c0000;
		public static final int ID_NAVIGATION_FEATURE_PRODUCT_LIST=0x7f0c0030;
		public static final int ID_PHANTOMALERT_FEATURE_PRODUCT_LIST=0x7f0c0031;
		public static final int ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST=0x7f0c002e;
		public static final int ID_RASTER_TILES_FEATURE_PRODUCT_LIST=0x7f0c002f;
		public static final int ID_REGISTRATION_MENU_ITEMS=0x7f0c0026;
		public static final int ID_SUPPORTED_LANGUAGES=0x7f0c0001;
		public static final int ID_SUPPORTED_VOICES=0x7f0c0010;
		public static final int SEARCH_FACTORY_MAP_NAMES=0x7f0c0011;
		public static final int SEARCH_FACTORY_PROVIDER_NAMES=0x7f0c0012;
		public static final int achievement_row_fields=0x7f0c000c;
		public static final int all_badges=0x7f0c0016;
		public static final int camera=0x7f0c0017;
		public static final int camera_preview=0x7f0c0018;
		public static final int canadian_provinces=0x7f0c0007;
		public static final int canadian_wheeler=0x7f0c0008;
		public static final int contrubitial_trail=0x7f0c000b;
		public static final int dirt_miles=0x7f0c000a;
		public static final int entries_allowednetworks=0x7f0c0022;
		public static final int entries_chimeguidancesound=0x7f0c0029;
		public static final int entries_gasgrades=0x7f0c0003;
		public static final int entries_maporientation=0x7f0c0028;
		public static final int entries_units=0x7f0c0027;
		public static final int entryvalues_allowednetworks=0x7f0c0021;
		public static final int entryvalues_chimeguidancesound=0x7f0c0025;
		public static final int entryvalues_gasgrades=0x7f0c0002;
		public static final int entryvalues_maporientation=0x7f0c0023;
		public static final int entryvalues_units=0x7f0c0024;
		public static final int park_badges=0x7f0c0006;
		public static final int resetsLogOff=0x7f0c0015;
		public static final int resets_for_imperial_system=0x7f0c0013;
		public static final int resets_for_metric_system=0x7f0c0014;
		public static final int sd_path=0x7f0c0004;
		public static final int serch_sort_by=0x7f0c001c;
		public static final int settings_general=0x7f0c001a;
		public static final int settings_logoff=0x7f0c000e;
		public static final int settings_logon=0x7f0c000d;
		public static final int settings_map_display=0x7f0c001b;
		public static final int settings_map_layer=0x7f0c0019;
		public static final int settings_map_layer_values=0x7f0c002a;
		public static final int settings_map_navigation_values=0x7f0c002b;
		public static final int settings_map_save=0x7f0c000f;
		public static final int settings_support_items=0x7f0c0020;
		public static final int state_number=0x7f0c0005;
		public static final int track_attributes_keys_for_values_that_have_long_versions=0x7f0c001d;
		public static final int track_attributes_long_names=0x7f0c001f;
		public static final int track_attributes_short_names=0x7f0c001e;
		public static final int us_states=0x7f0c0009;
	}

	public static final class anim {
		public static final int animation_guidancebar_add=0x7f040000;
		public static final int animation_guidancebar_add_right=0x7f040001;
		public static final int animation_guidancebar_advance=0x7f040002;
		public static final int animation_guidancebar_advance_and_expand=0x7f040003;
		public static final int animation_guidancebar_expand=0x7f040004;
		public static final int fade_in_animation=0x7f040005;
		public static final int translate_down=0x7f040006;
		public static final int translate_up=0x7f040007;
	}

	public static final class attr {
		public static final int adSize=0x7f010000;
		public static final int adSizes=0x7f010001;
		public static final int adUnitId=0x7f010002;
		public static final int buttonSize=0x7f010003;
		public static final int colorScheme=0x7f010004;
		public static final int scopeUris=0x7f010005;
		public static final int imageAspectRatioAdjust=0x7f010006;
		public static final int imageAspectRatio=0x7f010007;
		public static final int circleCrop=0x7f010008;
		public static final int mapType=0x7f010009;
		public static final int cameraBearing=0x7f01000a;
		public static final int cameraTargetLat=0x7f01000b;
		public static final int cameraTargetLng=0x7f01000c;
		public static final int cameraTilt=0x7f01000d;
		public static final int cameraZoom=0x7f01000e;
		public static final int liteMode=0x7f01000f;
		public static final int uiCompass=0x7f010010;
		public static final int uiRotateGestures=0x7f010011;
		public static final int uiScrollGestures=0x7f010012;
		public static final int uiTiltGestures=0x7f010013;
		public static final int uiZoomControls=0x7f010014;
		public static final int uiZoomGestures=0x7f010015;
		public static final int useViewLifecycle=0x7f010016;
		public static final int zOrderOnTop=0x7f010017;
		public static final int uiMapToolbar=0x7f010018;
		public static final int ambientEnabled=0x7f010019;
		public static final int appTheme=0x7f01001a;
		public static final int environment=0x7f01001b;
		public static final int fragmentStyle=0x7f01001c;
		public static final int fragmentMode=0x7f01001d;
		public static final int buyButtonHeight=0x7f01001e;
		public static final int buyButtonWidth=0x7f01001f;
		public static final int buyButtonText=0x7f010020;
		public static final int buyButtonAppearance=0x7f010021;
		public static final int maskedWalletDetailsTextAppearance=0x7f010022;
		public static final int maskedWalletDetailsHeaderTextAppearance=0x7f010023;
		public static final int maskedWalletDetailsBackground=0x7f010024;
		public static final int maskedWalletDetailsButtonTextAppearance=0x7f010025;
		public static final int maskedWalletDetailsButtonBackground=0x7f010026;
		public static final int maskedWalletDetailsLogoTextColor=0x7f010027;
		public static final int maskedWalletDetailsLogoImageType=0x7f010028;
		public static final int windowTransitionStyle=0x7f010029;
		public static final int eco_width=0x7f01002a;
		public static final int eco_height=0x7f01002b;
		public static final int eco_flapWidth=0x7f01002c;
		public static final int eco_flapHeight=0x7f01002d;
		public static final int eco_interactive=0x7f01002e;
		public static final int eco_infinite=0x7f01002f;
		public static final int eco_scrollThreshold=0x7f010030;
		public static final int eco_rollThreshold=0x7f010031;
		public static final int eco_rollTime=0x7f010032;
		public static final int eco_backgroundImage=0x7f010033;
		public static final int eco_dividerImage=0x7f010034;
		public static final int eco_wheelsImage=0x7f010035;
		public static final int eco_topImage=0x7f010036;
		public static final int eco_bottomImage=0x7f010037;
		public static final int eco_topShadow=0x7f010038;
		public static final int eco_bottomShadow=0x7f010039;
		public static final int eco_bottomHighlight=0x7f01003a;
		public static final int eco_stretchy=0x7f01003b;
		public static final int eco_cameraDistance=0x7f01003c;
		public static final int eco_useNewAnimation=0x7f01003d;
		public static final int minTextSize=0x7f01003e;
		public static final int maxTextSize=0x7f01003f;
		public static final int showActiveRoute=0x7f010040;
		public static final int showCenterMe=0x7f010041;
		public static final int enableExploreTimer=0x7f010042;
		public static final int editTextMinWidth=0x7f010043;
		public static final int side_margins=0x7f010044;
		public static final int top_margin=0x7f010045;
		public static final int state=0x7f010046;
		public static final int handle=0x7f010047;
		public static final int content=0x7f010048;
		public static final int fromEdge=0x7f010049;
		public static final int bottomOffset=0x7f01004a;
		public static final int topOffset=0x7f01004b;
		public static final int animateOnClick=0x7f01004c;
		public static final int animateFling=0x7f01004d;
		public static final int closedRatio=0x7f01004e;
		public static final int partialClosedRatio=0x7f01004f;
		public static final int backButton=0x7f010050;
		public static final int fancyCaret=0x7f010051;
		public static final int custom=0x7f010052;
		public static final int heightPercent=0x7f010053;
		public static final int widthPercent=0x7f010054;
		public static final int persent_for_min_values=0x7f010055;
		public static final int speedLimitTextView=0x7f010056;
		public static final int cancelIcon=0x7f010057;
		public static final int searchTextView=0x7f010058;
		public static final int listviewBackgroundTwocolour=0x7f010059;
		public static final int listviewBackgroundTwocolourNoSelection=0x7f01005a;
		public static final int header=0x7f01005b;
		public static final int header_height_percent=0x7f01005c;
		public static final int footer=0x7f01005d;
		public static final int footer_height_percent=0x7f01005e;
		public static final int header_as_footer=0x7f01005f;
		public static final int use_two_color=0x7f010060;
		public static final int percent_of_total=0x7f010061;
		public static final int layout_pixels_percents=0x7f010062;
		public static final int head_text=0x7f010063;
		public static final int depth_text=0x7f010064;
		public static final int icon_level=0x7f010065;
		public static final int type=0x7f010066;
		public static final int scroll_header=0x7f010067;
		public static final int scroll_header_height_percent=0x7f010068;
		public static final int scroll_footer=0x7f010069;
		public static final int scroll_footer_height_percent=0x7f01006a;
		public static final int scroll_header_as_footer=0x7f01006b;
		public static final int orientation=0x7f01006c;
		public static final int max=0x7f01006d;
		public static final int progress=0x7f01006e;
		public static final int thumb=0x7f01006f;
		public static final int progress_drawble=0x7f010070;
		public static final int other_drawble=0x7f010071;
		public static final int space_under_thumb=0x7f010072;
		public static final int progress_thickness_factor=0x7f010073;
		public static final int other_thickness_factor=0x7f010074;
		public static final int numColumns=0x7f010075;
		public static final int padding_top_percent=0x7f010076;
		public static final int padding_bottom_percent=0x7f010077;
		public static final int height_source=0x7f010078;
		public static final int width_percent=0x7f010079;
		public static final int height_percent=0x7f01007a;
		public static final int min_width_percent=0x7f01007b;
		public static final int min_height_percent=0x7f01007c;
		public static final int move_point_position=0x7f01007d;
		public static final int layout_orientation=0x7f01007e;
		public static final int rating=0x7f01007f;
	}
}
