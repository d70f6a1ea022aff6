/*
 * Checks of rules that need no screen: how ServerResponse picks its data out of a reply, how
 * Utils.checkForErrors turns a code into an exception, how Utils.saveDataToDatabase replaces table
 * rows, date parsing and formatting, the season count on the dashboard, deleting collected items
 * and the result of Utils.handleErrors. Most tests build replies in memory; the season and delete
 * tests sign in first and the delete test goes through the server.
 */
package com.quasaria;

import android.content.ContentResolver;
import android.database.Cursor;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.quasaria.api.DeleteCollectRequest;
import com.quasaria.api.LoadDataRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.ui.activity.DashboardActivity;
import com.quasaria.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RulesTest extends AppTest {

    @Test
    public void serverResponseReadsDataAsArrayThenObjectThenPins() throws Exception {
        // An array under data fills getDataArray, and getData then falls back to the pins object;
        // an object under data is preferred to pins; a string under data is returned only by
        // getStringData. A reply without an error field reads as error 0.
        ServerResponse array = new ServerResponse(new JSONObject("{\"data\":[1,2],\"pins\":{\"a\":1}}"));
        assertEquals(2, array.getDataArray().length());
        assertEquals(1, array.getData().getInt("a"));
        assertNull(array.getStringData());
        assertEquals(0, array.getError());

        ServerResponse object = new ServerResponse(new JSONObject("{\"data\":{\"b\":2},\"pins\":{\"a\":1}}"));
        assertNull(object.getDataArray());
        assertEquals(2, object.getData().getInt("b"));

        ServerResponse text = new ServerResponse(new JSONObject("{\"error\":1,\"message\":\"no\",\"data\":\"ok\"}"));
        assertNull(text.getData());
        assertEquals("ok", text.getStringData());
        assertEquals("no", text.getMessage());
        assertNull(text.getBanner());

        // A reply with an image and no data is read as a banner, and its daysInSeason value is
        // what getDaysThisSeason returns.
        ServerResponse banner = new ServerResponse(new JSONObject("{\"id\":3,\"image\":\"/b.png\",\"daysInSeason\":4}"));
        assertEquals("/b.png", banner.getBanner().imageUrl);
        assertEquals(4, banner.getDaysThisSeason());

        // A bare top-level array counts as the data array, with error 0.
        ServerResponse bare = new ServerResponse(new JSONArray("[{}]"));
        assertEquals(0, bare.getError());
        assertEquals(1, bare.getDataArray().length());
    }

    @Test
    public void checkForErrorsThrowsTheMessageOrTheCode() throws Exception {
        // Codes 0 and 299 pass without throwing; code 1 throws the reply's message, and 403
        // without a message throws the code itself as the message text.
        Utils.checkForErrors(new ServerResponse(new JSONObject("{\"error\":0}")));
        Utils.checkForErrors(new ServerResponse(new JSONObject("{\"error\":299}")));
        for (String[] reply : new String[][]{{"{\"error\":1,\"message\":\"Bad\"}", "Bad"}, {"{\"error\":403}", "403"}}) {
            try {
                Utils.checkForErrors(new ServerResponse(new JSONObject(reply[0])));
                fail(reply[0]);
            } catch (Exception e) {
                assertEquals(reply[1], e.getMessage());
            }
        }
    }

    /**
     * Builds rows in the shape saveDataToDatabase reads for api/brand: a string id, the name
     * "Brand <id> v2" and creation and update dates.
     */
    private static JSONArray brands(String... ids) throws Exception {
        JSONArray array = new JSONArray();
        for (String id : ids) {
            array.put(new JSONObject().put("id", id).put("name", "Brand " + id + " v2")
                    .put("dateCreate", "2015-01-01").put("dateUpdate", "2015-01-02"));
        }
        return array;
    }

    @Test
    public void savingDataReplacesRowsByIdAndDeletesTheRest() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // Saving ids 1, 2, 3 and then 2, 3, 4 must keep 2 and 3, add 4 and drop 1, leaving three
        // rows whose lowest _id is 2.
        Utils.saveDataToDatabase(resolver, "api/brand", brands("1", "2", "3"));
        Utils.saveDataToDatabase(resolver, "api/brand", brands("2", "3", "4"));
        Cursor cursor = resolver.query(QuasaRiaProvider.getBrandsUri(), QuasaRiaProvider.BrandQuery.projection,
                null, null, "_id");
        assertEquals(3, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(2, cursor.getInt(QuasaRiaProvider.BrandQuery.ID));
        assertEquals("Brand 2 v2", cursor.getString(QuasaRiaProvider.BrandQuery.NAME));
        try {
            // An unknown url is rejected with "Bad data url" even when there are no rows to save.
            Utils.saveDataToDatabase(resolver, "api/unknown", new JSONArray());
            fail();
        } catch (Exception e) {
            assertEquals("Bad data url", e.getMessage());
        }
    }

    @Test
    public void getCalendarReadsDatesWithAndWithoutTime() {
        // Empty and all-zero dates give null instead of a Calendar. Calendar months are
        // zero-based, so January reads as 0; a time part is kept to the second, and the formatters
        // write month/day/year.
        assertNull(Utils.getCalendar(""));
        assertNull(Utils.getCalendar("0000-00-00"));
        Calendar date = Utils.getCalendar("2015-01-10");
        assertEquals(0, date.get(Calendar.MONTH));
        assertEquals(10, date.get(Calendar.DAY_OF_MONTH));
        Calendar time = Utils.getCalendar("2015-12-31 08:09:10");
        assertEquals(2015, time.get(Calendar.YEAR));
        assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(10, time.get(Calendar.SECOND));
        assertEquals("12/31/2015", Utils.getFormattedString(time));
        assertEquals("12/31/2015 08:09:10", Utils.getFormattedStringWithTime(time));
    }

    @Test
    public void seasonsStartInJulySoASpringStartBelongsToThePreviousSeason() throws Exception {
        signIn();
        Calendar now = Calendar.getInstance();
        // The current season's year is this year from July (month index 6) on, otherwise the year
        // before. A start on 2021-03-01 falls in the season that began in July 2020, so the text
        // is season + 1 - 2020 seasons: with season 2022 that is "3 seasons". Without a start date
        // the count is 1.
        int season = now.get(Calendar.YEAR) - (now.get(Calendar.MONTH) < 6 ? 1 : 0);
        prefs.edit().putString("start_skiing", "2021-03-01").commit();
        assertEquals((season + 1 - 2020) + " seasons", text(start(DashboardActivity.class), R.id.tv_seasons_count));
        prefs.edit().remove("start_skiing").commit();
        assertEquals("1 seasons", text(start(DashboardActivity.class), R.id.tv_seasons_count));
    }

    @Test
    public void deleteCollectSendsRewardIdToAnyUrlButDeletepin() throws Exception {
        signIn();
        // Collecting pin 102 is expected to earn exactly one reward, with id 1; deletereward with
        // id 1 must remove it, and deletepin with id 102 must remove the pin from the profile, the
        // same id argument serving both urls.
        new com.quasaria.api.CollectPinRequest(Collections.singletonMap("Pin[102]", "102"), session()).loadDataFromNetwork();
        LoadDataRequest rewards = new LoadDataRequest(app, "api/user/rewards", session());
        assertEquals(1, rewards.loadDataFromNetwork().getDataArray().length());
        new DeleteCollectRequest("api/user/deletereward", 1, session()).loadDataFromNetwork();
        assertEquals(0, rewards.loadDataFromNetwork().getDataArray().length());
        new DeleteCollectRequest("api/user/deletepin", 102, session()).loadDataFromNetwork();
        assertEquals(0, new com.quasaria.api.UserProfileRequest(app, session()).loadDataFromNetwork()
                .getProfile().getJSONArray("pins").length());
    }

    @Test
    public void handleErrorsRetriesOnlyA403() {
        SpiceManager manager = new SpiceManager(QuasaRiaSpiceService.class);
        // An exception with the cancellation message counts as handled (true); a plain message and
        // a cause of 404 do not, and the plain exception is expected to end up with a cause
        // carrying the same message.
        SpiceException cancelled = new SpiceException("Request has been cancelled explicitely.");
        assertTrue(Utils.handleErrors(app, manager, cancelled, null, null));

        SpiceException plain = new SpiceException("Network down");
        assertFalse(Utils.handleErrors(app, manager, plain, null, null));
        assertEquals("Network down", plain.getCause().getMessage());

        assertFalse(Utils.handleErrors(app, manager, new SpiceException(new Exception("404")), null, null));
    }
}
