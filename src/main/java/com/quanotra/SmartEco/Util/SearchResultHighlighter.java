package com.quanotra.SmartEco.Util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Pair;

import com.quanotra.EML.Searching.ISearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the two lines a search result is listed with.
 */
public final class SearchResultHighlighter {

	private static final String DETAIL_SEPARATOR = ", ";

	private SearchResultHighlighter() {
	}

	/**
	 * The title is the result's name in bold (its first address line when it has no name); the
	 * detail is its other address lines, joined by commas.
	 * 
	 * @return the title (first) and the detail (second); the detail is empty when there is none
	 */
	public static Pair<CharSequence, CharSequence> buildHighlightedTitleAndDetail(ISearchResult result) {
		List<String> detailLines = new ArrayList<String>();
		List<String> addressLines = result.getAddressLines();
		if (addressLines != null) {
			for (String line : addressLines) {
				if (!TextUtils.isEmpty(line)) {
					detailLines.add(line);
				}
			}
		}
		String title = result.getName();
		if (TextUtils.isEmpty(title)) {
			title = detailLines.isEmpty() ? "" : detailLines.remove(0);
		}
		SpannableString highlightedTitle = new SpannableString(title);
		highlightedTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return new Pair<CharSequence, CharSequence>(highlightedTitle, TextUtils.join(DETAIL_SEPARATOR, detailLines));
	}
}
