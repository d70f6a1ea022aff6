/*
 * Exercises the ski area screens against the Host backend. These cover the resort list with type
 * filters, search, multi-select pin collection and home/favourite choice; the area screen with
 * weather, interstitial banner and links; GPS-based pin collection; the map; and the trail map and
 * snow report. Private helpers open the list in a given mode and wait for all nine resort rows,
 * click rows the way the framework does, and count pins in the provider by selection. The
 * assertions check visible text, started intents, preferences and what the server returns.
 */
package com.quasaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.quasaria.api.UserProfileRequest;
import com.quasaria.host.Host;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.ui.activity.AreaActivity;
import com.quasaria.ui.activity.AreasListActivity;
import com.quasaria.ui.activity.BannerActivity;
import com.quasaria.ui.activity.FilterActivity;
import com.quasaria.ui.activity.MapActivity;
import com.quasaria.ui.activity.PinCollectResultActivity;
import com.quasaria.ui.activity.SnowReportActivity;
import com.quasaria.ui.activity.TrailMapActivity;

import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AreasTest extends AppTest {

    private static int rows(Activity activity) {
        // Counts the rows now in the adapter, which reflects the latest filter and search query.
        return ((ListView) activity.findViewById(R.id.lv_areas)).getAdapter().getCount();
    }

    private static void clickRow(AreasListActivity list, int position) {
        ListView listView = (ListView) list.findViewById(R.id.lv_areas);
        // Passes the child view, position and id as a real tap would, so the list's item click
        // handler runs.
        listView.performItemClick(listView.getChildAt(position), position, listView.getItemIdAtPosition(position));
    }

    private AreasListActivity list(int state) throws Exception {
        AreasListActivity list = start(AreasListActivity.class,
                new Intent(app, AreasListActivity.class).putExtra(AreasListActivity.LIST_STATE, state));
        // Every list first waits for all nine resorts, so each test starts from the unfiltered
        // count.
        Host.waitFor("resorts listed", () -> rows(list) == 9);
        return list;
    }

    private int count(String selection) {
        Cursor cursor = app.getContentResolver().query(QuasaRiaProvider.getPinsUri(), null, selection, null, null);
        return cursor.getCount();
    }

    @Test
    public void skiAreasAreFilteredByTypeAndSearchedByCountryAndState() throws Exception {
        signIn();
        AreasListActivity list = list(AreasListActivity.LIST_STATE_NORMAL);

        click(list, R.id.rl_search);
        // The filter screen is started for a result. The test drives it itself and then hands
        // RESULT_OK back to the list.
        Intent filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        FilterActivity filter = start(FilterActivity.class, filterIntent);
        click(filter, R.id.ll_alpine);
        // Tapping the alpine row stores key A as false. The default read here is true, so the
        // assertion fails if the key was never written.
        assertTrue(!prefs.getBoolean("A", true));
        shadowOf(list).receiveResult(filterIntent, Activity.RESULT_OK, null);
        // After the result the list requeries, and dropping alpine cuts the nine rows to six.
        Host.waitFor("alpine filtered out", () -> rows(list) == 6);
        assertEquals(View.GONE, list.findViewById(R.id.iv_alpine).getVisibility());

        // Inflates the options menu into a RoboMenu to reach the search view's action view.
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setQuery("Canada", false);
        // Search matches country and state names as well, with the alpine filter still applied:
        // two rows for the country and one for the state.
        Host.waitFor("searched by country", () -> rows(list) == 2);
        search.setQuery("Vermont", false);
        Host.waitFor("searched by state name", () -> rows(list) == 1);
        clickRow(list, 0);
        Intent area = shadowOf(list).getNextStartedActivity();
        // The single remaining match opens its area with resort id 3.
        assertEquals(3, area.getIntExtra("id", -1));

        // A query containing an apostrophe must neither fail nor close the cursor; zero rows and
        // an open cursor show it was treated as text.
        search.setQuery("O'Brien", false);
        Host.idle(300);
        assertEquals(0, rows(list));
        assertFalse(((CursorAdapter) ((ListView) list.findViewById(R.id.lv_areas)).getAdapter()).getCursor().isClosed());
    }

    @Test
    public void theListCopesWithNoTypeOrSearchFieldOn() throws Exception {
        signIn();
        // Turns off all three type keys and all three search-field keys, and the list must still
        // load all nine rows.
        prefs.edit().putBoolean("A", false).putBoolean("X", false).putBoolean("J", false).putBoolean("filter_area", false)
                .putBoolean("filter_state", false).putBoolean("filter_country", false).commit();
        list(AreasListActivity.LIST_STATE_NORMAL);

        // With only the country field on and still no type chosen, the country search returns
        // three rows against two earlier with alpine excluded, so no selected type means no type
        // restriction.
        prefs.edit().putBoolean("filter_country", true).commit();
        AreasListActivity noTypes = list(AreasListActivity.LIST_STATE_NORMAL);
        Menu searchMenu = new RoboMenu(noTypes);
        noTypes.onCreateOptionsMenu(searchMenu);
        ((SearchView) searchMenu.findItem(R.id.action_search).getActionView()).setQuery("Canada", false);
        Host.waitFor("searched with no type on", () -> rows(noTypes) == 3);
    }

    @Test
    public void choosingSkiAreasCollectsTheirPinsAndReloadsTheProfile() throws Exception {
        signIn();
        AreasListActivity list = list(AreasListActivity.LIST_STATE_NORMAL);
        // Selection mode is entered from the menu, and the short idle lets the list switch modes
        // before rows are clicked.
        shadowOf(list).clickMenuItem(R.id.action_select);
        Host.idle(100);
        clickRow(list, 0);
        clickRow(list, 1);
        shadowOf(list).clickMenuItem(R.id.action_ok);

        Host.waitFor("pins collected", () -> count("collected=1") == 2);
        assertEquals(1, count("_id=105 AND collected=1"));
        // After collecting, the profile reloads, which fills the collected-pins table with both
        // pins and loads one reward.
        Host.waitFor("profile reloaded", () -> app.getContentResolver()
                .query(QuasaRiaProvider.getCollectedPinsUri(), null, null, null, null).getCount() == 2);
        Host.waitFor("reward loaded", () -> app.getContentResolver()
                .query(QuasaRiaProvider.getRewardsUri(), null, null, null, null).getCount() == 1);
    }

    @Test
    public void homeAndFavouriteSkiAreasAreSavedOnTheServer() throws Exception {
        signIn();
        // In home mode a row click saves that resort as the home area, and in favourite mode as
        // the favourite. In this ordering, row 1 holds resort 1 and row 0 holds resort 5.
        clickRow(list(AreasListActivity.LIST_STATE_HOME_AREA), 1);
        clickRow(list(AreasListActivity.LIST_STATE_FAVOURITE_AREA), 0);
        assertEquals(1, prefs.getInt("ski_homeMountain", -1));
        assertEquals(5, prefs.getInt("ski_favouriteMountain", -1));
        String session = session();
        // The server update is asynchronous, so the profile is fetched repeatedly until both ids
        // appear.
        Host.waitFor("saved on the server", () -> {
            org.json.JSONObject profile = new UserProfileRequest(app, session).loadDataFromNetwork().getProfile();
            return profile.optInt("ski_homeMountain") == 1 && profile.optInt("ski_favouriteMountain") == 5;
        });
    }

    @Test
    public void skiAreaShowsTheResortWeatherBannerAndItsScreens() throws Exception {
        signIn();
        prefs.edit().putString("big_banner_img_url", "/banners/big-3.png")
                .putString("big_banner_url", "http://ski.vendor.example/").commit();
        // With the shared open counter preset to 1, the first opening here starts no banner and
        // the following one does.
        AreaActivity.ACTIVITY_OPEN_COUNTER = 1;
        Intent intent = new Intent(app, AreaActivity.class).putExtra("id", 1);
        AreaActivity area = start(AreaActivity.class, intent);
        // Weather loads asynchronously and is shown in Fahrenheit with a degree sign.
        Host.waitFor("weather", () -> text(area, R.id.tv_temperature).equals("21 °F"));
        assertEquals("Aspen Ridge", text(area, R.id.tv_message));
        assertEquals("CO, USA", text(area, R.id.tv_state_country));
        Host.idle(300);
        assertEquals(null, shadowOf(area).getNextStartedActivity());

        AreaActivity third = start(AreaActivity.class, intent);
        Intent banner = waitForStarted(third, BannerActivity.class);
        // The banner screen receives the downloaded image as encoded bytes in the intent.
        assertTrue(banner.getByteArrayExtra(BannerActivity.EXTRA_BITMAP).length > 0);
        // Recreating the banner screen, as a rotation would, must keep its tap opening the stored
        // site.
        BannerActivity rotated = Host.recreate(start(BannerActivity.class, banner));
        click(rotated, R.id.iv_banner);
        assertEquals("http://ski.vendor.example/", shadowOf(rotated).getNextStartedActivity().getDataString());

        click(area, R.id.tv_trail_map);
        // Each link passes the resort's own data: its trail map path, its id and its latitude.
        assertEquals("/trailmaps/1.png", waitForStarted(area, TrailMapActivity.class).getStringExtra("trail_map"));
        click(area, R.id.tv_snow_report);
        assertEquals(1, waitForStarted(area, SnowReportActivity.class).getIntExtra("resort_id", -1));
        click(area, R.id.tv_view_on_map);
        assertEquals(39.1911, waitForStarted(area, MapActivity.class).getDoubleExtra("latitude", 0), 0);
    }

    /**
     * Signs in and opens resort 1, then waits for it to load and for pending work to finish. It
     * then presses collect and feeds one GPS fix through Host.
     */
    private AreaActivity collectAt(double latitude, double longitude) throws Exception {
        signIn();
        AreaActivity area = start(AreaActivity.class, new Intent(app, AreaActivity.class).putExtra("id", 1));
        Host.waitFor("resort loaded", () -> text(area, R.id.tv_message).equals("Aspen Ridge"));
        Host.idle(100);
        click(area, R.id.tv_collect_pin);
        Host.feedGps(latitude, longitude);
        return area;
    }

    @Test
    public void aGpsFixWithinThePinsRadiusCollectsIt() throws Exception {
        // This fix lies about 0.01 degrees from the resort's coordinates used by the map test, and
        // the test expects it inside the pin's radius.
        AreaActivity area = collectAt(39.20, -106.82);
        Intent result = waitForStarted(area, PinCollectResultActivity.class);
        // State 1 means collected, and the intent names pin 101, which is also flagged in the
        // provider.
        assertEquals(1, result.getIntExtra(PinCollectResultActivity.COLLECTED_STATE, -1));
        assertEquals(101, result.getIntExtra(PinCollectResultActivity.PIN_ID, -1));
        assertEquals(1, count("_id=101 AND collected=1"));

        PinCollectResultActivity screen = start(PinCollectResultActivity.class, result);
        // The result screen shows the success text, names the pin and offers sharing.
        assertEquals(app.getString(R.string.cool), text(screen, R.id.tv_message));
        assertEquals("Aspen Ridge Pin!", text(screen, R.id.tv_message_3));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_share).getVisibility());
    }

    @Test
    public void aFixTooFarOrNoGpsOffersManualCollection() throws Exception {
        // This fix is far from the resort, so the result state is 0 and nothing is flagged.
        AreaActivity area = collectAt(39.33, -120.18);
        Intent result = waitForStarted(area, PinCollectResultActivity.class);
        assertEquals(0, result.getIntExtra(PinCollectResultActivity.COLLECTED_STATE, -1));
        PinCollectResultActivity screen = start(PinCollectResultActivity.class, result);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_manual_collect).getVisibility());
        assertEquals(0, count("collected=1"));

        android.location.LocationManager manager = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With GPS off, collect asks whether to enable it. The negative answer leads straight to
        // the not-collected result.
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        click(area, R.id.tv_collect_pin);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.gps_disabled_question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, waitForStarted(area, PinCollectResultActivity.class).getIntExtra(PinCollectResultActivity.COLLECTED_STATE, -1));
    }

    @Test
    public void mapShowsEveryResortAndAMarkerOpensItsSkiArea() throws Exception {
        signIn();
        // Centres the map on resort 1's coordinates.
        MapActivity map = start(MapActivity.class, new Intent(app, MapActivity.class)
                .putExtra("latitude", 39.1911).putExtra("longtitude", -106.8175));
        ViewGroup mapView = (ViewGroup) map.findViewById(R.id.map_view);
        // The map holds one marker view per resort, nine in all.
        assertEquals(9, mapView.getChildCount());
        View aspen = null;
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (((TextView) mapView.getChildAt(i)).getText().toString().endsWith("Aspen Ridge")) {
                aspen = mapView.getChildAt(i);
            }
        }
        // Because the map is centred on this resort, its marker straddles the horizontal middle
        // and its bottom edge sits on the vertical middle.
        assertTrue(aspen.getLeft() < mapView.getWidth() / 2 && aspen.getRight() > mapView.getWidth() / 2);
        assertEquals(mapView.getHeight() / 2, aspen.getBottom());
        aspen.performClick();
        Intent intent = waitForStarted(map, AreaActivity.class);
        AreaActivity area = start(AreaActivity.class, intent);
        // The opened area screen must resolve the resort from the marker's intent, which is shown
        // by its name.
        Host.waitFor("resort found by its position", () -> text(area, R.id.tv_message).equals("Aspen Ridge"));
    }

    @Test
    public void trailMapAndSnowReportShowTheirContent() throws Exception {
        signIn();
        SnowReportActivity report = start(SnowReportActivity.class,
                new Intent(app, SnowReportActivity.class).putExtra("resort_id", 1));
        ViewGroup lines = (ViewGroup) report.findViewById(R.id.ll_report);
        // The report for resort 1 renders five lines, and one of them must be the base depth.
        Host.waitFor("snow report", () -> lines.getChildCount() == 5);
        boolean found = false;
        for (int i = 0; i < lines.getChildCount(); i++) {
            found |= ((TextView) lines.getChildAt(i)).getText().toString().equals("Base depth: 30 in");
        }
        assertTrue(found);

        TrailMapActivity trailMap = start(TrailMapActivity.class,
                new Intent(app, TrailMapActivity.class).putExtra("trail_map", "/trailmaps/1.png"));
        ImageView image = (ImageView) trailMap.findViewById(R.id.iv_trail_map);
        // The trail map image is downloaded asynchronously and ends up as a bitmap drawable.
        Host.waitFor("trail map", () -> image.getDrawable() instanceof BitmapDrawable);
    }
}
