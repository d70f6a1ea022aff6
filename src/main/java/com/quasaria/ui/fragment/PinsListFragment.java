/*
 * Each instance is one tab. Position 0 lists collected pins from the full-pins query, newest
 * first-check-in first. Any other position lists rewards, newest collected first. The position
 * also serves as the loader ID and selects the columns read in bindRow. Each load finish sets the
 * title to a count and pushes it to the host activity, which must implement
 * OnActionBarTitleChange. A row tap opens DetailedPinActivity in pin or reward state with the
 * row's ID.
 */
package com.quasaria.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasaria.R;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.provider.QuasaRiaProvider.FullPinQuery;
import com.quasaria.provider.QuasaRiaProvider.RewardQuery;
import com.quasaria.ui.activity.DetailedPinActivity;
import com.quasaria.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

/**
 * One tab of the pins list: position 0 lists the collected pins, position 1 the rewards. Rows open
 * DetailedPinActivity.
 */
public class PinsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    public interface OnActionBarTitleChange {
        void setActionBarTitle(String title, int position);
    }

    private int mPosition;
    /**
     * Null until the first load finishes, so getTitle returns null before then.
     */
    private String mTitle;
    private ResourceCursorAdapter mAdapter;

    public static PinsListFragment newInstance(int position) {
        PinsListFragment fragment = new PinsListFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here because onCreateLoader and bindRow both depend on it.
        mPosition = getArguments().getInt("position");
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_pins_list, container, false);
        // Starts with no cursor; rows appear when onLoadFinished swaps one in.
        mAdapter = new ResourceCursorAdapter(getActivity(), R.layout.list_pin_item, null, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                bindRow(view, cursor);
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // The position doubles as the loader ID, so each tab keeps its own loader.
        getLoaderManager().initLoader(mPosition, null, this);
        return listView;
    }

    private void bindRow(View view, Cursor cursor) {
        boolean pins = mPosition == 0;
        // Pin images are relative paths joined to a fixed host prefix, while reward images are
        // used as stored.
        String image = pins ? "http://pins.example" + cursor.getString(FullPinQuery.PIN_IMAGE)
                : cursor.getString(RewardQuery.IMAGE);
        Picasso.with(getActivity()).load(image).error(R.drawable.ic_no_image)
                .into((ImageView) view.findViewById(R.id.iv_icon));
        ((TextView) view.findViewById(R.id.tv_title)).setText(
                cursor.getString(pins ? FullPinQuery.TITLE : RewardQuery.NAME));
        ((TextView) view.findViewById(R.id.tv_message)).setText(
                cursor.getString(pins ? FullPinQuery.NAME : RewardQuery.TEXT));
        // Utils.getCalendar can give null, and then the date line is left blank.
        Calendar date = Utils.getCalendar(
                cursor.getString(pins ? FullPinQuery.FIRST_CHECK_IN_DATE : RewardQuery.COLLECTED));
        ((TextView) view.findViewById(R.id.tv_date)).setText(date == null ? "" : Utils.getFormattedString(date));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return mPosition == 0
                ? new CursorLoader(getActivity(), QuasaRiaProvider.getFullPinsUri(), FullPinQuery.projection,
                        null, null, "firstCheckinDate DESC")
                : new CursorLoader(getActivity(), QuasaRiaProvider.getRewardsUri(), RewardQuery.projection,
                        null, null, "collected DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The join has no table of its own, so it follows the collected pins table.
        data.setNotificationUri(getActivity().getContentResolver(), mPosition == 0
                ? QuasaRiaProvider.getCollectedPinsUri() : QuasaRiaProvider.getRewardsUri());
        mAdapter.swapCursor(data);
        // For example, 5 collected pins give the collected string followed by " (5)".
        mTitle = getString(mPosition == 0 ? R.string.collected : R.string.rewarded) + " (" + data.getCount() + ")";
        ((OnActionBarTitleChange) getActivity()).setActionBarTitle(mTitle, mPosition);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's row ID comes from the cursor's _id column and is narrowed to int for the
        // extra.
        startActivity(new Intent(getActivity(), DetailedPinActivity.class)
                .putExtra("state", mPosition == 0 ? DetailedPinActivity.STATE_PIN : DetailedPinActivity.STATE_REWARD)
                .putExtra("id", (int) id));
    }
}
