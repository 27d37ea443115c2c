package com.melvera.ORV.PlaceInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.ORV.Activity.BaseActivityWithEngine;
import com.melvera.ORV.R;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.UI.ObjectSaver;

import java.util.List;

/**
 * Shows a place handed over through the reference-countable drop (its id in the intent extra
 * "com.melvera.ORV.PlaceInfo.PlaceInfoActivity"): name, address and the titles of its deals. The
 * go button opens GoActivity for the place, and this screen closes once a route was activated there.
 */
public final class PlaceInfoActivity extends BaseActivityWithEngine {

	private static final String INTENT_EXTRA_LOCATION = "com.melvera.ORV.PlaceInfo.PlaceInfoActivity";

	private static final int REQUEST_CODE_GO = 1;

	private Location mLocation;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Like GoActivity, mLocation keeps the result of addContentTemplateType, which onDestroy
		// releases.
		addObjectSaver("mLocation", new ObjectSaver.Client<Location>() {

			public Location provideFallbackObject() {
				final long id = getIntent().getLongExtra(INTENT_EXTRA_LOCATION, 0);
				return (Location) getMainApp().getReferenceCountableDrop().retrieve(id);
			}

			public void onObjectDetermined(final Location object) {
				if (object != null) {
					mLocation = getMainApp().addContentTemplateType(object);
				}
			}
		});
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_info);
	}

	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		if (mLocation == null) {
			Toast.makeText(this, R.string.ID_PLACEINFO_LOCATION_NOT_DETERMINED_ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		((TextView) findViewById(R.id.placeInfoName)).setText(mLocation.getName());

		final FormattedAddress fa = mLocation.getFormattedAddressNoName(false);
		try {
			((TextView) findViewById(R.id.placeInfoAddress)).setText(fa.joinAllFields());
		} finally {
			fa.release();
		}

		// One line per deal, its title.
		final StringBuilder deals = new StringBuilder();
		final List<PlaceInfoDeal> dealList = PlaceInfoDeal.parseLocationInfo(mLocation);
		if (dealList != null) {
			for (PlaceInfoDeal deal : dealList) {
				if (deals.length() > 0) {
					deals.append('\n');
				}
				deals.append(deal.mTitle);
			}
		}
		((TextView) findViewById(R.id.placeInfoDeals)).setText(deals.toString());

		findViewById(R.id.placeInfoGoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(PlaceInfoActivity.this, GoActivity.class);
				intent.putExtra(GoActivity.INTENT_EXTRA_LOCATION,
						getMainApp().getReferenceCountableDrop().store(mLocation));
				startActivityForResult(intent, REQUEST_CODE_GO);
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_CODE_GO) {
			// GoActivity answers RESULT_OK once it activated the route to this place.
			if (resultCode == Activity.RESULT_OK) {
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		if (mLocation != null) {
			mLocation.release();
			mLocation = null;
		}
		super.onDestroy();
	}
}
