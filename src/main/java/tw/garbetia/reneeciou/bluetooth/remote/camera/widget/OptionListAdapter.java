/*
 * Shows ValueEntry rows in a RecyclerView as single text labels. A checked entry is white and
 * selected; any other entry is black. Clicks go to the SimpleOptionClickListener with the
 * adapter's own item list, the clicked view and the adapter position.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ValueEntry;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;

public class OptionListAdapter extends RecyclerView.Adapter {

  /**
   * Owned by the adapter. setItems copies entries into it, so later changes to the caller's list
   * do not affect the rows.
   */
  private List<ValueEntry> items = new ArrayList<>();

  private SimpleOptionClickListener listener;

  public ValueEntry getItem(int position) {
    // Returns null when the list is empty or the position falls outside it.
    if (CommonUtils.CollectionUtils.isEmpty(items) ||
        !CommonUtils.CollectionUtils.isValidIndex(items, position)) {
      return null;
    }
    return items.get(position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.adapter_camera_settings_option_item_recycler_view, parent, false);
    return new OptionViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    // A position outside the list is ignored, and the holder keeps its previous content.
    if (CommonUtils.CollectionUtils.isEmpty(items) ||
        !CommonUtils.CollectionUtils.isValidIndex(items, position)) {
      return;
    }
    ((OptionViewHolder) holder).bind(items.get(position));
  }

  /**
   * Replaces the contents in place, so the list reference handed to listeners stays the same
   * across calls.
   */
  public void setItems(List<ValueEntry> items) {
    this.items.clear();
    this.items.addAll(items);
  }

  public void setListener(SimpleOptionClickListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public interface SimpleOptionClickListener {
    void onItemClick(List<ValueEntry> options, View view, int position);
  }

  private class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView label;

    OptionViewHolder(final View v) {
      super(v);
      label = v.findViewById(R.id.camera_settings_option_item);
      v.setOnClickListener(this);
    }

    void bind(final ValueEntry entry) {
      label.setText(entry.key);

      final Context context = BtCamApp.getInstance().getApplicationContext();
      // Both branches set colour and selection because holders are reused for other entries.
      if (entry.checked) {
        label.setTextColor(ContextCompat.getColor(context, R.color.white));
        label.setSelected(true);
      } else {
        label.setTextColor(ContextCompat.getColor(context, R.color.black));
        label.setSelected(false);
      }
    }

    @Override
    public void onClick(View v) {
      // Clicks are dropped while no listener is set.
      if (listener != null) {
        listener.onItemClick(items, v, getAdapterPosition());
      }
    }
  }
}
