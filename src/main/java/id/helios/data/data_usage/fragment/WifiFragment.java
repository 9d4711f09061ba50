/*
 * Shows the packages from HomeActivity.DataPackageListWifi in a RecyclerView and reorders them by
 * getData_sort_wifi on request from the sort menu. onCreate grabs the shared list and sorts it
 * largest first before onCreateView wraps it in a PackageAdapter. Because each later sort
 * rearranges that same list object, a notifyDataSetChanged call is enough to show the new order.
 * Below the SDK thresholds sorting runs inline with Collections.sort. Otherwise an AsyncTask swaps
 * the list for the loading view, bubble-sorts on a worker thread and swaps the views back.
 */
package id.helios.data.data_usage.fragment;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import id.helios.data.data_usage.R;
import id.helios.data.data_usage.adapter.PackageAdapter;
import id.helios.data.data_usage.model.Package;
import id.helios.data.data_usage.view.HomeActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiFragment extends Fragment implements Toolbar.OnMenuItemClickListener {
    /**
     * Loading view that replaces recyclerView during a background sort.
     */
    private LinearLayout pb_loading;
    /**
     * Refers to the same object as HomeActivity.DataPackageListWifi, so every sort here also
     * reorders that static list.
     */
    List<Package> packagesListWifi;
    View v;
    RecyclerView recyclerView;
    PackageAdapter adapter;
    Toolbar mToolbar;

    public WifiFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_wifi, container, false);
        pb_loading = v.findViewById(R.id.progressbar_view);

        recyclerView = v.findViewById(R.id.recycler_view);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        // packagesListWifi is already assigned and sorted by onCreate, which runs earlier in the
        // fragment lifecycle.
        adapter = new PackageAdapter(getContext(), packagesListWifi, "Wifi");
        recyclerView.setAdapter(adapter);

        mToolbar = v.findViewById(R.id.wifi_toolbar);
        if (mToolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
            // No menu is inflated onto the toolbar itself; the sort items are supplied only
            // through onCreateOptionsMenu.
            mToolbar.setOnMenuItemClickListener(this);
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packagesListWifi = HomeActivity.DataPackageListWifi;
        // The initial order is descending: t1 is compared against package1, so larger
        // getData_sort_wifi values come first. Long.compare avoids overflow from subtracting
        // longs.
        Collections.sort(packagesListWifi, new Comparator<Package>() {
            @Override
            public int compare(Package package1, Package t1) {
                return Long.compare(t1.getData_sort_wifi(), package1.getData_sort_wifi());
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the item_desc and item_asc entries that onMenuItemClick handles.
        inflater.inflate(R.menu.menu_home, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handled sort items return true and anything else returns false. The list is only ever
        // reordered in place, so the adapter never needs a new list.
        switch (item.getItemId()) {
            case (R.id.item_desc):
                // Below SDK level O the descending sort is done synchronously with an immediate
                // adapter refresh; from O up the Descending task runs instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                    Collections.sort(packagesListWifi, new Comparator<Package>() {
                        @Override
                        public int compare(Package package1, Package t1) {
                            return Long.valueOf(t1.getData_sort_wifi()).compareTo(package1.getData_sort_wifi());
                        }
                    });
                    adapter.notifyDataSetChanged();
                } else {
                    new Descending().execute();
                }
                return true;

            case (R.id.item_asc):
                // The ascending cut-off is N, not O, so below N this sort stays on the main
                // thread.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Collections.sort(packagesListWifi, new Comparator<Package>() {
                        @Override
                        public int compare(Package package1, Package t1) {
                            return Long.valueOf(package1.getData_sort_wifi()).compareTo(t1.getData_sort_wifi());
                        }
                    });
                    adapter.notifyDataSetChanged();
                } else {
                    new Ascending().execute();
                }
                return true;
        }
        return false;
    }

    /**
     * Sorts packagesListWifi largest getData_sort_wifi first, running onPreExecute and
     * onPostExecute on the main thread and doInBackground on a worker thread.
     */
    class Descending extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.e("TASK", "Masuk ke async");
            pb_loading.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Called after doInBackground finishes, so the redraw shows the completed order before
            // the list becomes visible again.
            adapter.notifyDataSetChanged();
            pb_loading.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int n = packagesListWifi.size();
            // Skips the loops for zero or one element, which are already in order.
            if (packagesListWifi.size() > 1) {
                for (int i = 0; i < n; i++) {
                    for (int j = 1; j < (n - i); j++) {
                        // Swaps when the left value is smaller, pushing the smallest remaining
                        // value to index n-1-i on pass i. For 2, 5, 4 the first pass gives 5, 2, 4
                        // and then 5, 4, 2.
                        if (packagesListWifi.get(j - 1).getData_sort_wifi() < packagesListWifi.get(j).getData_sort_wifi()) {
                            //swap elements
                            Package temp = packagesListWifi.get(j - 1);
                            packagesListWifi.set(j - 1, packagesListWifi.get(j));
                            packagesListWifi.set(j, temp);
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Ascending counterpart of Descending, which also logs the first package name before and after
     * sorting.
     */
    class Ascending extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Guards get(0) against an empty list.
            if (!packagesListWifi.isEmpty()) {
                Log.e("Sebelum", packagesListWifi.get(0).getPackageName());
            }
            pb_loading.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            adapter.notifyDataSetChanged();
            pb_loading.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.e("Background MASOK", String.valueOf(packagesListWifi.size()));
            int n = packagesListWifi.size();
            if (packagesListWifi.size() > 1) {
                for (int i = 0; i < n; i++) {
                    // Pass i settles the largest remaining value at index n-1-i, hence the
                    // shrinking bound n - i. Equal values are never swapped, so they keep their
                    // relative order.
                    for (int j = 1; j < (n - i); j++) {
                        if (packagesListWifi.get(j - 1).getData_sort_wifi() > packagesListWifi.get(j).getData_sort_wifi()) {
                            //swap elements
                            Package temp = packagesListWifi.get(j - 1);
                            packagesListWifi.set(j - 1, packagesListWifi.get(j));
                            packagesListWifi.set(j, temp);
                        }
                    }
                }
            }
            // Checked again because the list may be empty after the loops too.
            if (!packagesListWifi.isEmpty()) {
                Log.e("Sesudah", packagesListWifi.get(0).getPackageName());
            }
            return null;
        }
    }
}
