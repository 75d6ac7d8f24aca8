/*
 * Lists area names for an area-selection dialog and reports the tapped one. The name equal to the
 * selectedArea given at construction gets the selected background and text colour, all others the
 * unselected ones; tapping any row notifies the optional listener and then dismisses the dialog.
 */
package cn.valnetia.gamemaster.int_.select;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.dialog.AreaSelectDialog;

import java.util.List;

public class AreaAdapter extends RecyclerView.Adapter<AreaAdapter.AreaViewHolder> {

  private List<String> areas;
  /**
   * Fixed at construction, so the highlighted row never moves when another row is tapped; the
   * dialog closes instead.
   */
  private String selectedArea;
  private Context context;
  private AreaSelectDialog dialog;
  private Resources resources;

  private OnAreaSelectedListener areaListener;

  @Override
  public void onBindViewHolder(@NonNull AreaViewHolder areaViewHolder, int i) {
    bindArea(areaViewHolder, i);
  }

  @NonNull
  @Override
  public AreaViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    return inflateViewHolder(viewGroup, i);
  }

  public AreaAdapter(@NonNull Context context, @NonNull String area, @NonNull List<String> list,
      @NonNull AreaSelectDialog areaSelectDialog) {
    this.context = context;
    this.resources = context.getResources();
    areas = list;
    selectedArea = area;
    dialog = areaSelectDialog;
  }

  public AreaViewHolder inflateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    View view = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.area_show_item, viewGroup, false);
    return new AreaViewHolder(view);
  }

  public void bindArea(AreaViewHolder areaViewHolder, int i) {
    final String area = areas.get(i);
    areaViewHolder.nameText.setText(area);
    // Both branches set background and colour because a recycled holder still carries the previous
    // row's styling. With selectedArea "Asia", only the "Asia" row is highlighted;
    // TextUtils.equals also accepts null names.
    if (TextUtils.equals(area, selectedArea)) {
      areaViewHolder.itemLayout
          .setBackground(resources.getDrawable(R.drawable.game_server_selected_bg));
      areaViewHolder.nameText.setTextColor(resources.getColor(R.color.color_FFFFFF));
    } else {
      areaViewHolder.itemLayout
          .setBackground(resources.getDrawable(R.drawable.game_server_unselected_bg));
      areaViewHolder.nameText.setTextColor(resources.getColor(R.color.color_4A81FF));
    }
    // A new click listener per bind captures this row's name, so a recycled holder reports the row
    // it now shows.
    areaViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener is read at click time and may be null; the dialog is dismissed either way,
        // after the listener runs.
        if (areaListener != null) {
          areaListener.onAreaSelected(area);
        }
        dialog.dismiss();
      }
    });
  }

  public void setAreaListener(OnAreaSelectedListener listener) {
    areaListener = listener;
  }

  @Override
  public int getItemCount() {
    return areas.size();
  }

  public interface OnAreaSelectedListener {

    void onAreaSelected(@NonNull String area);
  }

  static class AreaViewHolder extends RecyclerView.ViewHolder {

    TextView nameText;
    RelativeLayout itemLayout;

    AreaViewHolder(View itemView) {
      super(itemView);
      nameText = itemView.findViewById(R.id.area_name_tv);
      itemLayout = itemView.findViewById(R.id.area_item);
    }
  }
}
