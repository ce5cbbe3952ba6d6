/*
 * Shows an array of strings as list rows built from direction_result_item, and picks the row style
 * from the parent list's id. Inside directionResultDetails each row gets a number from 1 and no
 * icon; in other lists it gets a chevron and no number.
 */
package md.fest.maps.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import md.fest.map.R;

/**
 * Direction Results
 *  steps / route details
 */
public final class DirectionResultAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] items;

    public DirectionResultAdapter(final Context context, final String[] items) {
        // The -1 layout id is never used, because getView inflates its own row layout.
        super(context, -1, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused.
        View rowView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.direction_result_item, parent, false);

        // rows
        final TextView title = (TextView) rowView.findViewById(R.id.textview_title);
        final TextView counter = (TextView) rowView.findViewById(R.id.textview_counter);
        final ImageView icon = (ImageView) rowView.findViewById(R.id.imageview_icon);

        /**
         * Flag indicating whether these are Steps(true) or Route Details(false)
         */
        final Boolean showSteps = parent.getId() == R.id.directionResultDetails;

        // set data
        title.setText(items[position]);

        // Position 0 is shown as "1.", position 1 as "2.", and so on.
        if (showSteps) {
            // step details

            counter.setText(String.valueOf(position + 1) + ".");
            icon.setVisibility(View.GONE);

        } else {
            // route details

            counter.setVisibility(View.GONE);
            icon.setImageResource(R.drawable.ic_chevron_right_black_24dp);
            icon.setVisibility(View.VISIBLE);
        }

        // Only the first row shows the border view.
        rowView.findViewById(R.id.view_border).setVisibility(
                position == 0 ? View.VISIBLE : View.GONE);

        return rowView;
    }
}
