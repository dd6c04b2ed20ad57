/*
 * Shows the app's settings in a RecyclerView from a list of ImageInfo entries. Each row gets a
 * title, a summary, an optional check box and an enabled or greyed look. When an entry's
 * controlType is 1, the check box shows the stored boolean preference whose key equals the entry's
 * name, read from BtCamApp's SharedPreferences. The adapter only reads preferences and never
 * writes them. Taps reach the listener with the adapter position only when the row was last bound
 * as enabled.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ImageInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils.CollectionUtils;

/**
 * <p>Adapter of application settings
 */
class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ImageInfo> settings;
    private OnSettingClickListener listener;


    /**
     * <p>Class constructor
     */
    SettingsAdapter(List<ImageInfo> list) {
        settings = list;
    }

    /**
     * <p>Get the specified item
     */
    ImageInfo getItem(int position) {
        // Returns null when the list is empty or the position isn't valid for it, so callers must
        // check the result.
        if (!CollectionUtils.isEmpty(settings)
                && CollectionUtils.isValidIndex(settings, position)) {
            return settings.get(position);
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.adapter_app_settings_recycler_view, parent, false);
        return new SettingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions the list does not hold are skipped, leaving the holder with its previous
        // content.
        if (!CollectionUtils.isEmpty(settings)
                && CollectionUtils.isValidIndex(settings, position)) {
            ((SettingViewHolder) holder).bind(settings.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Reads the list directly, so the list given to the constructor must not be null.
        return settings.size();
    }

    void setListener(OnSettingClickListener listener) {
        this.listener = listener;
    }

    /**
     * ViewHolder of app preferences/settings
     */
    private class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView;
        TextView summaryView;
        ViewGroup optionContainer;
        AppCompatCheckBox checkBox;
        /**
         * Copied from rowEnabled on each bind and read by onClick. A disabled row therefore
         * ignores taps even though its view still has a click listener.
         */
        boolean enabled = true;

        /**
         * Class constructor
         *
         * @param itemView The view of recycler view's item
         */
        SettingViewHolder(View itemView) {
            super(itemView);
            optionContainer = itemView.findViewById(R.id.app_settings_option);
            nameView = itemView.findViewById(R.id.aso_item_name);
            summaryView = itemView.findViewById(R.id.aso_item_summary);
            checkBox = itemView.findViewById(R.id.aso_checkbox);
            // The check icons don't depend on the entry, so they are built once per holder rather
            // than on every bind.
            applyCheckIcons(checkBox);
            itemView.setOnClickListener(this);
        }

        /**
         * Builds a state list with a tinted filled circle for checked and a tinted empty outline
         * for unchecked. If VectorDrawableCompat.create returns null, the tint is skipped and null
         * is added for that state.
         */
        private void applyCheckIcons(AppCompatCheckBox checkBox) {
            Context appContext = BtCamApp.getInstance().getApplicationContext();
            VectorDrawableCompat iconChecked = VectorDrawableCompat.create(
                    BtCamApp.getAppResources(),
                    R.drawable.sp_check_circle,
                    appContext.getTheme()
            );
            if (iconChecked != null) {
                iconChecked.setTint(ContextCompat.getColor(appContext, R.color.blue_300));
            }
            VectorDrawableCompat iconUnChecked = VectorDrawableCompat.create(
                    appContext.getResources(),
                    R.drawable.sp_check_circle_outline_blank,
                    appContext.getTheme()
            );
            if (iconUnChecked != null) {
                iconUnChecked.setTint(ContextCompat.getColor(appContext, R.color.blue_600));
            }
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(
                    new int[]{android.R.attr.state_checked},
                    iconChecked
            );
            // A negated attribute matches views that lack that state, so this entry serves
            // unchecked boxes.
            drawable.addState(
                    new int[]{-android.R.attr.state_checked},
                    iconUnChecked
            );
            checkBox.setButtonDrawable(drawable);
        }

        void bind(ImageInfo info) {
            nameView.setText(info.titleResId);
            // A negative summaryResId means there is no summary resource. For example, -1 shows
            // text_unknown.
            int resId = info.summaryResId >= 0 ? info.summaryResId : R.string.text_unknown;
            summaryView.setText(resId);
            // controlType picks the control. 0 hides the check box and 1 shows it with the stored
            // preference. Any other value leaves the visibility from a previous bind of this
            // recycled holder.
            options:
            switch (info.controlType) {
                case 0:
                    checkBox.setVisibility(View.GONE);
                    break;
                case 1:
                    checkBox.setVisibility(View.VISIBLE);
                    // Each known name reads the preference key spelled the same way, and a key
                    // that was never stored reads as false.
                    SharedPreferences preferences = BtCamApp.getPreferences();
                    boolean checked;
                    switch (info.name) {
                        case "panel_auto_detect":
                            checked = preferences.getBoolean("panel_auto_detect", false);
                            break;
                        case "panel_camera_only":
                            checked = preferences.getBoolean("panel_camera_only", false);
                            break;
                        case "bt_auto_disable":
                            checked = preferences.getBoolean("bt_auto_disable", false);
                            break;
                        case "use_native_library":
                            checked = preferences.getBoolean("use_native_library", false);
                            break;
                        case "use_camera2_api":
                            checked = preferences.getBoolean("use_camera2_api", false);
                            break;
                        case "use_zip_extension":
                            checked = preferences.getBoolean("use_zip_extension", false);
                            break;
                        case "use_portrait_mode":
                            checked = preferences.getBoolean("use_portrait_mode", false);
                            break;
                        case "enable_video_risk_options":
                            checked = preferences.getBoolean("enable_video_risk_options", false);
                            break;
                        default:
                            // unknown option: leave the check box state untouched
                            break options;
                    }
                    checkBox.setChecked(checked);
            }
            // The application context is used for colour lookups, so no activity theme affects
            // these colours.
            Context appContext = BtCamApp.getInstance().getApplicationContext();
            enabled = info.rowEnabled;

            // Both branches set both text colours and the container's enabled state, so a recycled
            // holder never keeps another row's look.
            if (info.rowEnabled) {
                nameView.setTextColor(ContextCompat.getColor(appContext, R.color.blue_600));
                summaryView.setTextColor(ContextCompat.getColor(appContext, R.color.grey));
                optionContainer.setEnabled(true);
            } else {
                nameView.setTextColor(
                        ContextCompat.getColor(appContext, R.color.opacity_80_percent_grey_color));
                summaryView.setTextColor(
                        ContextCompat.getColor(appContext, R.color.opacity_80_percent_grey_color));
                optionContainer.setEnabled(false);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() returns NO_POSITION (-1) while a row is being removed, and it
            // is passed on unchanged.
            if (listener != null && enabled) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    interface OnSettingClickListener {
        void onItemClick(View view, int position);
    }
}
