/*
 * Subclasses must implement getTitle, returning the text their host displays as its title.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Fragment;

/**
 * 帐号页面的基类：带有标题的（框架）Fragment，ActivityUserAccount 用 getTitle() 设置标题栏
 */
public abstract class TitledFragment extends Fragment {

    public abstract CharSequence getTitle();
}
