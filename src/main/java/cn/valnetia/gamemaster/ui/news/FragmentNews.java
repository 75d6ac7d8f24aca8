/*
 * Shows the news list. onCreateView builds a linear RecyclerView with a NewsAdapter whose clicks
 * go to openNews. refresh reloads the list from NewsInfoManager on every resume and whenever the
 * pager makes the page visible, showing either the list or the empty view. openNews reports the
 * click, starts inline playback on NewsCardItemView video cards, and opens the video or article
 * URL in ActivityWeb.
 */
package cn.valnetia.gamemaster.ui.news;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.news.NewsDetailInfo;
import cn.valnetia.gamemaster.news.NewsInfoManager;
import cn.valnetia.gamemaster.news.tencent.TencentNewsManager;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.adapter.NewsAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 资讯页: the news feed of NewsInfoManager as cards; a card opens its article in the in-app web
 * page, a video card plays its video there.
 */
public class FragmentNews extends Fragment {

    /**
     * Created in onCreateView; setUserVisibleHint checks it because the pager can call that before
     * the view exists.
     */
    private NewsAdapter adapter;
    private View emptyView;
    private RecyclerView listView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_news, container, false);
        listView = (RecyclerView) root.findViewById(R.id.news_list);
        emptyView = root.findViewById(R.id.news_empty);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new NewsAdapter();
        adapter.setClickListener(new NewsAdapter.OnNewsClickListener() {
            @Override
            public void onClick(@NonNull NewsDetailInfo newsInfo, @NonNull NewsCardView cardView) {
                openNews(newsInfo, cardView);
            }
        });
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A null adapter means onCreateView hasn't run yet, and refresh needs the adapter and
        // views it creates.
        if (isVisibleToUser && adapter != null) {
            refresh();
        }
    }

    private void refresh() {
        List<NewsDetailInfo> news = NewsInfoManager.getInstance().getNewsList();
        adapter.setNewsList(news);
        // The two views are set opposite each other: an empty list shows emptyView and hides the
        // list, and any item does the reverse.
        UiUtils.setVisibilityIfChanged(emptyView, news.isEmpty() ? View.VISIBLE : View.GONE);
        UiUtils.setVisibilityIfChanged(listView, news.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openNews(@NonNull NewsDetailInfo newsInfo, @NonNull NewsCardView cardView) {
        // Reported first, so a click that ends up opening nothing is still counted.
        TencentNewsManager.getInstance().reportMessageToTecent("news_click");
        // Only NewsCardItemView cards start inline playback; other cards with video still open the
        // page below.
        if (newsInfo.hasVideo() && cardView instanceof NewsCardItemView) {
            ((NewsCardItemView) cardView).startVideo();
        }
        // Video news opens its video URL and other news its article URL. An empty URL or a
        // detached fragment opens nothing.
        String url = newsInfo.hasVideo() ? newsInfo.getVideoUrl() : newsInfo.getUrl();
        if (!TextUtils.isEmpty(url) && getActivity() != null) {
            ActivityWeb.openPage(getActivity(), url, newsInfo.getTitle());
        }
    }
}
