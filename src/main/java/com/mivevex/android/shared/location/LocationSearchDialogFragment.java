/*
 * Lets the user pick a location by typing a query, tapping a recent entry passed in through the
 * arguments, or resolving the device's current position. Text changes feed a debouncer that runs
 * performSearch. Queries of three or more characters start a SearchTask whose results replace the
 * recent list in LocationAdapter, while shorter ones bring the recent list back. The
 * current-location path checks the coarse-location permission, then takes the last known fix or
 * asks for a single update through WeakLocationListener, and hands the fix to GeocodeTask, which
 * reverse-geocodes it and resolves a canonical name on the server. Selection state lives in
 * selectedLocation, and the SelectionController obtained from the parent fragment in onAttach
 * decides whether saving is allowed and what saving does.
 */
package com.mivevex.android.shared.location;

import com.mivevex.artistapp.R;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import app.debounce.Debouncer;

import com.mivevex.android.shared.GroupedAdapter;
import com.mivevex.android.shared.location.view.BlankLocationHolder;
import com.mivevex.android.shared.location.view.CurrentLocationHolder;
import com.mivevex.android.shared.location.view.LocationItemHolder;
import com.mivevex.android.shared.location.view.LocationViewHolder;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.artistapp.SettingsModule;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.ObjectUtils;
import com.mivevex.shared.util.SafeAsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/*
 * Dialog that allows selecting a location by typing, by selecting from recent entries, or by using the current location.
 */

public class LocationSearchDialogFragment extends DialogFragment implements
    CurrentLocationHolder.FindLocationListener, LocationViewHolder.LocationSelectListener {
    private static final BCLog log = BCLog.UI;

    /**
     * The location the user has chosen. Null means nothing is chosen; the any-location row treats
     * that as its own selected state, and the default controller then disables saving.
     */
    private Location2 selectedLocation;
    /**
     * Recent entries built from the arguments in onCreate. It stays an empty list when none are
     * given, and the adapter then shows only its first section.
     */
    private List<Location2> recentLocations = Collections.emptyList();
    private LocationAdapter adapter;
    /**
     * Layout inflated in onCreateView. The arguments may replace it, so another layout must still
     * contain the required views; the save button, cancel button and toolbar may be absent.
     */
    int layoutResId = R.layout.location_search_dialog;
    /**
     * When true, section 0 gains an extra first row that stands for no specific location.
     */
    private boolean allowAnyLocation;
    /**
     * Latest text from the search box, written by queryWatcher before each trigger so the
     * debounced run searches the newest text.
     */
    private String queryText = null;
    /**
     * When the debouncer fires, searches the current text and shows the clear button only while
     * the box is non-empty. INVISIBLE keeps the button's space, unlike the GONE used at creation.
     */
    private Debouncer queryDebouncer = new Debouncer(new Runnable() {
        @Override
        public void run() {
            performSearch(queryText);
            mClearButton.setVisibility(queryText.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
    });

    /**
     * Copies each edit into queryText and triggers the debouncer instead of searching directly on
     * every keystroke.
     */
    private TextWatcher queryWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        public void afterTextChanged(Editable s) {
            queryText = s.toString();
            queryDebouncer.trigger();
        }
    };

    /**
     * Query of the newest performSearch call. onSearchResults applies results only when they
     * belong to this query, so a late answer for an older query is dropped.
     */
    private CharSequence lastQuery;
    /**
     * Running search, cancelled and replaced when a newer query arrives.
     */
    private SearchTask searchTask;
    /**
     * Pending single-update listener, kept so onPause and later requests can unregister it; null
     * when none is pending.
     */
    private WeakLocationListener locationListener;


    /**
     * Must be implemented by the parent fragment; onAttach casts the parent to it and asks for the
     * controller that owns save behaviour.
     */
    public interface ControllerFactory {
        SelectionController createController(LocationSearchDialogFragment dialog);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The parent fragment must exist and implement ControllerFactory, or this line throws. The
        // controller has to exist before onCreateView, because updateSaveButton calls it there.
        controller = ((ControllerFactory) getParentFragment()).createController(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; methods that call controller must not run after this.
        controller = null;
    }

    private SelectionController controller;

    /**
     * Host-supplied strategy. By default saving needs a selection, cancelling dismisses the dialog
     * and selection changes are ignored; subclasses must implement save.
     */
    public static abstract class SelectionController {
        protected final LocationSearchDialogFragment fragment;

        public SelectionController(LocationSearchDialogFragment fragment) {
            this.fragment = fragment;
        }

        protected boolean canSave() {
            return fragment.hasSelection();
        }

        protected abstract void save();

        protected void cancel() {
            fragment.dismiss();
        }

        /**
         * Called after each selection change, including the null sent by the clear button.
         */
        protected void onSelectionChanged(Location2 location) {
        }
    }


    @BindView(R.id.clear_button)
    View mClearButton;

    @BindView(R.id.search_entry)
    EditText mSearchEntry;

    @BindView(R.id.spinny)
    ModalSpinnyView mSpinny;

    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;

    /**
     * Optional in the layout, so each use checks it for null.
     */
    @BindView(R.id.save_button)
    Button mSaveButton;

    /**
     * May be absent; onCreateView sets its navigation click only when it is present.
     */
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the layout, the current text, the recent entries and the any-location flag;
        // without arguments the field defaults remain.
        Bundle args = getArguments();
        if (args != null) {
            layoutResId = args.getInt("com.mivevex.layout", R.layout.location_search_dialog);
            String locationText = args.getString("com.mivevex.location_text");
            String[] recents = args.getStringArray("com.mivevex.recent_locations");
            // Recent entries get IDs -1, -2, -3 and so on in order, which keeps their item IDs
            // distinct. For recents {"Austin", "Boston"}, Boston gets -2.
            int pseudoID = -1;
            if (recents != null) {
                recentLocations = new ArrayList<>(recents.length);
                for (String recent : recents) {
                    // give all these "fake" negative IDs
                    recentLocations.add(new Location2(recent, recent, pseudoID--));

                    // select it if it's the current text
                    if (recent.equals(locationText)) {
                        // No break follows, so if the same text appears twice, the later copy is
                        // the one selected.
                        selectedLocation = recentLocations.get(recentLocations.size() - 1);
                    }
                }
            }
            allowAnyLocation = args.getBoolean("com.mivevex.allow_any_location", false);
        }

        // Style 0 is STYLE_NORMAL, so only the theme changes.
        setStyle(0, R.style.location_search_dialog_theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layoutResId, container, false);
        // Binding fills the view fields and click handlers; required views missing from the layout
        // make this call fail.
        ButterKnife.bind(this, v);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        adapter = new LocationAdapter();
        mRecyclerView.setAdapter(adapter);

        // Sets the initial enabled state from the controller, which onAttach has already created.
        updateSaveButton();

        mSearchEntry.addTextChangedListener(queryWatcher);
        // Hidden until the first debounced run decides its visibility.
        mClearButton.setVisibility(View.GONE);

        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an already granted permission triggers an automatic lookup here, so resuming never
        // requests the permission by itself.
        if (hasLocationPermission()) {
            onFindLocationTapped();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a pending single update so no fix arrives while paused; onResume starts a fresh
        // lookup if permission is held.
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    /**
     * Empties the box and drops the selection at once. Emptying the box also queues a debounced
     * search of empty text, which brings back the recents.
     */
    @OnClick void onSearchClearClick() {
        mSearchEntry.setText("");
        selectedLocation = null;
        // Rebinds every row so the previously selected row loses its mark.
        adapter.notifyDataSetChanged();
        updateSaveButton();
        controller.onSelectionChanged(null);
    }

    /**
     * Cancels any running search first, then records the query. For "ab" the adapter returns to
     * the recents; for "aus" a SearchTask runs on the thread pool executor rather than the default
     * serial one.
     */
    public void performSearch(String query) {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        lastQuery = query;
        if ((query != null) && (query.length() >= 3)) {
            searchTask = new SearchTask(query);
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            adapter.setSearchResults(null);
        }
    }

    /**
     * Applies the results only when query matches lastQuery and the view still exists, then clears
     * lastQuery so a second delivery for the same query is ignored.
     */
    protected void onSearchResults(List<Location2> results, CharSequence query) {
        if (query.equals(lastQuery) && getView() != null) {
            // these results are for the most recent search.
            if (getView() != null) {
                adapter.setSearchResults(results);
            }
            lastQuery = null;
        }
    }

    /**
     * The toast is skipped once the view is gone.
     */
    protected void onSearchError(Throwable error) {
        if (getView() != null) {
            Toast.makeText(getContext(), R.string.location_search_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks only the coarse permission, which is also what onFindLocationTapped requests and what
     * its criteria ask for.
     */
    private boolean hasLocationPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onFindLocationTapped() {

        // Without permission the request is made, and the answer arrives in
        // onRequestPermissionsResult with code 1001, which calls this method again.
        if (!hasLocationPermission()) {
            log.debug("requesting permissions");
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1001);
        } else {
            // Get the location manager
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // Passing true limits the choice to enabled providers, so null means none is switched
            // on; the lookup then stops after logging.
            String bestProvider = locationManager.getBestProvider(criteria, true);
            if (bestProvider == null) {
                log.warn(this, "no location providers available");
            } else {
                Location location = locationManager.getLastKnownLocation(bestProvider);

                // With no cached fix, any older listener is removed before a new one is
                // registered, so only one single update is pending. Its callback runs on the main
                // looper.
                if (location == null) {
                    log.debug("findCurrentLocation: requestSingleUpdate");
                    if (locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                    locationListener = new WeakLocationListener(this);
                    locationManager.requestSingleUpdate(bestProvider, locationListener,
                            Looper.getMainLooper());
                } else {
                    // geocode
                    log.debug("findCurrentLocation: using last location", location);
                    // A cached fix is used as is, with no check of its age.
                    geocodeLocation(location);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request 1001 for the coarse permission; anything else is logged and
        // ignored.
        if (requestCode == 1001
                && permissions.length >= 1
                && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // great, now retry
                log.debug("onRequestPermissionsResult succeeded", requestCode, permissions, grantResults);
                // Rebinding lets the current-location row refresh with the permission now granted
                // before the lookup is retried.
                adapter.notifyDataSetChanged();
                onFindLocationTapped();
            } else {
                log.debug("onRequestPermissionsResult denied");
                Toast.makeText(getContext(), R.string.location_permission_denied, Toast.LENGTH_LONG).show();
            }
        } else {
            log.debug("onRequestPermissionsResult bad values");
        }
    }


    /**
     * Holds the fragment weakly so the location service's registration does not keep it in memory.
     * A fix arriving after the fragment is collected is dropped.
     */
    private static class WeakLocationListener implements LocationListener {
        private final WeakReference<LocationSearchDialogFragment> fragmentRef;

        public WeakLocationListener(LocationSearchDialogFragment fragment) {
            log.debug("LocationListener created");
            fragmentRef = new WeakReference<LocationSearchDialogFragment>(fragment);
        }

        @Override
        public void onLocationChanged(Location location) {
            log.debug("LocationListener onLocationChanged");
            LocationSearchDialogFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.geocodeLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            log.debug("LocationListener onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            log.debug("LocationListener onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            log.debug("LocationListener onProviderDisabled");
        }
    }

    /**
     * Reverse-geocodes the fix in the background, builds a readable name, then asks the server for
     * its canonical form.
     */
    private class GeocodeTask extends SafeAsyncTask<Object> {
        private Location location;
        private String errorMessage;

        public GeocodeTask(Location location) {
            this.location = location;
        }

        /**
         * Returns null when the fragment has no context; onGeocoded then passes null to
         * setAdapterSelection.
         */
        protected Location2 geocode() throws Exception {
            String name = null;
            Context context = getContext();
            if (context == null) {
                return null;
            }

            // Asks for place names in US English whatever the device locale, and requests at most
            // one address.
            Geocoder geocoder = new Geocoder(context, Locale.US);
            try {
                List<Address> addresses =
                        geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    BCLog.UI.debug("location address:", address);
                    String city = address.getLocality();
                    String state = address.getAdminArea();
                    String country = address.getCountryName();

                    // Joins the non-empty parts with commas and leaves out the country for US
                    // addresses. Austin, Texas, United States gives "Austin, Texas", while Lyon,
                    // Auvergne-Rhône-Alpes, France keeps all three parts.
                    StringBuilder sb = new StringBuilder();
                    if (!TextUtils.isEmpty(city)) {
                        sb.append(city);
                    }
                    if (!TextUtils.isEmpty(state)) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(state);
                    }
                    if (!TextUtils.isEmpty(country) && !"US".equals(address.getCountryCode())) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(country);
                    }
                    name = sb.toString();

                    // Runs the lookup call synchronously on this background thread. An empty
                    // result means the server found no match.
                    String searchResult = ArtistAppModules.getSettingsModule().locationLookup(name).call().getResult();
                    if (searchResult.length() == 0) {
                        // empty means the lookup failed.
                        log.warn("SearchLocations: location search got null/empty results for computed name: ", sb);
                        errorMessage = context.getString(R.string.location_lookup_no_results);
                        throw new Exception("Location search got no results");
                    } else {
                        // we now have the canonical name for the location
                        BCLog.UI.debug("SearchLocations: lookup got " + searchResult + " for computed name: ", sb);
                        // ID -100002 is the same ID getItemId gives the current-location row, so
                        // selectLocation can find that row's holder for this result.
                        return new Location2(searchResult, searchResult, -100002);
                    }
                } else {
                    errorMessage = context.getString(R.string.location_not_found);
                    throw new Exception("Could not find location");
                }

            } catch (Exception e) {
                // Each failure, including the two thrown above, is logged, sets errorMessage to
                // the coordinate text and is rethrown for the task to report.
                log.errorThrowable(e, "Could not geocode location:",
                        location.getLatitude(), location.getLongitude());
                errorMessage = String.format(Locale.US, context.getString(R.string.location_geocode_failed_format),
                        location.getLatitude(), location.getLongitude());
                throw e;
            }
        }

        @Override
        protected Object doInBackground() throws Exception {
            return geocode();
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result from the context-less case passes through the cast without error.
            onGeocoded((Location2) result);
        }

        protected void onGeocoded(Location2 result) {
            // A null mThrowable marks success, and the result goes to the adapter; otherwise the
            // error is shown.
            if (mThrowable == null) {
                setAdapterSelection(result);
            } else {
                showGeocodeError(mThrowable, errorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            onGeocodeCancelled();
        }
    }

    /**
     * Uses execute and so the default serial executor, unlike searches.
     */
    private void geocodeLocation(Location location) {
        new GeocodeTask(location).execute();
    }

    /**
     * Entry point for LocationViewHolder.LocationSelectListener.
     */
    @Override
    public void onLocationSelected(Location2 location) {
        selectLocation(location);
    }

    public Location2 getSelectedLocation() {
        return selectedLocation;
    }

    /**
     * Looks up both affected holders before replacing selectedLocation, since the old holder is
     * found through the old value. A null location maps to ID -100001, the any-location row. Only
     * those two visible rows are rebound, then the save button and controller are updated.
     */
    @SuppressWarnings("ConstantConditions")
    private void selectLocation(Location2 location) {
        log.debug("select location", location);
        LocationAdapter adapter = (LocationAdapter) mRecyclerView.getAdapter();

        // holder showing the previous selection
        LocationViewHolder oldHolder = (LocationViewHolder)
                mRecyclerView.findViewHolderForItemId(selectedLocation == null ? -100001 : selectedLocation.getPlaceId());

        // holder showing the new selection
        LocationViewHolder newHolder = (LocationViewHolder)
                mRecyclerView.findViewHolderForItemId(location == null ? -100001 : location.getPlaceId());

        selectedLocation = location;
        if (oldHolder != null) {
            log.debug("update old", oldHolder.getAdapterPosition());
            adapter.onBindViewHolder(oldHolder, oldHolder.getAdapterPosition());
        }
        if (newHolder != null) {
            log.debug("update new", newHolder.getAdapterPosition());
            adapter.onBindViewHolder(newHolder, newHolder.getAdapterPosition());
        }

        updateSaveButton();

        controller.onSelectionChanged(location);
    }

    /**
     * The save button may be absent from the layout; the controller decides whether it is enabled.
     */
    private void updateSaveButton() {
        if (mSaveButton != null) {
            mSaveButton.setEnabled(controller.canSave());
        }
    }

    /**
     * Used by the default canSave.
     */
    public boolean hasSelection() {
        return selectedLocation != null;
    }

    @SuppressWarnings("unused")
    @Optional @OnClick void onSaveClick() {
        // Rechecked here, so save never runs while canSave is false even if the button is enabled.
        if (!controller.canSave()) {
            return;
        }

        controller.save();
    }

    @SuppressWarnings("unused")
    @Optional @OnClick void onCancelClick() {
        dismiss();
    }

    public void setSpinnerVisible(boolean visible) {
        assert mSpinny != null;
        mSpinny.show(visible);
    }

    public void setSpinnerBusy(boolean busy) {
        assert mSpinny != null;
        mSpinny.hide(busy);
    }

    /**
     * Ends the busy state first, then shows a modal alert with the message and an OK button that
     * only closes it.
     */
    public void showSaveError(String errorMessage) {
        setSpinnerBusy(false);

        new AlertDialog.Builder(getContext())
                .setTitle("Error Saving")
                .setMessage(errorMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @SuppressWarnings("unused")
    public void onSaveFailed(Throwable throwable) {
        // Shows the throwable's localized message, which may be null.
        showSaveError(throwable.getLocalizedMessage());
    }


    /**
     * Sets the adapter's current-location item and rebinds all rows; selectedLocation itself is
     * not changed here.
     */
    public void setAdapterSelection(Location2 selection) {
        adapter.setSelectedLocation(selection);
    }

    /**
     * Returns without a toast when the fragment has no context.
     */
    public void showGeocodeError(Throwable throwable, String errorMessage) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Toast.makeText(context, R.string.location_geocode_error, Toast.LENGTH_LONG).show();
    }

    public void onGeocodeCancelled() {
    }

    private class SearchTask extends SafeAsyncTask<Object> {
        private String query;

        public SearchTask(String query) {
            this.query = query;
        }

        @Override
        protected Object doInBackground() throws HttpRequestException, IOException, InterruptedException {
            return search();
        }

        /**
         * Calls the search endpoint synchronously and keeps, in server order, only items that have
         * both a full name and a name; an item missing either is dropped.
         */
        protected List<Location2> search() throws HttpRequestException, IOException, InterruptedException {

            List<Location2> results = null;
            SettingsModule.LocationSearchResponse response = ArtistAppModules.getSettingsModule().locationSearch(this.query).call();
            SettingsModule.LocationItem[] locations = response.getResults();
            results = new ArrayList<>(locations.length);
            for (SettingsModule.LocationItem location : locations) {
                String fullName = location.getFullName();
                String city = location.getName();
                if (city != null && fullName != null) {
                    results.add(new Location2(
                            fullName,
                            city,
                            location.getID()));
                }
            }


            return results;
        }

        @Override
        protected void onPostExecute(Object result) {
            //noinspection unchecked
            onSearchFinished((List<Location2>) result);
        }

        /**
         * A null mThrowable marks success. The results are then checked against lastQuery in
         * onSearchResults.
         */
        protected void onSearchFinished(List<Location2> results) {
            if (mThrowable == null) {
                onSearchResults(results, query);
            } else {
                onSearchError(mThrowable);
            }
        }
    }


    /**
     * Lays rows out in sections. Without search results, section 0 holds the optional any-location
     * row and the current-location row, section 1 a divider and section 2 the recents; with search
     * results everything is in one section.
     */
    private class LocationAdapter extends GroupedAdapter {
        private List<Location2> searchResults = null;
        /**
         * Location found by GeocodeTask and shown in the current-location row; null until a lookup
         * succeeds.
         */
        private Location2 selectedItem = null;

        public LocationAdapter() {
            super(true);
        }

        public void setSelectedLocation(Location2 location) {
            selectedItem = location;
            notifyDataSetChanged();
        }

        public void setSearchResults(List<Location2> list) {
            searchResults = list;
            notifyDataSetChanged();
        }

        @Override
        public int getTotalChildCount() {
            // one group when showing search results or when there are no recents;
            // otherwise three: current location, a divider, then the recents.
            return (searchResults == null && !recentLocations.isEmpty()) ? 3 : 1;
        }

        @Override
        public int getChildCount(int section) {
            // With allowAnyLocation true and three recents, this gives 2, 1 and 3 rows, six in
            // all.
            if (searchResults == null) {
                // no search results: current location, divider, recents
                if (section == 0) {
                    return allowAnyLocation ? 2 : 1;
                } else if (section == 1) {
                    return 1;
                } else {
                    return recentLocations.size();
                }
            } else {
                // showing search results
                return searchResults.size();
            }
        }

        /**
         * Types map to holders in createLocationHolder: 101 is a location row, 102 the
         * current-location row and 202 the divider. Search results sit only in section 0 with
         * searchResults set, so they get 101; section 1 exists only without search results.
         */
        @Override
        public int getChildItemViewType(int section, int row) {
            if (section == 0 && searchResults == null) {
                if (row == 0 && allowAnyLocation) {
                    return 101;
                } else {
                    return 102;
                }
            }
            if (section == 1) {
                return 202;
            }
            return 101;
        }

        /**
         * Unknown view types give null.
         */
        public LocationViewHolder createLocationHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case 101:
                    return new LocationItemHolder(inflater.inflate(LocationItemHolder.VIEW_TYPE, parent, false),
                            LocationSearchDialogFragment.this);
                case 102:
                    return new CurrentLocationHolder(inflater.inflate(CurrentLocationHolder.VIEW_TYPE, parent, false),
                            LocationSearchDialogFragment.this, LocationSearchDialogFragment.this);
                case 202:
                    return new BlankLocationHolder(inflater.inflate(BlankLocationHolder.VIEW_TYPE, parent, false),
                            LocationSearchDialogFragment.this);
                default:
                    break;
            }
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createLocationHolder(parent, viewType);
        }

        /**
         * Section 1, the divider, needs no binding. The any-location row is marked selected
         * whenever selectedLocation is null. The current-location row is marked when its geocoded
         * item equals selectedLocation, and it is also told whether the permission is granted.
         */
        public void bindItem(LocationViewHolder holder, int section, int row) {
            if (searchResults == null) {
                if (section == 0) {
                    if (allowAnyLocation && row == 0) {
                        holder.bindLocation(null, selectedLocation == null);
                    } else {
                        boolean selected = ObjectUtils.areEqual(selectedItem, selectedLocation);
                        ((CurrentLocationHolder) holder).bindCurrentLocation(selectedItem, selected, hasLocationPermission());
                    }
                } else if (section > 1) {
                    Location2 recent = recentLocations.get(row);
                    holder.bindLocation(recent, ObjectUtils.areEqual(recent, selectedLocation));
                }
            } else {
                Location2 result = searchResults.get(row);
                holder.bindLocation(result, ObjectUtils.areEqual(result, selectedLocation));

            }
        }

        @Override
        public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int section, int row) {
            bindItem((LocationViewHolder) holder, section, row);
        }

        /**
         * Gives the IDs that selectLocation looks up with findViewHolderForItemId: -100001 for
         * any-location, -100002 for current location, 0 for the divider, and otherwise the
         * location's place ID, so recents keep their negative IDs.
         */
        @Override
        public long getItemId(int position) {
            Pair<Integer, Integer> groupChild = findGroup(position);
            int section = groupChild.first;
            int row = groupChild.second;

            if (searchResults == null) {
                if (section == 0) {
                    if (allowAnyLocation && row == 0) {
                        return -100001;
                    } else {
                        return -100002;
                    }

                }
                if (section == 1) {
                    return 0;
                }
                return recentLocations.get(row).getPlaceId();
            } else {
                return searchResults.get(row).getPlaceId();
            }
        }

    }

}
