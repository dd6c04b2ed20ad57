/*
 * Binds a list of CameraOption rows into a RecyclerView, with one SettingViewHolder per row. Each
 * row shows a title, a summary, and either nothing, a drop-down arrow or a checkbox, depending on
 * rowType. Checkbox state is read at bind time, keyed on the option's name, from shared
 * preferences or from the CameraParameters passed to the constructor. Each holder keeps the
 * enabled flag of the option it last bound. It forwards clicks to the SettingClickListener only
 * while that flag is true, passing the whole list and the adapter position.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraOption;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;

public class CameraSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Held by reference exactly as passed to the constructor; the adapter keeps no copy of its own.
   */
  private List<CameraOption> options;

  private SettingClickListener listener;
  /**
   * Source of the checked state for the camera-backed checkbox rows in bind.
   */
  private CameraParameters settings;

  public CameraSettingsAdapter(CameraParameters param,
      List<CameraOption> opt) {
    settings = param;
    options = opt;
  }

  /**
   * Returns null when the list is empty or the position falls outside it, so callers must check
   * the result before using it.
   */
  public CameraOption getOption(int position) {
    if (CommonUtils.CollectionUtils.isEmpty(options) ||
        !CommonUtils.CollectionUtils.isValidIndex(options, position)) {
      return null;
    }
    return options.get(position);
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
      final int viewType) {
    final View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.adapter_camera_settings_option_recycler_view,
            parent, false);
    return new SettingViewHolder(view);
  }

  /**
   * A position outside the list is ignored, and the holder keeps whatever it showed before.
   */
  @Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    if (CommonUtils.CollectionUtils.isEmpty(options) ||
        !CommonUtils.CollectionUtils.isValidIndex(options, position)) {
      return;
    }
    ((SettingViewHolder) holder).bind(options.get(position));
  }

  public void setListener(SettingClickListener listener) {
    this.listener = listener;
  }

  @Override public int getItemCount() {
    return options.size();
  }

  public interface SettingClickListener {
    void onItemClick(List<CameraOption> options, View view, int position);
  }

  private class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ViewGroup container;

    TextView nameView;

    TextView summaryView;

    AppCompatImageView dropDownImage;

    AppCompatCheckBox checkBox;

    boolean enabled = true;

    SettingViewHolder(View v) {
      super(v);
      container = v.findViewById(R.id.camera_settings_option);
      nameView = v.findViewById(R.id.cso_item_name);
      summaryView = v.findViewById(R.id.cso_item_summary);
      dropDownImage = v.findViewById(R.id.cso_drop_down_image);
      checkBox = v.findViewById(R.id.cso_checkbox);
      // The checkbox drawables are built once per holder here, not on every bind.
      styleCheckBox(checkBox);
      // The whole row is the click target; onClick decides whether to forward the tap.
      v.setOnClickListener(this);
    }

    /**
     * Builds a two-state button image: the first vector is shown while checked and the second
     * while unchecked, both tinted white. If VectorDrawableCompat.create returns null, the tint is
     * skipped and the null is still added for that state.
     */
    private void styleCheckBox(final AppCompatCheckBox checkBox) {
      final BtCamApp app = BtCamApp.getInstance();
      final Context context = app.getApplicationContext();
      final VectorDrawableCompat drawableOn =
          VectorDrawableCompat.create(BtCamApp.getAppResources(), R.drawable.sp_check_circle,
              context.getTheme());
      if (drawableOn != null) {
        drawableOn.setTint(ContextCompat.getColor(context, R.color.white));
      }
      final VectorDrawableCompat drawableOff =
          VectorDrawableCompat.create(BtCamApp.getAppResources(), R.drawable.sp_check_circle_outline_blank,
              context.getTheme());
      if (drawableOff != null) {
        drawableOff.setTint(ContextCompat.getColor(context, R.color.white));
      }
      final StateListDrawable states = new StateListDrawable();
      states.addState(new int[] { android.R.attr.state_checked }, drawableOn);
      // The negated attribute matches the unchecked state, so exactly one of the two entries
      // applies at any time.
      states.addState(new int[] { -android.R.attr.state_checked }, drawableOff);
      checkBox.setButtonDrawable(states);
    }

    void bind(CameraOption option) {
      final Context context = BtCamApp.getInstance().getApplicationContext();
      nameView.setText(option.title);

      // A null value is replaced with a string resource, so setText never receives null.
      String summary = option.value;
      if (summary == null) {
        summary = BtCamApp.getAppResources().getString(R.string.cso_no_support);
      }
      summaryView.setText(summary);

      // Selection marks the current option. It is set in both directions because holders are
      // recycled between rows.
      if (option.isCurrent()) {
        container.setSelected(true);
      } else {
        container.setSelected(false);
      }

      // rowType 0 shows neither accessory, 1 shows the drop-down arrow and 2 shows the checkbox.
      switch (option.rowType) {
        case 0:
          dropDownImage.setVisibility(View.GONE);
          checkBox.setVisibility(View.GONE);
          break;
        case 1:
          dropDownImage.setVisibility(View.VISIBLE);
          checkBox.setVisibility(View.GONE);
          break;
        case 2:
          dropDownImage.setVisibility(View.GONE);
          checkBox.setVisibility(View.VISIBLE);
          final SharedPreferences preferences = BtCamApp.getPreferences();
          // Only panel_camera_only is read from shared preferences, defaulting to false; the other
          // four names read from the CameraParameters.
          switch (option.name) {
            case "panel_camera_only":
              checkBox.setChecked(preferences.getBoolean("panel_camera_only", false));
              break;
            case "camera_record_audio":
              checkBox.setChecked(settings.isRecordAudio());
              break;
            case "camera_video_stabilization":
              checkBox.setChecked(settings.isVideoStabilized());
              break;
            case "camera_focus_before_snap":
              checkBox.setChecked(settings.isFocusBeforeSnap());
              break;
            case "camera_save_as_flipped":
              checkBox.setChecked(settings.isSaveAsFlipped());
              break;
          }
          break;
      }

      // Stored so onClick can ignore taps on a disabled row.
      enabled = option.enabled;
      if (option.enabled) {
        nameView.setTextColor(ContextCompat.getColor(context, R.color.white));
        summaryView.setTextColor(ContextCompat.getColor(context, R.color.white));
        // setImageAlpha is available from API 16; older versions use ImageView.setAlpha(int) with
        // the same 0 to 255 range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          dropDownImage.setImageAlpha(255);
        } else {
          dropDownImage.setAlpha(255);
        }
        container.setEnabled(true);
      } else {
        nameView.setTextColor(ContextCompat.getColor(context, R.color.opacity_80_percent_grey_color));
        summaryView.setTextColor(ContextCompat.getColor(context, R.color.opacity_80_percent_grey_color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          // 102 of 255 is 40 percent opacity, which dims the arrow to match the grey text.
          dropDownImage.setImageAlpha(102);
        } else {
          dropDownImage.setAlpha(102);
        }
        container.setEnabled(false);
      }
    }

    /**
     * A tap is dropped when no listener is set or when the last bound option was disabled.
     */
    @Override public void onClick(View v) {
      if (listener != null && enabled) {
        listener.onItemClick(options, v, getAdapterPosition());
      }
    }
  }
}
