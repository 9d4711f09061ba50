/*
 * Binds a list of Package records to RecyclerView rows built from the package_card layout, each
 * row showing the app's name, one usage figure, a fixed "30 days ago" label and the app's icon.
 * The mType string given at construction picks, for every row, whether the mobile or Wi-Fi figure
 * appears. The adapter keeps the caller's list itself, so row count and content follow that list
 * when rows are bound.
 */
package id.helios.data.data_usage.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import id.helios.data.data_usage.R;
import id.helios.data.data_usage.model.Package;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {
    Context mContext;
    List<Package> mPackageList;
    String mType;

    public PackageAdapter(Context mContext, List<Package> mPackageList, String mType) {
        this.mContext = mContext;
        this.mPackageList = mPackageList;
        this.mType = mType;
    }

    @NonNull
    @Override
    public PackageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.package_card, parent, false);
        return new PackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PackageViewHolder holder, int position) {
        Package aPackage = mPackageList.get(position);
        holder.name.setText(aPackage.getName());
        // The list type decides whether mobile or Wi-Fi usage is shown
        if (mType.equals("Mobile")) {
            holder.info_days.setText(String.format("Mobile Data : %s", aPackage.getData_mobile()));
        } else {
            holder.info_days.setText(String.format("Wifi Data : %s", aPackage.getData_wifi()));
        }
        // The view held in data_mobile gets a fixed period label, while info_days carries the
        // usage figure.
        holder.data_mobile.setText("30 days ago");
        // If the package is no longer installed, the default icon shows.
        try {
            // getApplicationIcon throws NameNotFoundException when no installed package has this
            // name, which the catch below handles.
            holder.icon.setImageDrawable(holder.context.getPackageManager().getApplicationIcon(aPackage.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            holder.icon.setImageDrawable(holder.context.getPackageManager().getDefaultActivityIcon());
        }
    }

    @Override
    public int getItemCount() {
        // The row count is read from the shared list on each call, so the list must not be null.
        return mPackageList.size();
    }


    public static class PackageViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView name;
        TextView data_mobile;
        TextView packageName;
        TextView info_days;
        AppCompatImageView icon;

        public PackageViewHolder(@NonNull View itemView) {
            super(itemView);
            // This context is what onBindViewHolder uses to reach the PackageManager for icons.
            context = itemView.getContext();
            this.name = itemView.findViewById(R.id.name);
            this.data_mobile = itemView.findViewById(R.id.tv_data_usage_mobile);
            this.info_days = itemView.findViewById(R.id.days_30);
            this.icon = itemView.findViewById(R.id.icon);
        }
    }
}
