/*
 * Shows the packages from HomeActivity.DataPackageListMobile in a RecyclerView and lets the user
 * reorder them by getData_sort_mobile from a toolbar menu. onCreate takes the shared list and
 * sorts it largest first. onCreateView then builds the PackageAdapter over that same list object,
 * so each later in-place reorder appears after a notifyDataSetChanged call. Below the SDK
 * thresholds the menu sorts on the main thread with Collections.sort. Otherwise an AsyncTask hides
 * the list behind the loading view, bubble-sorts it on a worker thread and restores the views when
 * done.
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

public class MobileFragment extends Fragment implements Toolbar.OnMenuItemClickListener {
    PackageAdapter adapter;
    Toolbar mToolbar;
    RecyclerView recyclerView;
    /**
     * Holds the same List object as HomeActivity.DataPackageListMobile, not a copy, so sorting
     * here reorders that static list for every other reader of it too.
     */
    List<Package> packageList;
    /**
     * Loading view shown in place of recyclerView while a background sort runs.
     */
    private LinearLayout pb_loading;
    View v;

    public MobileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_mobile, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);
        pb_loading = v.findViewById(R.id.progressbar_view);

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // packageList was assigned in onCreate, which the fragment lifecycle runs before
        // onCreateView, so the adapter wraps the already sorted list.
        adapter = new PackageAdapter(getContext(), packageList, "Mobile");
        recyclerView.setAdapter(adapter);
        mToolbar = v.findViewById(R.id.mobile_toolbar);
        if (mToolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
            // The Wi-Fi page takes over the action bar, so this toolbar holds its own menu.
            mToolbar.inflateMenu(R.menu.menu_home);
            mToolbar.setOnMenuItemClickListener(this);
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageList = HomeActivity.DataPackageListMobile;
        // Largest getData_sort_mobile comes first because the arguments are swapped: for values 5
        // and 9, Long.compare(9, 5) returns 1, so 9 sorts ahead of 5.
        Collections.sort(packageList, new Comparator<Package>() {
            @Override
            public int compare(Package package1, Package t1) {
                return Long.compare(t1.getData_sort_mobile(), package1.getData_sort_mobile());
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the two sort items to mark the click handled and false for any other
        // item. Both paths reorder the list in place and never replace it, which keeps the adapter
        // pointing at the current data.
        switch (item.getItemId()) {
            case (R.id.item_desc):
                // Below SDK level O the descending sort runs synchronously and refreshes the
                // adapter at once; from O up it goes through the Descending task.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Collections.sort(packageList, new Comparator<Package>() {
                        @Override
                        public int compare(Package package1, Package t1) {
                            return Long.valueOf(t1.getData_sort_mobile()).compareTo(package1.getData_sort_mobile());
                        }
                    });
                    adapter.notifyDataSetChanged();
                } else {
                    new Descending().execute();
                }
                return true;

            case (R.id.item_asc):
                // Here the cut-off is N rather than O, so the two menu items switch to the
                // background path at different SDK levels.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Collections.sort(packageList, new Comparator<Package>() {
                        @Override
                        public int compare(Package package1, Package t1) {
                            return Long.valueOf(package1.getData_sort_mobile()).compareTo(t1.getData_sort_mobile());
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
     * Sorts packageList smallest getData_sort_mobile first. AsyncTask runs onPreExecute and
     * onPostExecute on the main thread and doInBackground on a worker thread, so the view changes
     * stay on the main thread while the list is changed on the worker.
     */
    class Ascending extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The guard keeps get(0) from throwing on an empty list.
            if (!packageList.isEmpty()) {
                Log.e("Sebelum", packageList.get(0).getPackageName());
            }
            pb_loading.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs only after doInBackground returns, so the adapter redraws the finished order
            // and the loading view gives way to the list.
            adapter.notifyDataSetChanged();
            pb_loading.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.e("Background MASOK", String.valueOf(packageList.size()));
            int n = packageList.size();
            // Lists of zero or one element are already in order and skip the loops.
            if (packageList.size() > 1) {
                // Bubble sort: pass i carries the largest remaining value to index n-1-i, so the
                // inner loop stops before the settled tail. For 3, 1, 2 the first pass gives 1, 3,
                // 2 and then 1, 2, 3; the second pass makes no swap.
                for (int i = 0; i < n; i++) {
                    for (int j = 1; j < (n - i); j++) {
                        // Strict greater-than leaves equal values in their existing order.
                        if (packageList.get(j - 1).getData_sort_mobile() > packageList.get(j).getData_sort_mobile()) {
                            //swap elements
                            Package temp = packageList.get(j - 1);
                            packageList.set(j - 1, packageList.get(j));
                            packageList.set(j, temp);
                        }
                    }
                }
            }
            if (!packageList.isEmpty()) {
                Log.e("Sesudah", packageList.get(0).getPackageName());
            }
            return null;
        }
    }

    /**
     * Same flow as Ascending but sorts largest getData_sort_mobile first, and logs no package
     * names.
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
            adapter.notifyDataSetChanged();
            pb_loading.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int n = packageList.size();
            if (packageList.size() > 1) {
                for (int i = 0; i < n; i++) {
                    for (int j = 1; j < (n - i); j++) {
                        // Swaps when the left value is smaller, so after pass i the smallest
                        // remaining value sits at index n-1-i. For 1, 3, 2 the first pass yields
                        // 3, 1, 2 and then 3, 2, 1.
                        if (packageList.get(j - 1).getData_sort_mobile() < packageList.get(j).getData_sort_mobile()) {
                            //swap elements
                            Package temp = packageList.get(j - 1);
                            packageList.set(j - 1, packageList.get(j));
                            packageList.set(j, temp);
                        }
                    }
                }
            }
            return null;
        }
    }
}
