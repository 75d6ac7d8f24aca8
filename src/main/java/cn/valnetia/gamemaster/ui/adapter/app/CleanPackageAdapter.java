/*
 * Drives a two-section cleanup list: position 0 is the "install" header, positions 1 to
 * installCount are installed-package rows, the "uninstall" header sits at installCount + 1, and
 * the remaining rows run to the end. Headers are String values and package rows are
 * PendingDeleteInfo values, which getItemViewType maps to view types 0 and 1. Row check boxes call
 * onItemChecked and header check boxes call onCheckedChanged2. Both update the per-section
 * position lists and selectedSize, refresh the headers, then fire ChangeListener.onChanged.
 * setItems and setListener must run before any selection change, because the size and callback
 * code read both without null checks.
 */
package cn.valnetia.gamemaster.ui.adapter.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.LocalPackageScanner;
import cn.valnetia.gamemaster.data.PendingDeleteInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 清理应用安装包Adapter
 */

public class CleanPackageAdapter extends RecyclerView.Adapter
        implements AppViewHolder.CheckListener, TypeViewHolder.CheckListener {

    /**
     * Mixed list of String section headers and PendingDeleteInfo rows; the positions in both
     * selection lists index into it.
     */
    private List<Object> items;
    private ChangeListener listener;
    /**
     * Sum of package sizes set by the caller; onPackageRemoved subtracts the size of each removed
     * package.
     */
    private long totalSize;
    /**
     * Sum of getSize() over the selected rows. onItemChecked keeps it up to date step by step, and
     * updateSelectedSize rebuilds it from scratch.
     */
    private long selectedSize;
    /**
     * Number of installed-package rows. Positions up to and including it count as the install
     * section, and installCount + 1 is the uninstall header.
     */
    private int installCount;

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long size) {
        totalSize = size;
    }

    public long getSelectedSize() {
        return selectedSize;
    }

    public long getSelectedCount() {
        // Header ranges start one past their header, so this count covers package rows in both
        // sections.
        return installSelected.size() + uninstallSelected.size();
    }

    public void setListener(ChangeListener l) {
        listener = l;
    }

    /**
     * With selectAll, positions 1 to count are selected before installCount changes, so the range
     * uses the new count. updateSelectedSize then needs items and the listener already set.
     * Without selectAll the current selection is left as it is.
     */
    public void setInstallCount(int count, boolean selectAll) {
        if (selectAll) {
            selectRange("install", 1, count);
            updateSelectedSize();
        }
        installCount = count;
    }


    /**
     * 获取选择的有序列表
     * @return 有序列表
     */
    public List<Integer> getSortedSelection() {
        // Sorting happens in place, so the stored order of both lists changes too. Example:
        // install {2, 1, 3} and uninstall {5, 7} give [7, 5, 3, 2, 1]. Uninstall positions all lie
        // past installCount, so putting them first keeps the whole result descending.
        Comparator comparator = new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareDescending((Integer)o1, (Integer)o2);
            }

            public int compareDescending(Integer o1, Integer o2) {
                // A positive result puts the larger position first. Positions are small
                // non-negative ints, so the subtraction cannot overflow.
                return o2 - o1;
            }
        };
        Collections.sort(installSelected, comparator);
        Collections.sort(uninstallSelected, comparator);
        List<Integer> selects = new ArrayList<>();
        selects.addAll(uninstallSelected);
        selects.addAll(installSelected);
        return selects;
    }


    /**
     * 清空选择项
     */
    public void clearSelection() {
        // No notify call is made, so visible check boxes keep their state until their rows are
        // rebound.
        installSelected.clear();
        uninstallSelected.clear();
        selectedSize = 0;
    }

    /**
     * 设置待清理安装包列表数据
     * @param items 待清理安装包列表
     */
    public void setItems(List<Object> items) {
        this.items = items;
    }


    private Drawable loadingIcon;

    //已选择项索引
    private List<Integer> installSelected;
    private List<Integer> uninstallSelected;

    public CleanPackageAdapter(Context context) {
        // Placeholder icon handed to every package row at bind time.
        loadingIcon = context.getResources()
                .getDrawable(R.drawable.game_list_loading_icon);

        // Created here so getSelectedCount and the selection methods work before any items are
        // set.
        installSelected = new ArrayList<>();
        uninstallSelected = new ArrayList<>();
    }

    /**
     * 包删除回调，更新列表
     * @param position 包所在列表位置
     */
    public void onPackageRemovedAt(int position) {
        // Only notifies the RecyclerView. It changes neither items nor the counters;
        // onPackageRemoved adjusts the counters.
        notifyItemRemoved(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 is a section header with a select-all box, and type 1 is a package row. Both
        // holders report check changes back to this adapter.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.clean_install_package_item_type, parent, false);
            TypeViewHolder typeViewHolder = new TypeViewHolder(itemView);
            typeViewHolder.setListener(this);
            return typeViewHolder;
        }

        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.clean_install_package_item, parent, false);
            AppViewHolder holder = new AppViewHolder(itemView);
            holder.setListener(this);
            return holder;
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof TypeViewHolder) {
            String type = (String) items.get(position);
            boolean checked = false;
            // The install header is checked when the number of selected install rows equals
            // installCount.
            if ("install".equals(type)) {
                checked = installSelected.size() == installCount;
            }

            if ("uninstall".equals(type)) {
                int count = uninstallSelected.size();
                // The rows after the uninstall header run to the end of the list. Example: 10
                // items with the header at 4 leave 10 - 4 - 1 = 5 package rows.
                int size = getItemCount() - position - 1;
                checked = count == size;
            }

            bindTypeItem(position, (TypeViewHolder) viewHolder,
                    type, checked);
        }

        if (viewHolder instanceof AppViewHolder) {
            // The section is chosen by position, the same split onItemChecked uses. A row
            // therefore reads its check state from the same list its clicks write to.
            List<Integer> selectedItems = position <= installCount ? installSelected : uninstallSelected;
            boolean checked = selectedItems.contains(position);
            ((AppViewHolder) viewHolder).bind(position, (PendingDeleteInfo)items.get(position), loadingIcon, checked);
        }
    }

    private void bindTypeItem(int position, TypeViewHolder viewHolder,
                              String type, boolean checked) {
        if ("install".equals(type)) {
            // The install range starts one past the header. Example: header at 0 and installCount
            // 3 give 1 to 3. With installCount 0 the range is 1 to 0, which TypeViewHolder shows
            // as a disabled box.
            viewHolder.bind(position + 1, installCount,
                    type, checked);
        } else if ("uninstall".equals(type)){
            // The uninstall range runs from just past its header to the last position.
            viewHolder.bind(position + 1, getItemCount() - 1, type, checked);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Strings become headers (type 0) and PendingDeleteInfo values become package rows (type
        // 1), matching onCreateViewHolder.
        if (items.get(position) instanceof String) {
            return 0;
        }

        if (items.get(position) instanceof PendingDeleteInfo) {
            return 1;
        }

        return super.getItemViewType(position);
    }

    /**
     * 设置选择区域
     * @param type 区域类型
     * @param startIndex 起始位置。 包含该位置
     * @param endIndex 结束位置。 包含该位置。
     */
    private void selectRange(String type, int startIndex, int endIndex) {
        // Each call replaces that section's selection with every position from start to end
        // inclusive; an unknown type changes nothing. Example: ("install", 1, 3) leaves [1, 2, 3].
        if ("install".equals(type)) {
            installSelected.clear();
            while (startIndex <= endIndex) {
                installSelected.add(startIndex);
                startIndex += 1;
            }
        } else if ("uninstall".equals(type)) {
            uninstallSelected.clear();
            while (startIndex <= endIndex) {
                uninstallSelected.add(startIndex);
                startIndex += 1;
            }
        }
    }

    /**
     * 清理类型选择
     * @param type 对应类型
     */
    private void clearSelectionByType(String type) {
        if ("install".equals(type)) {
            installSelected.clear();
        } else if ("uninstall".equals(type)) {
            uninstallSelected.clear();
        }
    }

    /**
     * 列表选择项变化。 如果大小有变化， 更新已选大小
     */
    public interface ChangeListener{

        /**
         * 选择项大小变化
         */
        void onChanged();
    }


    @Override
    public void onItemChecked(boolean checked, int position) {
        // Positions up to installCount are install rows; anything past that is an uninstall row.
        if (position <= installCount) {
            if (checked) {
                installSelected.add(position);
                selectedSize += ((PendingDeleteInfo) items.get(position)).getSize();
                // Header 0 is refreshed only when the selection has just become full, so its box
                // follows the rows without a rebind on every click.
                if (installSelected.size() == installCount) {
                    notifyItemChanged(0);
                }
            } else {
                installSelected.remove((Object)(position));
                selectedSize -= ((PendingDeleteInfo) items.get(position)).getSize();
                // One below the full count means the row just unchecked was the one that had kept
                // the header checked.
                if (installSelected.size() == installCount - 1) {
                    notifyItemChanged(0);
                }
            }
        } else {
            if (checked) {
                uninstallSelected.add(position);
                selectedSize += ((PendingDeleteInfo) items.get(position)).getSize();

                // The full size of the uninstall section comes from the scanner's result count
                // minus installCount, not from items. With no results the header is not refreshed.
                // Example: 8 results and installCount 3 make the section full at 5 selected.
                if (LocalPackageScanner.getInstance().getResults() != null) {
                    if (uninstallSelected.size() == LocalPackageScanner.getInstance().getResults().size() - installCount) {
                        // installCount + 1 is the position of the uninstall header.
                        notifyItemChanged(installCount + 1);
                    }
                }
            } else {
                uninstallSelected.remove((Object)(position));
                selectedSize -= ((PendingDeleteInfo) items.get(position)).getSize();
                if (LocalPackageScanner.getInstance().getResults() != null) {
                    if (uninstallSelected.size() == LocalPackageScanner.getInstance().getResults().size() - installCount - 1) {
                        notifyItemChanged(installCount + 1);
                    }
                }
            }
        }

        // Fires after every row change, so a missing listener makes this throw.
        listener.onChanged();
    }


    @Override
    public void onCheckedChanged2(boolean checked, String type, int startIndex, int endIndex) {
        // A header toggle selects or clears its whole section. The size is then recomputed and
        // every row is rebound so the row boxes match the header.
        if (checked) {
            selectRange(type, startIndex, endIndex);
        } else {
            clearSelectionByType(type);
        }
        updateSelectedSize();
        notifyDataSetChanged();
    }

    /**
     * 更新选择项大小
     */
    private void updateSelectedSize() {
        // Rebuilt from zero over both lists, so the value is right after bulk range selection,
        // where no per-row updates ran.
        selectedSize = 0;
        if (installSelected != null && installSelected.size() > 0) {
            for (int pos : installSelected) {
                selectedSize += ((PendingDeleteInfo) items.get(pos)).getSize();
            }
        }
        if (uninstallSelected != null && uninstallSelected.size() > 0) {
            for (int pos : uninstallSelected) {
                selectedSize += ((PendingDeleteInfo) items.get(pos)).getSize();
            }
        }
        listener.onChanged();
    }

    /**
     * 包删除回调， 更新列表
     * @param position 包位置
     * @param deleteInfo 包信息
     */
    public void onPackageRemoved(int position, PendingDeleteInfo deleteInfo) {
        // Only the counters change here. totalSize drops by the package size, and installCount
        // shrinks when the removed position was in the install section, which moves the uninstall
        // header's expected position up by one.
        totalSize -= deleteInfo.getSize();
        if (position <= installCount) {
            installCount -= 1;
        }
    }
}
