/*
 * Renders a mixed list of ski-day rows and a season summary row from one row layout that is reused
 * for every position. getView inflates the layout only when the list offers no recycled view, then
 * picks the row kind from the item. A non-null username means the summary; otherwise the unsent
 * and divider flags choose between the normal, unsent and divider frames. Each branch hides the
 * frames of the other kinds and fills only its own, so a recycled view that last showed one kind
 * displays correctly as another. Items come from SkiDaysListItemSharedLibrary, whose two
 * constructors match the two top-level kinds.
 */
package com.branofen.skidays;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenbevio.branofen.R;

import java.util.List;

/**
 * Resource id 0 is passed to the ArrayAdapter superclass because getView is overridden and
 * inflates its own layout rather than using the default single-TextView binding.
 */
public class SkiDaysListAdapterSharedLibrary extends ArrayAdapter<SkiDaysListItemSharedLibrary> {
	/**
	 * Created once from the constructor's context and reused for every inflation in getView.
	 */
	private LayoutInflater layoutInflater;

	public SkiDaysListAdapterSharedLibrary(Context context, List<SkiDaysListItemSharedLibrary> objects) {
		super(context, 0, objects);

		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			// Inflated without a parent only when no recycled row exists; a reused row skips this
			// and has its contents overwritten below.
			view = layoutInflater.inflate(R.layout.it_ski_days_list_row_shared_library, null);
		}

		// The item's own fields drive every choice below; the adapter keeps no per-row state of
		// its own.
		SkiDaysListItemSharedLibrary skiDaysListItemSharedLibrary = getItem(position);

        //If this is indeed a ski day and not the summary.
        if (skiDaysListItemSharedLibrary.username == null) {
            //You don't see the summary block.
            LinearLayout linearLayoutSummary = (LinearLayout) view.findViewById(R.id.linearLayoutSummary);
            // Hiding the summary block is needed because a recycled view may have last shown the
            // summary row.
            linearLayoutSummary.setVisibility(View.GONE);

            //If this isn't an unsent ski day.
            if (skiDaysListItemSharedLibrary.isUnsent() == false) {
                // All three frames are set on every pass, since which one is visible depends on
                // what the recycled view last held.
                view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.GONE);
                view.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);
                view.findViewById(R.id.frameLayoutDefault).setVisibility(View.VISIBLE);

                ImageView imageViewTrackType = (ImageView) view.findViewById(R.id.imageViewTrackType);
                // -1 marks "no icon" for the track type; any other value is used as a drawable
                // resource id.
                if (skiDaysListItemSharedLibrary.getTrackTypeIcon() != -1) {
                    imageViewTrackType.setImageResource(skiDaysListItemSharedLibrary.getTrackTypeIcon());
                    imageViewTrackType.setVisibility(View.VISIBLE);
                } else {
                    imageViewTrackType.setVisibility(View.GONE);
                }

                TextView textViewResortName = (TextView) view.findViewById(R.id.textViewResortName);
                textViewResortName.setText(skiDaysListItemSharedLibrary.getResortName());
                // An empty resort name hides the text view so it takes no space; getResortName()
                // must be non-null here because length() is called on it.
                if (skiDaysListItemSharedLibrary.getResortName().length() != 0) {
                    textViewResortName.setVisibility(View.VISIBLE);
                } else {
                    textViewResortName.setVisibility(View.GONE);
                }

                //If the geometry is processed.
                if (skiDaysListItemSharedLibrary.isGeometryProcessed()) {
                    view.findViewById(R.id.textViewInProgress).setVisibility(View.GONE);
                    view.findViewById(R.id.linearLayoutValues).setVisibility(View.VISIBLE);

                    TextView textViewStartdate = (TextView) view.findViewById(R.id.textViewStartdate);
                    textViewStartdate.setText(skiDaysListItemSharedLibrary.getStartdate());

                    // For each of the three slots, an icon of -1 clears the image with
                    // setImageDrawable(null) so a reused row does not keep the previous item's
                    // icon; the slot's text is set in both cases.
                    if (skiDaysListItemSharedLibrary.getIcon1() != -1) {
                        ImageView imageViewValue1 = (ImageView) view.findViewById(R.id.imageViewValue1);
                        imageViewValue1.setImageResource(skiDaysListItemSharedLibrary.getIcon1());
                    } else {
                        ((ImageView) view.findViewById(R.id.imageViewValue1)).setImageDrawable(null);
                    }

                    TextView textViewValue1 = (TextView) view.findViewById(R.id.textViewValue1);
                    textViewValue1.setText(skiDaysListItemSharedLibrary.getText1());

                    if (skiDaysListItemSharedLibrary.getIcon2() != -1) {
                        ImageView imageViewValue2 = (ImageView) view.findViewById(R.id.imageViewValue2);
                        imageViewValue2.setImageResource(skiDaysListItemSharedLibrary.getIcon2());
                    } else {
                        ((ImageView) view.findViewById(R.id.imageViewValue2)).setImageDrawable(null);
                    }

                    TextView textViewValue2 = (TextView) view.findViewById(R.id.textViewValue2);
                    textViewValue2.setText(skiDaysListItemSharedLibrary.getText2());

                    if (skiDaysListItemSharedLibrary.getIcon3() != -1) {
                        ImageView imageViewValue3 = (ImageView) view.findViewById(R.id.imageViewValue3);
                        imageViewValue3.setImageResource(skiDaysListItemSharedLibrary.getIcon3());
                    } else {
                        ((ImageView) view.findViewById(R.id.imageViewValue3)).setImageDrawable(null);
                    }

                    TextView textViewValue3 = (TextView) view.findViewById(R.id.textViewValue3);
                    textViewValue3.setText(skiDaysListItemSharedLibrary.getText3());
                }
                //Else, if it's still processing.
                else {
                    view.findViewById(R.id.linearLayoutValues).setVisibility(View.GONE);
                    view.findViewById(R.id.textViewInProgress).setVisibility(View.VISIBLE);

                    TextView textViewStartdate = (TextView) view.findViewById(R.id.textViewStartdate);
                    textViewStartdate.setText(skiDaysListItemSharedLibrary.getStartdate());
                }

                // The photo indicator is set both ways so that a recycled row does not carry over
                // the last item's state.
                if (skiDaysListItemSharedLibrary.hasPhotos()) {
                    view.findViewById(R.id.imageViewPhoto).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.imageViewPhoto).setVisibility(View.GONE);
                }
            }
            //This is an unsent ski day.
            else {
                // The divider flag is tested only inside the unsent branch, so an item is drawn as
                // a divider only when both unsent and divider are true.
                if (skiDaysListItemSharedLibrary.isDivider() == false) {
                    view.findViewById(R.id.frameLayoutDefault).setVisibility(View.GONE);
                    view.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);
                    view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.VISIBLE);

                    TextView textViewStartdateUnsent = (TextView) view.findViewById(R.id.textViewStartdateUnsent);
                    textViewStartdateUnsent.setText(skiDaysListItemSharedLibrary.getStartdate());
                }
                //This is a divider.
                else {
                    view.findViewById(R.id.frameLayoutDefault).setVisibility(View.GONE);
                    view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.GONE);
                    FrameLayout frameLayoutDivider = (FrameLayout) view.findViewById(R.id.frameLayoutDivider);
                    frameLayoutDivider.setVisibility(View.VISIBLE);

                    TextView textViewDivider = (TextView) view.findViewById(R.id.textViewText);

                    // A divider with a resort name shows it as a heading on the normal item
                    // background; with an empty name it collapses to a bare, transparent spacer.
                    if (skiDaysListItemSharedLibrary.getResortName().length() != 0) {
                        textViewDivider.setText(skiDaysListItemSharedLibrary.getResortName());
                        textViewDivider.setVisibility(View.VISIBLE);
                        frameLayoutDivider.setBackgroundResource(R.drawable.list_item_normal);
                    } else {
                        textViewDivider.setVisibility(View.GONE);
                        frameLayoutDivider.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        }
        //This is indeed a summary.
        else {
            // The three ski-day frames are hidden here, and the summary block is made visible only
            // after all its fields are filled.
            view.findViewById(R.id.frameLayoutDefault).setVisibility(View.GONE);
            view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.GONE);
            view.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);

            TextView textViewUsername = (TextView) view.findViewById(R.id.textViewUsername);
            textViewUsername.setText(skiDaysListItemSharedLibrary.username);

            TextView textViewActivities = (TextView) view.findViewById(R.id.textViewActivities);
            // The summary's view field chooses between two layouts of the same slots. Any value
            // other than "summer" (compared ignoring case) keeps the skiing fields. Because
            // compareToIgnoreCase is called on view, it must be set before a summary row is drawn.
            if (skiDaysListItemSharedLibrary.view.compareToIgnoreCase("summer") != 0) {
                textViewActivities.setText(skiDaysListItemSharedLibrary.skidays);

                // The count arrives as a string, and only the exact text "1" switches the label to
                // the singular it_activity string: "1" does, while "01" or "3" do not.
                if (skiDaysListItemSharedLibrary.skidays.compareToIgnoreCase("1") == 0) {
                    TextView textViewActivitiesLabel = (TextView) view.findViewById(R.id.textViewActivitiesText);
                    textViewActivitiesLabel.setText(R.string.it_activity);
                }
            } else {
                textViewActivities.setText(skiDaysListItemSharedLibrary.days);

                if (skiDaysListItemSharedLibrary.days.compareToIgnoreCase("1") == 0) {
                    TextView textViewActivitiesLabel = (TextView) view.findViewById(R.id.textViewActivitiesText);
                    textViewActivitiesLabel.setText(R.string.it_activity);
                }
            }

            TextView textViewSeason = (TextView) view.findViewById(R.id.textViewSeason);
            textViewSeason.setText(skiDaysListItemSharedLibrary.season);

            TextView textViewDistanceDown = (TextView) view.findViewById(R.id.textViewDistanceDown);
            // In the summer layout this slot shows distanceTotal, and its icon is swapped for the
            // distance icon.
            if (skiDaysListItemSharedLibrary.view.compareToIgnoreCase("summer") != 0) {
                textViewDistanceDown.setText(skiDaysListItemSharedLibrary.distanceDown);
            } else {
                textViewDistanceDown.setText(skiDaysListItemSharedLibrary.distanceTotal);

                ImageView imageViewTop = (ImageView) view.findViewById(R.id.imageViewTop);
                imageViewTop.setImageResource(R.drawable.distance_icon);
            }

            TextView textViewAltitudeDown = (TextView) view.findViewById(R.id.textViewAltitudeDown);
            // Summer shows the ascent in this slot and moves the descent into the lifts slot
            // below, changing both icons to match.
            if (skiDaysListItemSharedLibrary.view.compareToIgnoreCase("summer") != 0) {
                textViewAltitudeDown.setText(skiDaysListItemSharedLibrary.altitudeDown);
            } else {
                textViewAltitudeDown.setText(skiDaysListItemSharedLibrary.altitudeUp);

                ImageView imageViewLeft = (ImageView) view.findViewById(R.id.imageViewLeft);
                imageViewLeft.setImageResource(R.drawable.altitude_ascend_icon);
            }

            TextView textViewLifts = (TextView) view.findViewById(R.id.textViewLifts);
            if (skiDaysListItemSharedLibrary.view.compareToIgnoreCase("summer") != 0) {
                textViewLifts.setText(skiDaysListItemSharedLibrary.lifts);
            } else {
                textViewLifts.setText(skiDaysListItemSharedLibrary.altitudeDown);

                ImageView imageViewCenter = (ImageView) view.findViewById(R.id.imageViewCenter);
                imageViewCenter.setImageResource(R.drawable.altitude_drop_icon);
            }

            TextView textViewResorts = (TextView) view.findViewById(R.id.textViewResorts);
            textViewResorts.setText(skiDaysListItemSharedLibrary.resorts);

            // Only the summer layout replaces the right-hand icon; the resorts text is the same in
            // both layouts.
            if (skiDaysListItemSharedLibrary.view.compareToIgnoreCase("summer") == 0) {
                ImageView imageViewRight = (ImageView) view.findViewById(R.id.imageViewRight);
                imageViewRight.setImageResource(R.drawable.icon_house);
            }

            LinearLayout linearLayoutSummary = (LinearLayout) view.findViewById(R.id.linearLayoutSummary);
            linearLayoutSummary.setVisibility(View.VISIBLE);
        }

		// The same view is returned whether it was inflated here or passed in for reuse.
		return view;
	}
}
