/*
 * Extends the paging adapter with one extra row, view type -2, whose button opens the feedback
 * dialog. That row is counted whenever items are shown. It becomes the tell-us row when its
 * position equals the size of the full list; otherwise the inherited check turns it into the
 * loading footer.
 */
package cn.valnetia.gamemaster.ui.adapter.gamelist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.dialog.FeedbackDialog;

import java.util.List;

public class TellUsAdapter extends  PagingGameAdapter{

    public TellUsAdapter(GameListAdapter2 gameAdapter, int page){
        super(gameAdapter,page);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -2: 底部“告诉我们”视图
        if (viewType == -2) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View root = inflater.inflate(R.layout.search_tail_view, parent, false);
            return new TellUsViewHolder(root);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The tell-us row has no data to bind; its button was wired when the holder was created.
        if (viewHolder instanceof TellUsViewHolder) {
            return;
        }
        super.onBindViewHolder(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        List<DisplayGame> gameList = getItems();
        List<DisplayGame> allList = getAllItems();
        if (allList == null || gameList == null || gameList.size() == 0) {
            return 0;
        }
        // Unlike the parent, the extra row is counted even when every item is shown, because it
        // then holds the tell-us view.
        return innerAdapter.getItemCount() + 1;
    }

    @Override
    protected int spanSizeFor(int position) {
        // The tell-us row spans four columns like the loading footer.
        if (getItemViewType(position) == -2) {
            return 4;
        }
        return super.spanSizeFor(position);
    }

    @Override
    public int getItemViewType(int position) {
        List<DisplayGame> listLeft = getAllItems();
        if(listLeft == null || listLeft.size() == 0)
            return 0;
        // For example, with 45 items in all and the inner adapter reporting 40 rows, position 40
        // is not 45, so the parent sees 41 rows against 40 and returns -1; once 45 rows are
        // reported, position 45 returns -2.
        if (position == listLeft.size()) {
            return -2;
        }
        return super.getItemViewType(position);
    }

    class TellUsViewHolder extends RecyclerView.ViewHolder{

        private TextView describeText;

        private Button tellUsButton;

        TellUsViewHolder(View view) {
            super(view);
            describeText = (TextView) view.findViewById(R.id.tell_describe);
            tellUsButton = (Button) view.findViewById(R.id.tell_us_button);
            tellUsButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Opens the feedback dialog on the inner adapter's activity with a null second
                    // argument.
                    FeedbackDialog.showFeedbackDialog(innerAdapter.activity, null);
                }
            });
        }
    }
}
