/*
 * Shows a list of contributors in a RecyclerView. Each row is inflated from one layout, and its
 * name and description are set from the string resource ids held by the matching ContributorInfo.
 * The list given to the constructor is stored as a reference and read on every count and bind, so
 * changes to it reach the screen when the RecyclerView rebinds its rows.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ContributorInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils.CollectionUtils;

/**
 * <p>Adapter of contributors
 */
class ContributorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ContributorInfo> contributors;


    ContributorAdapter(List<ContributorInfo> contributors) {
        this.contributors = contributors;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.adapter_app_contributors_recycler_view, parent, false);
        return new ContributorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position the list does not hold is skipped, so that holder keeps whatever it showed
        // before.
        if (!CollectionUtils.isEmpty(contributors)
                && CollectionUtils.isValidIndex(contributors, position)) {
            ((ContributorViewHolder) holder).bind(contributors.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Unlike the bind check, this reads size() directly, so the list given to the constructor
        // must not be null.
        return contributors.size();
    }

    /**
     * ViewHolder of app contributor settings
     */
    private class ContributorViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView descriptionView;

        /**
         * Class constructor
         *
         * @param itemView The view of recycler view's item
         */
        ContributorViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.ac_contributor_name);
            descriptionView = itemView.findViewById(R.id.ac_contributor_description);
        }

        /**
         * Bind the data to view
         *
         * @param contributor The data to bind
         */
        void bind(ContributorInfo contributor) {
            // setText with an int treats it as a string resource id, so nameId and descriptionId
            // must name existing strings.
            nameView.setText(contributor.nameId);
            descriptionView.setText(contributor.descriptionId);
        }
    }
}
