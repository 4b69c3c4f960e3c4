/*
 * Shows who is clocked in. A list copied from GlobalCache is shown first, then a ServiceCalls
 * request replaces it with ClockedInUser objects parsed from the reply's JSON "data" array. The
 * fragment's clockedInUsers list is handed by reference to WhoIsWorkingFragmentAdapter, so the
 * parser refills the very list the adapter draws, and reload then redraws it. A tapped row comes
 * back through onItemTapped as a position into that same list, which pushes a
 * UserLocationsFragment onto the enclosing TopLevelNavFragment stack. Back presses pop that stack.
 */
package com.lorlazo.android.management.whosworking;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.api.ServiceCalls;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.android.nav.TopLevelNavFragment;
import com.lorlazo.lorlazo_android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhoIsWorkingFragment extends TopLevelNavFragment.ToolbarFragment
  implements TopLevelNavFragment.OnBackPressListener, WhoIsWorkingFragmentAdapter.WhoIsWorkingFragmentAdapterListener {

    private WhoIsWorkingFragmentAdapter mWhoIsWorkingFragmentAdapter;

    /**
     * The adapter holds this same list after each reload. onCreateView swaps in a fresh copy, and
     * the network handler clears and refills whichever list the field holds when the reply
     * arrives.
     */
    private List<ClockedInUser> clockedInUsers = new ArrayList<>();

    private static final String TAG = WhoIsWorkingFragment.class.getSimpleName();


    public WhoIsWorkingFragment() { }

    @NonNull
    public static WhoIsWorkingFragment newInstance() {

        return new WhoIsWorkingFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWhosWorking();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_who_is_working, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.whoIsWorkingListCard);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.action_whosworking));
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());


        ((LinearLayoutManager) layoutManager).setOrientation(
                LinearLayoutManager.VERTICAL
        );
        recyclerView.setLayoutManager(layoutManager);
        mWhoIsWorkingFragmentAdapter = new WhoIsWorkingFragmentAdapter(this);
        recyclerView.setAdapter(mWhoIsWorkingFragmentAdapter);
        GlobalCache gc = GlobalCache.getInstance();
        // Shows a copy of whatever the global cache holds until the network reply arrives and
        // replaces it; taps index the same list.
        clockedInUsers = new ArrayList<>(gc.clockedInUsers);
        mWhoIsWorkingFragmentAdapter.reload(clockedInUsers);

        // The request is sent again each time the view is rebuilt, so returning to this screen
        // through the back stack refetches the list.
        getWhosWorking();
        return view;
    }

    @Override
    public boolean onBackPress() {
        // Returns true even when popFragment pops nothing at the stack root, so
        // TopLevelNavFragment.onBackPress never runs its own default pop for this screen.
        TopLevelNavFragment.findTopLevelNavFragment(this).popFragment();
        return true;
    }

    @Override
    public void setToolbarActive() {
        super.setToolbarActive();
        FragmentActivity a = getActivity();
        // Only a MainActivity host gets the toolbar event listener, and it routes to onBackPress,
        // the same path as the back key.
        if (a instanceof MainActivity) {
            ((MainActivity)a).setUpEventListener(v -> onBackPress());
        }
    }


    private void getWhosWorking() {
        class WhosWorkingResponseListener implements Response.Listener<JSONObject> {

            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                try {
                    handleSuccessfulGetWhosWorking(jsonObject);
                    // Passes the same list again so that notifyDataSetChanged redraws it after the
                    // in-place refill. A JSONException skips this reload.
                    mWhoIsWorkingFragmentAdapter.reload(clockedInUsers);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Response.Listener<JSONObject> responseListener = new WhosWorkingResponseListener();
        ServiceCalls.ErrorListener errorListener = error -> Log.d(TAG, error.toString());

        ServiceCalls.getInstance().getWhosWorking(responseListener, errorListener);

    }


    private void handleSuccessfulGetWhosWorking(JSONObject jsonObject) throws JSONException {

        // optJSONArray gives null when "data" is missing or not an array, and then the current
        // list stays as it was. An empty array clears it. For example, a "data" array of two
        // objects replaces the old entries with two ClockedInUser rows.
        JSONArray clockedInUsersArr  = jsonObject.optJSONArray("data");
        if(clockedInUsersArr != null) {
            clockedInUsers.clear();
            for (int i = 0; i < clockedInUsersArr.length(); i++) {

                // getJSONObject throws if an element is not an object. Entries added before it
                // stay in the list, and the exception reaches onResponse, which skips the adapter
                // reload.
                JSONObject jObj = clockedInUsersArr.getJSONObject(i);
                ClockedInUser cUser = new ClockedInUser(jObj);
                clockedInUsers.add(cUser);

            }
        }

    }
    @Override
    public void onItemTapped(int position) {
        try {
            // findTopLevelNavFragment throws IllegalStateException when no ancestor
            // TopLevelNavFragment exists, and the catch below then drops the tap.
            TopLevelNavFragment tlnf = TopLevelNavFragment.findTopLevelNavFragment(this);
            UserLocationsFragment userLocationsFragment = UserLocationsFragment.newInstance(
                    clockedInUsers.get(position));
            tlnf.pushFragment(userLocationsFragment);
        } catch (IllegalStateException e) {
            // Top level nav fragment not found. skip the push fragment
        }
    }


}
