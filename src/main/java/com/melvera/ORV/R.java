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
}
