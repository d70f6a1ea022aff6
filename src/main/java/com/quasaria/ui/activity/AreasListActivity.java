/*
 * Shows the list of ski resorts from the app's content provider and lets the user filter it,
 * search it, open a resort, collect pins for several resorts, or pick a home or favourite resort.
 * A CursorLoader builds its SQL selection from type filters held in shared preferences and from
 * the search text. The current ListState object decides how rows look, what a tap does, which menu
 * items show and what the action bar says. Switching states swaps that object and re-runs its
 * setup methods. Network calls go through one SpiceManager that is started in onCreate and stopped
 * in onDestroy.
 */
package com.quasaria.ui.activity;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.BannerRequest;
import com.quasaria.api.CollectPinRequest;
import com.quasaria.api.EditProfileRequest;
import com.quasaria.api.LoadDataRequest;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.api.UserProfileRequest;
import com.quasaria.model.Banner;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.provider.QuasaRiaProvider.PinQuery;
import com.quasaria.provider.QuasaRiaProvider.ResortQuery;
import com.quasaria.service.UpdateBannerReceiver;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.util.BannerUtils;
import com.quasaria.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AreasListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Intent extra that chooses the starting list mode; its value is one of the four LIST_STATE_
   * constants below, and setListState turns any other value into NormalState.
   */
  public static final String LIST_STATE = "list_state";
  public static final int LIST_STATE_NORMAL = 0;
  public static final int LIST_STATE_COLLECT = 1;
  public static final int LIST_STATE_HOME_AREA = 2;
  public static final int LIST_STATE_FAVOURITE_AREA = 3;
  private static final String KEY_FILTER = "key_filter";
  private static final String KEY_LIST_POSITION = "key_list_position";
  private static final String KEY_LIST_TOP_OFFSET = "key_list_top_offset";
  
  /**
   * Request code used with FilterActivity; a RESULT_OK reply reloads the list with the newly saved
   * filters.
   */
  public static final int REQUEST_FILTER_ACTIVITY = 1; 
  
  private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
  private ResortsAdapter mResortsAdapter;
  private ListView mResortsList;
  /**
   * Type filters read from preferences keys A, X and J; each one adds a type='…' alternative to
   * the SQL selection.
   */
  private boolean mFilterAlpine;
  private boolean mFilterCrossCountry;
  private boolean mFilterJump;
  /**
   * Search-column switches: they choose whether the search text is matched against name, country,
   * or state and state_name, and they also shape the search hint.
   */
  private boolean mFilterArea;
  private boolean mFilterCountry;
  private boolean mFilterState;
  /**
   * Current search text; onCreateLoader reads it through getWhereClause whenever loader 0 is
   * restarted.
   */
  private String mFilter;
  private SearchView mSearchView;
  private SharedPreferences mSharedPreferences;
  /**
   * Strategy object for the current list mode; every ListState call in this class goes through it,
   * so it must be set before initList or the menu callbacks run.
   */
  private ListState mListState;
  /**
   * These stay null until onCreateOptionsMenu runs, so changeMenuItems may only be called after
   * the menu exists.
   */
  private MenuItem mSelectItem;
  private MenuItem mOkItem;
  private ProgressDialog mProgressDialog;
  private RequestListener<ServerResponse> mCollectPinListener;
  private RequestListener<ServerResponse> mEditProfileListener;
  private UpdateBannerReceiver mUpdateBannerReceiver;
  private BannerRequest mGetBannerRequest;
  
  /**
   * Scroll spot restored from saved state; -1 in the offset means there is nothing to restore, and
   * onLoadFinished resets both to -1 after one use.
   */
  private int mListTopPosition = -1;
  private int mListTopOffset = -1;
  
  /**
   * Resort ids ticked in collect mode; entries are boxed Integers, so remove(Integer) removes by
   * value rather than by index.
   */
  private ArrayList<Integer> mCheckedIds = new ArrayList<Integer>();
  /**
   * Query applied once by onPrepareOptionsMenu and then cleared.
   */
  private CharSequence mSavedQuery;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_areas);
    
    // The state must exist before initList, which asks it to configure the ListView and its click
    // listener.
    setListState(getIntent().getIntExtra(LIST_STATE, LIST_STATE_NORMAL));
    
    mSpiceManager.start(this);
    
    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    
    ImageView ivBanner = (ImageView) findViewById(R.id.iv_banner);
    BannerUtils.setupBanner(this, ivBanner);
    
    mUpdateBannerReceiver = new UpdateBannerReceiver(ivBanner);
    // Paired with unregisterReceiver in onDestroy; the receiver gets the banner ImageView so it
    // can refresh it when a banner update broadcast arrives.
    registerReceiver(mUpdateBannerReceiver, new IntentFilter(UpdateBannerReceiver.UPDATE_BANNER_ACTION));

    initList();
    
    // The saved position is only stored here; onLoadFinished applies it once the first cursor has
    // arrived, because the list is empty before that.
    if (savedInstanceState != null) {
      mListTopPosition = savedInstanceState.getInt(KEY_LIST_POSITION);
      mListTopOffset = savedInstanceState.getInt(KEY_LIST_TOP_OFFSET);
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // The banner is fetched only while no image path is stored; once mGetBannerListener saves one,
    // later resumes skip the request.
    if (!mSharedPreferences.contains("big_banner_img_url")) {
      mGetBannerRequest = new BannerRequest(mSharedPreferences.getString("sessionID", ""), BannerRequest.BANNER_SIZE_BIG);
      mSpiceManager.execute(mGetBannerRequest, mGetBannerListener);
    }
    
    // Filters are read again on every resume, so changes made elsewhere show up when the user
    // returns.
    initLoader();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    unregisterReceiver(mUpdateBannerReceiver);
    
    // shouldStop pairs with start in onCreate and releases the service binding.
    mSpiceManager.shouldStop();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_FILTER_ACTIVITY && resultCode == RESULT_OK) {
      initLoader();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.areas, menu);
    
    MenuItem searchItem = menu.findItem(R.id.action_search);
    
    mSelectItem = menu.findItem(R.id.action_select);
    mOkItem = menu.findItem(R.id.action_ok);
    
    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }
      
      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Setting an empty query with submit true also fires onQueryTextChange, which clears
        // mFilter and reloads the unfiltered list.
        mSearchView.setQuery("", true);
        return true;
      }
    });
    
    mSearchView = (SearchView) searchItem.getActionView();
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on every keystroke, so submit only hides the keyboard and
        // drops focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mSearchView.clearFocus();
        return true;
      }
      
      @Override
      public boolean onQueryTextChange(String newText) {
        mFilter = newText;
        // Restarting loader 0 makes onCreateLoader build a new selection from mFilter, which holds
        // the text just typed.
        getLoaderManager().restartLoader(0, null, AreasListActivity.this);
        
        return true;
      }
    });
    
    // The menu items are looked up above, so the state can now show or hide Select and OK.
    mListState.changeMenuItems();
    
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    
    // Builds the hint suffix from the enabled search columns. Example with area and state on and
    // country off: "Ski area, " then "State, " gives "Ski area, State, ", and the last two
    // characters are cut to leave "Ski area, State".
    StringBuilder sb = new StringBuilder();
    
    if (mFilterArea) {
      sb.append(getString(R.string.ski_area));
    }
    
    // This comma after the area label is the one the first trimmed entry relies on; when area is
    // off the builder is still empty and nothing is added.
    if (sb.length() > 0) {
      sb.append(", ");
    }
    
    if (mFilterCountry) {
      sb.append(getString(R.string.country));
      sb.append(", ");
    }
    
    if (mFilterState) {
      sb.append(getString(R.string.state));
      sb.append(", ");
    }
    
    // Every appended label ends with ", ", so cutting two characters drops only the trailing
    // separator.
    if (sb.length() > 0) {
      sb.replace(sb.length() - 2, sb.length(), "");
    }
    
    if (!TextUtils.isEmpty(mSavedQuery)) {
      mSearchView.setQuery(mSavedQuery, true);
      mSavedQuery = null;
    }
    
    mSearchView.setQueryHint(getString(R.string.search_by) + " " + sb.toString());
    
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed;
    
    int id = item.getItemId();
    
    // Each action is forwarded to the current state, so the same button can finish the activity,
    // cancel collect mode, or do nothing, depending on the mode.
    if (id == android.R.id.home) {
      mListState.onHomeButtonPressed();
      consumed = true;
    } else if (id == R.id.action_select) {
      mListState.switchCollectState();
      consumed = true;
    } else if (id == R.id.action_ok) {
      mListState.saveData();
      consumed = true;
    } else {
      consumed = super.onOptionsItemSelected(item);
    }
    
    return consumed;
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    outState.putInt(KEY_LIST_POSITION, mResortsList.getFirstVisiblePosition());
    
    // The first child's top is its pixel offset inside the list, and it can be negative when that
    // row is partly scrolled off. A list with no children stores 0.
    View lastTopChild = mResortsList.getChildAt(0);
    outState.putInt(KEY_LIST_TOP_OFFSET, lastTopChild != null ? lastTopChild.getTop() : 0);
  }
  

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    if (mFilter != null) {
      Log.e("mFilter", mFilter);
    }
    
    // The loader queries all resort columns in ResortQuery.projection, with no selection
    // arguments, sorted by country descending, then state, then name.
    return new CursorLoader(this,
        QuasaRiaProvider.getResortsUri(),
        QuasaRiaProvider.ResortQuery.projection,
        getWhereClause(mFilter),
        null,
        "country DESC , state, name");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // A null result leaves the adapter's previous cursor in place; an empty one replaces it, since
    // the loader closes the old cursor. clearChoices drops a single-choice position that belonged
    // to the old cursor. updateActionBar refreshes the collect-mode count.
    if (data != null) {
      data.setNotificationUri(getContentResolver(), QuasaRiaProvider.getResortsUri());
      mResortsList.clearChoices();
      mListState.updateActionBar();
      mResortsAdapter.swapCursor(data);
    }
    
    // The restored spot is applied once, so later loads keep their own scroll position.
    if (mListTopOffset != -1) {
      mResortsList.setSelectionFromTop(mListTopPosition, mListTopOffset);
      mListTopPosition = -1;
      mListTopOffset = -1;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) { }
  
  public void onClick(View view) {
    // The search bar opens FilterActivity for a result; onActivityResult restarts the loader when
    // it returns RESULT_OK.
    if (view.getId() == R.id.rl_search) {
      startActivityForResult(new Intent(this, FilterActivity.class), REQUEST_FILTER_ACTIVITY);
    }
  }
  
  /**
   * Replaces the mode object and at once refreshes the action bar. The callers then re-run the
   * other setup methods on the new object, because it starts with none of the old mode's listeners
   * or menu state.
   */
  private void setListState(int listState) {
    switch (listState) {
      case LIST_STATE_COLLECT:
        mListState = new CollectState();
        break;
      case LIST_STATE_HOME_AREA:
        mListState = new PickHomeAreaState();
        break;
      case LIST_STATE_FAVOURITE_AREA:
        mListState = new PickFavouriteAreaState();
        break;
      case LIST_STATE_NORMAL:
      default:
        mListState = new NormalState();
        break;
    }
    
    mListState.updateActionBar();
  }
  
  private void initLoader() {
    // Every filter defaults to true, so with empty preferences all three resort types are listed
    // and all three search columns are searched.
    mFilterAlpine = mSharedPreferences.getBoolean("A", true);
    mFilterCrossCountry = mSharedPreferences.getBoolean("X", true);
    mFilterJump = mSharedPreferences.getBoolean("J", true);
    
    mFilterArea = mSharedPreferences.getBoolean("filter_area", true);
    mFilterCountry = mSharedPreferences.getBoolean("filter_country", true);
    mFilterState = mSharedPreferences.getBoolean("filter_state", true);
    
    // The type icons in the header mirror the active filters: each one shows only when its type is
    // included.
    findViewById(R.id.iv_alpine).setVisibility(mFilterAlpine ? View.VISIBLE : View.GONE);
    findViewById(R.id.iv_cross_country).setVisibility(mFilterCrossCountry ? View.VISIBLE : View.GONE);
    findViewById(R.id.iv_jump).setVisibility(mFilterJump ? View.VISIBLE : View.GONE);
    
    // restartLoader drops any running load and creates a new one through onCreateLoader, with the
    // filter fields just read.
    getLoaderManager().restartLoader(0, null, this);
  }
  
  private void initList() {
    // The adapter starts with no cursor and autoRequery off; cursors only arrive through
    // onLoadFinished and swapCursor.
    mResortsAdapter = new ResortsAdapter(this, R.layout.list_resort_item, null, false);
    mResortsList = (ListView) findViewById(R.id.lv_areas);
    mResortsList.setAdapter(mResortsAdapter);

    mListState.setupListView();
    mListState.setOnItemClickListener();
  }

  /**
   * Joins the type alternatives with OR inside one pair of brackets and, when there is search
   * text, ANDs them with a bracketed OR of LIKE tests. Example with Alpine and Jump on,
   * Cross-country off, area search only and text O'Ne: (type='A' OR type='J') AND (name LIKE
   * '%O''Ne%').
   */
  private String getWhereClause(String filter) {
    StringBuilder filterBuilder = new StringBuilder();
    StringBuilder searchBuilder = new StringBuilder();
    
    // The first enabled type opens the bracket; later types see a non-empty builder and add " OR "
    // instead.
    if (mFilterAlpine) {
      filterBuilder.append("(").append("type").append("='").append("A").append("'");
    }
    if (mFilterJump) {
      if (filterBuilder.length() > 0) {
        filterBuilder.append(" OR ");
      } else {
        filterBuilder.append("(");
      }
      filterBuilder.append("type").append("='").append("J").append("'");
    }
    if (mFilterCrossCountry) {
      if (filterBuilder.length() > 0) {
        filterBuilder.append(" OR ");
      } else {
        filterBuilder.append("(");
      }
      filterBuilder.append("type").append("='").append("X").append("'");
    }
    
    // With every type disabled the builder stays empty and no bracket is closed, so the selection
    // holds only the search part or nothing.
    if (filterBuilder.length() > 0) {
      filterBuilder.append(")");
    }
    
    String whereClause;
    
    // Empty or null search text leaves only the type filter, which is an empty string when no type
    // is enabled.
    if (TextUtils.isEmpty(filter)) {
      whereClause = filterBuilder.toString();
    } else {
      // Escape quotes so the search text stays inside the SQL string literal
      filter = filter.replace("'", "''");
      
      if (mFilterArea) {
        searchBuilder.append("(").append("name").append(" LIKE '%").append(filter).append("%'");
      }
      if (mFilterCountry) {
        if (searchBuilder.length() > 0) {
          searchBuilder.append(" OR ");
        } else {
          searchBuilder.append("(");
        }
        searchBuilder.append("country").append(" LIKE '%").append(filter).append("%'");
      }
      if (mFilterState) {
        if (searchBuilder.length() > 0) {
          searchBuilder.append(" OR ");
        } else {
          searchBuilder.append("(");
        }
        // The state test has its own inner brackets so that the OR between state and state_name
        // forms a single alternative within the outer group.
        searchBuilder.append("(");
        searchBuilder.append("state").append(" LIKE '%").append(filter).append("%'");
        searchBuilder.append(" OR ");
        searchBuilder.append("state_name").append(" LIKE '%").append(filter).append("%'");
        searchBuilder.append(")");
      }
      
      if (searchBuilder.length() > 0) {
        searchBuilder.append(")");
      }
      
      // " AND " is added only when both parts are present, so a lone type filter or a lone search
      // group is returned unchanged.
      if (searchBuilder.length() > 0 && filterBuilder.length() > 0) {
        filterBuilder.append(" AND ");
      }
      
      whereClause = filterBuilder.toString() + searchBuilder.toString();
    }
    
    return whereClause;
  }
  
  /**
   * Binds resort rows and reports each row's _id as its item id; those ids feed the click
   * listeners and getCheckedItemIds.
   */
  private class ResortsAdapter extends ResourceCursorAdapter {
    public ResortsAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
      super(context, layout, c, autoRequery);
    }
    
    @Override
    public long getItemId(int position) {
      // Returns -1 when there is no cursor yet or it has been closed by a cursor swap; otherwise
      // it moves the shared cursor to the position and reads the ID column.
      long id = -1;
      
      Cursor cursor = this.getCursor();
      if (cursor != null && !cursor.isClosed()) {
        cursor.moveToPosition(position);
        id = cursor.getInt(ResortQuery.ID);
      }
      
      return id;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // The holder is cached in the view's tag, so the child lookups run only once for each
      // recycled row view.
      ViewHolder holder = (ViewHolder) view.getTag();
      
      if (holder == null) {
        holder = new ViewHolder();
        
        holder.cbCollect = (CheckBox) view.findViewById(R.id.cb_collect);
        holder.ivMark = (ImageView) view.findViewById(R.id.iv_mark);
        holder.ivType = (ImageView) view.findViewById(R.id.iv_type);
        holder.tvTitle = (TextView) view.findViewById(R.id.tv_message);
        holder.ivChecked = (ImageView) view.findViewById(R.id.iv_checked);
        
        view.setTag(holder);
      }
      
      // A value of -1 means no known type, and in that case the icon and checkbox background are
      // left as they were.
      int typeResId = -1;
      int bgResId = -1;
      
      String type = cursor.getString(ResortQuery.RESORT_TYPE);
      if (TextUtils.equals(type, "A")) {
        typeResId = R.drawable.ic_alpine;
        bgResId = R.drawable.bg_checkbox_alpine;
      } else if (TextUtils.equals(type, "X")) {
        typeResId = R.drawable.ic_cross_country;
        bgResId = R.drawable.bg_checkbox_cross_country;
      } else if (TextUtils.equals(type, "J")) {
        typeResId = R.drawable.ic_jump;
        bgResId = R.drawable.bg_checkbox_jump;
      }
      
      if (typeResId != -1) {
        holder.ivType.setImageResource(typeResId);
      }
      
      if (bgResId != -1) {
        holder.cbCollect.setBackgroundResource(bgResId);
      }
      
      // The title reads as name, state, country, separated by commas.
      StringBuilder sb = new StringBuilder();
      sb.append(cursor.getString(ResortQuery.NAME))
        .append(", ")
        .append(cursor.getString(ResortQuery.STATE))
        .append(", ")
        .append(cursor.getString(ResortQuery.COUNTRY));
  
      holder.tvTitle.setText(sb.toString());
      
      // A value of 1 in the collected column means collected. Such rows show the mark and never a
      // checkbox, whatever the state. This is the same flag CollectState's batch sets.
      boolean collected = (cursor.getInt(ResortQuery.COLLECTED) == 1);
      
      if (collected) {
        holder.ivMark.setVisibility(View.VISIBLE);
        holder.cbCollect.setVisibility(View.GONE);
      } else {
        holder.ivMark.setVisibility(View.GONE);
        mListState.setCheckboxVisibility(holder.cbCollect);
      }
      
      // A row counts as checked if its id was ticked in collect mode or if the state's preference
      // says so. The else branch resets every checked marker because the row view may have been
      // recycled from a checked row.
      int id = cursor.getInt(ResortQuery.ID);
      if (mCheckedIds.contains(id) || mListState.getCheckedFromPreference(id)) {
        mListState.onItemChecked(view, holder);
      } else {
        holder.cbCollect.setChecked(false);
        holder.ivChecked.setVisibility(View.GONE);
        view.setBackgroundResource(android.R.color.transparent);
      }
      
    }
  }
  
  /**
   * Caches one row's child views so that bindView does not search for them again.
   */
  private class ViewHolder {
    public ImageView ivType;
    public TextView tvTitle;
    public ImageView ivMark;
    public ImageView ivChecked;
    public CheckBox cbCollect;
  }
  
  /**
   * Each list mode implements this interface; the activity forwards lifecycle, menu, click and
   * binding decisions to whichever implementation is in mListState.
   */
  private interface ListState {
    void switchCollectState();
    void setCheckboxVisibility(CheckBox checkbox);
    void onHomeButtonPressed();
    void changeMenuItems();
    void setupListView();
    void updateActionBar();
    void setOnItemClickListener();
    void saveData();
    boolean getCheckedFromPreference(int id);
    void onItemChecked(View view, ViewHolder holder);
  }
  
  /**
   * Plain browsing mode: checkboxes are hidden, a tap opens the resort, the Select item enters
   * collect mode and Up finishes the activity.
   */
  private class NormalState implements ListState {

    @Override
    public void switchCollectState() {
      // After this call mListState is a CollectState, so the following calls set up collect mode.
      // Rebinding the rows then shows the checkboxes on rows that are not collected.
      setListState(LIST_STATE_COLLECT);
      mListState.setOnItemClickListener();
      mListState.setupListView();
      mListState.changeMenuItems();
      mResortsAdapter.notifyDataSetChanged();
    }

    @Override
    public void setCheckboxVisibility(CheckBox checkbox) {
      checkbox.setChecked(false);
      checkbox.setVisibility(View.GONE);
    }

    @Override
    public void onHomeButtonPressed() {
      finish();
    }

    @Override
    public void changeMenuItems() {
      mSelectItem.setVisible(true);
      mOkItem.setVisible(false);
    }

    @Override
    public void setupListView() {
      mResortsList.setChoiceMode(ListView.CHOICE_MODE_NONE);
      // Leaving collect mode forgets every ticked id, so the next collect session starts empty.
      mCheckedIds.clear();
    }

    @Override
    public void updateActionBar() {
      ActionBar ab = getActionBar();
      ab.setIcon(R.drawable.ic_launcher);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayShowTitleEnabled(false);
      setActionBarCustomTitle(getString(R.string.ski_areas));
    }

    @Override
    public void setOnItemClickListener() {
      mResortsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int i, long id) {
          // Reads the tapped row's _id from the adapter cursor and passes it to AreaActivity under
          // the extra "id".
          Cursor cursor = mResortsAdapter.getCursor();
          cursor.moveToPosition(i);
          
          Bundle bundle = new Bundle(1);
          bundle.putInt("id", cursor.getInt(ResortQuery.ID));
          
          Intent intent = new Intent(AreasListActivity.this, AreaActivity.class).putExtras(bundle);
          startActivity(intent);
        }
      });
    }

    @Override
    public void saveData() { }

    @Override
    public boolean getCheckedFromPreference(int id) {
      return false;
    }

    @Override
    public void onItemChecked(View view, ViewHolder holder) { }
    
  }
  
  /**
   * Multi-select mode: tapped rows toggle their ids in mCheckedIds, and OK sends the pins of those
   * resorts to the server. On success the pins are marked collected locally and the profile and
   * rewards are reloaded.
   */
  private class CollectState implements ListState {
    /**
     * The requests are kept in fields so that the failure handlers can hand the same request and
     * listener to Utils.handleErrors.
     */
    private CollectPinRequest mmCollectPinRequest;
    private UserProfileRequest mmUserProfileRequest;
    private LoadDataRequest mmLoadRewardsRequest;
    
    private RequestListener<ServerResponse> mmUserProfileListener = new
        RequestListener<ServerResponse>() {
          @Override
          public void onRequestFailure(SpiceException spiceException) {
            Utils.handleErrors(AreasListActivity.this, mSpiceManager, spiceException, mmUserProfileRequest, mmUserProfileListener);
          }
        
          @Override
          public void onRequestSuccess(ServerResponse response) { }
        };
    
    private RequestListener<ServerResponse> mmLoadRewardsListener = new
        RequestListener<ServerResponse>() {
          @Override
          public void onRequestFailure(SpiceException spiceException) {
      Utils.handleErrors(AreasListActivity.this, mSpiceManager, spiceException, mmLoadRewardsRequest, mmLoadRewardsListener);
          }
        
          @Override
          public void onRequestSuccess(ServerResponse response) { }
        };
    
    
    @Override
    public void switchCollectState() {
      // invalidateOptionsMenu rebuilds the menu, which makes NormalState.changeMenuItems show
      // Select again and hide OK.
      setListState(LIST_STATE_NORMAL);
      mListState.setOnItemClickListener();
      mListState.setupListView();
      invalidateOptionsMenu();
    }

    @Override
    public void setCheckboxVisibility(CheckBox checkbox) {
      checkbox.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHomeButtonPressed() {
      switchCollectState();
    }

    @Override
    public void changeMenuItems() {
      mSelectItem.setVisible(false);
      mOkItem.setVisible(true);
    }

    @Override
    public void setupListView() {
      mResortsList.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void updateActionBar() {
      ActionBar ab = getActionBar();
      ab.setIcon(R.drawable.ab_cancel);
      ab.setDisplayHomeAsUpEnabled(false);
      
      // The title shows how many resorts are ticked; it is rebuilt on every toggle and after every
      // load.
      View view = View.inflate(AreasListActivity.this, R.layout.action_bar_collect_resorts_title, null);
      TextView tvAreasSelected = (TextView) view.findViewById(R.id.tv_areas_selected);
      tvAreasSelected.setText(
          String.format(
              Locale.ENGLISH,
              getString(R.string.ski_areas_selected),
              mCheckedIds.size()
            )
      );
      
      ab.setCustomView(view);
    }

    @Override
    public void setOnItemClickListener() {
      mResortsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int i, long id) {
          // The id is boxed on purpose so that contains and remove act on values and not on list
          // positions.
          Integer intId = (int) id;
          
          if (mCheckedIds.contains(intId)) {
            mCheckedIds.remove(intId);
          } else {
            mCheckedIds.add(intId);
          }
          
          ViewHolder holder = (ViewHolder) v.getTag();
          
          // A hidden checkbox marks an already collected row. Such a row cannot be selected, so
          // the id added above is taken out again and the count does not change.
          if (holder.cbCollect.getVisibility() == View.VISIBLE) {
            holder.cbCollect.setChecked(mCheckedIds.contains(intId));
            mResortsAdapter.notifyDataSetChanged();
            updateActionBar();
          } else {
            mCheckedIds.remove(intId);
          }
        }
      });
    }

    @Override
    public void saveData() {
      // With nothing ticked, OK does nothing: no dialog and no request.
      if (mCheckedIds.size() == 0) return;
      
      mProgressDialog = new ProgressDialog(AreasListActivity.this);
      mProgressDialog.setMessage(getString(R.string.collecting_pin));
      mProgressDialog.setCanceledOnTouchOutside(false);
      // Cancelling the dialog cancels the pending pin request, if one has been created.
      mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (mmCollectPinRequest != null) {
            mSpiceManager.cancel(mmCollectPinRequest);
          }
        }
      });
      mProgressDialog.show();
      
      
      final ContentResolver contentResolver = getContentResolver();
      // Retrieve pins which belong to the selected resorts
      StringBuilder stringBuilder = new StringBuilder();
      
      // Builds a selection such as resort_id=3 OR resort_id=7, one term for each ticked resort.
      for (int resortId: mCheckedIds) {
        if (stringBuilder.length() > 0) {
          stringBuilder.append(" OR ");
        }
        
        stringBuilder.append("resort_id")
          .append("=")
          .append(resortId);
      }
      
      Cursor cursor = contentResolver.query(QuasaRiaProvider.getPinsUri(),
          QuasaRiaProvider.PinQuery.projection,
          stringBuilder.toString(),
          null,
          "_id");
      
      if (cursor.getCount() == 0) {
        // No pins to collect
        Toast.makeText(AreasListActivity.this, "Nothing to collect", Toast.LENGTH_SHORT).show();
        mProgressDialog.dismiss();
      } else {
        cursor.moveToFirst();
        // Moving to first and then back one places the cursor before the first row, so the while
        // loop below visits every pin, including the first.
        cursor.moveToPrevious();
        
        final HashMap<String, String> collectedIdsMap = new HashMap<String, String>(mCheckedIds.size());
        
        while (cursor.moveToNext()) {
          int id = cursor.getInt(PinQuery.ID);
          // Each pin becomes a form field such as Pin[12] -> "12"; the values are reused on
          // success as the pin ids to update.
          collectedIdsMap.put(String.format(Locale.ENGLISH, "Pin[%d]", id), String.valueOf(id));
        }
        
        mmCollectPinRequest = new CollectPinRequest(collectedIdsMap,
            PreferenceManager.getDefaultSharedPreferences(AreasListActivity.this).getString("sessionID", ""));
        mCollectPinListener = new RequestListener<ServerResponse>() {
          @Override
          public void onRequestFailure(SpiceException spiceException) {
            // The alert and dismissal happen only when Utils.handleErrors returns false.
            if (!Utils.handleErrors(AreasListActivity.this, mSpiceManager, spiceException, mmCollectPinRequest, this)) {
              AlertFragment
                .newInstance(getString(R.string.error), spiceException.getCause().getMessage())
                .show(getSupportFragmentManager(), AlertFragment.TAG);
              mProgressDialog.dismiss();
            }
          }

          @Override
          public void onRequestSuccess(ServerResponse result) {
            ArrayList<ContentProviderOperation> values = new
              ArrayList<ContentProviderOperation>(collectedIdsMap.size());
            
            // Builds one update for each sent pin that sets its collected column to 1, and applies
            // them together in a single batch.
            for (String column: collectedIdsMap.values()) {
              ContentProviderOperation op =
                  ContentProviderOperation
                    .newUpdate(QuasaRiaProvider.getPinsUri())
                    .withSelection("_id" + "=" + column, null)
                    .withValue("collected", 1)
                    .build();
              
              values.add(op);
            }
            
            try {
              contentResolver.applyBatch(QuasaRiaProvider.AUTHORITY, values);
            } catch (RemoteException e) {
              return;
            } catch (OperationApplicationException e) {
              return;
            } finally {
              // At this point mListState is this CollectState, so the call switches back to
              // NormalState, which also clears mCheckedIds.
              mListState.switchCollectState();
              mResortsAdapter.notifyDataSetChanged();
              mmUserProfileRequest = new
                  UserProfileRequest(AreasListActivity.this,
                  mSharedPreferences.getString("sessionID", ""));
              mSpiceManager.execute(mmUserProfileRequest, mmUserProfileListener);
              mmLoadRewardsRequest = new LoadDataRequest(AreasListActivity.this,
            		  "api/user/rewards",
            		  mSharedPreferences.getString("sessionID", ""));
              mSpiceManager.execute(mmLoadRewardsRequest,
                     mmLoadRewardsListener);
              mProgressDialog.dismiss();
            }
          }
        };
        mSpiceManager.execute(mmCollectPinRequest, mCollectPinListener);
      }
      // The cursor is closed here in both branches, because the success listener uses only the id
      // map and not the cursor.
      cursor.close();
    }

    @Override
    public boolean getCheckedFromPreference(int id) {
      return false;
    }

    @Override
    public void onItemChecked(View view, ViewHolder holder) {
      holder.cbCollect.setChecked(true);
    }
    
  }
  
  /**
   * Single-choice mode for picking the home resort. A tap stores the choice in the
   * ski_homeMountain preference and sends it to the profile, and the stored resort is highlighted.
   */
  private class PickHomeAreaState implements ListState {

    @Override
    public void switchCollectState() { }

    @Override
    public void setCheckboxVisibility(CheckBox checkbox) {
      checkbox.setVisibility(View.GONE);
    }

    @Override
    public void onHomeButtonPressed() {
      finish();
    }

    @Override
    public void changeMenuItems() {
      mSelectItem.setVisible(false);
      mOkItem.setVisible(false);
    }

    @Override
    public void setupListView() {
      mResortsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void updateActionBar() {
      ActionBar ab = getActionBar();
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayShowTitleEnabled(false);
      setActionBarCustomTitle(getString(R.string.home_ski_area));
    }

    @Override
    public void setOnItemClickListener() {
      // In single-choice mode the ListView marks the tapped row checked before it calls this
      // listener, so saveData can read that row from getCheckedItemIds. Rebinding then moves the
      // highlight to it.
      mResortsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
          mListState.saveData();
          mResortsAdapter.notifyDataSetChanged();
        }
      });
    }

    @Override
    public void saveData() {
      // This relies on exactly one checked id, which single-choice mode and a tap just before
      // provide.
      final int id = (int) mResortsList.getCheckedItemIds()[0];
      
      // The preference is written before the request is sent, so the highlight updates at once
      // whatever the server answers.
      mSharedPreferences.edit().putInt("ski_homeMountain", id).apply();
      
      HashMap<String, String> params = new HashMap<String, String>(1);
      params.put("User[email]", mSharedPreferences.getString("email", ""));
      params.put("User[ski_homeMountain]", String.valueOf(id));
      
      final EditProfileRequest editProfileRequest = new
          EditProfileRequest(params, mSharedPreferences.getString("sessionID", ""));
      mEditProfileListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
          Utils.handleErrors(AreasListActivity.this, mSpiceManager, spiceException, editProfileRequest, this);
        }
        
        @Override
        public void onRequestSuccess(ServerResponse serverResponse) { }
      };
      mSpiceManager.execute(editProfileRequest, mEditProfileListener);
    }

    @Override
    public boolean getCheckedFromPreference(int id) {
      return mSharedPreferences.getInt("ski_homeMountain", -1) == id;
    }

    @Override
    public void onItemChecked(View view, ViewHolder holder) {
      holder.ivChecked.setImageResource(R.drawable.ic_home_ski_area);
      holder.ivChecked.setVisibility(View.VISIBLE);
      view.setBackgroundResource(android.R.color.black);
    }
    
  }
  
  /**
   * Same flow as PickHomeAreaState, but it uses the ski_favouriteMountain preference, profile
   * field and icon.
   */
  private class PickFavouriteAreaState implements ListState {

    @Override
    public void switchCollectState() { }

    @Override
    public void setCheckboxVisibility(CheckBox checkbox) {
      checkbox.setVisibility(View.GONE);
    }

    @Override
    public void onHomeButtonPressed() {
      finish();
    }

    @Override
    public void changeMenuItems() {
      mSelectItem.setVisible(false);
      mOkItem.setVisible(false);
    }

    @Override
    public void setupListView() {
      mResortsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void updateActionBar() {
      ActionBar ab = getActionBar();
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayShowTitleEnabled(false);
      setActionBarCustomTitle(getString(R.string.favorite_ski_area));
    }

    @Override
    public void setOnItemClickListener() {
      mResortsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
          mListState.saveData();
          mResortsAdapter.notifyDataSetChanged();
        }
      });
    }

    @Override
    public void saveData() {
      final int id = (int) mResortsList.getCheckedItemIds()[0];
      
      mSharedPreferences.edit().putInt("ski_favouriteMountain", id).apply();
      
      HashMap<String, String> params = new HashMap<String, String>(1);
      params.put("User[email]", mSharedPreferences.getString("email", ""));
      params.put("User[ski_favouriteMountain]", String.valueOf(id));
      
      final EditProfileRequest editProfileRequest = new
          EditProfileRequest(params, mSharedPreferences.getString("sessionID", ""));
      mEditProfileListener = new RequestListener<ServerResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
          Utils.handleErrors(AreasListActivity.this, mSpiceManager, spiceException, editProfileRequest, this);
        }
        
        @Override
        public void onRequestSuccess(ServerResponse serverResponse) { }
      };
      mSpiceManager.execute(editProfileRequest, mEditProfileListener);
    }

    @Override
    public boolean getCheckedFromPreference(int id) {
      return mSharedPreferences.getInt("ski_favouriteMountain", -1) == id;
    }

    @Override
    public void onItemChecked(View view, ViewHolder holder) {
      holder.ivChecked.setImageResource(R.drawable.ic_favorite);
      holder.ivChecked.setVisibility(View.VISIBLE);
      view.setBackgroundResource(android.R.color.black);
    }
    
  }
  
  /**
   * Handles the big-banner request started in onResume. A failure goes to Utils.handleErrors
   * together with the original request.
   */
  private RequestListener<ServerResponse> mGetBannerListener = new RequestListener<ServerResponse>() {
    @Override
    public void onRequestFailure(SpiceException spiceException) {
      Utils.handleErrors(AreasListActivity.this, mSpiceManager, spiceException, mGetBannerRequest, mGetBannerListener);    
    }
    
    @Override
    public void onRequestSuccess(ServerResponse serverResponse) {
      Banner banner = serverResponse.getBanner();
      
      // The image path and site link are stored separately. Storing the path stops onResume from
      // requesting the banner again.
      if (banner != null) {
        mSharedPreferences.edit().putString("big_banner_img_url", banner.imageUrl).apply();
        mSharedPreferences.edit().putString("big_banner_url", banner.site).apply();
        // fetch downloads the image into Picasso's cache without a target view, with the stored
        // path appended to a fixed server base.
        Picasso.with(AreasListActivity.this).load("http://app-server.example" + banner.imageUrl).fetch();
      }
    }
  };
}
