/*
 * Base for the guide dialogs: puts a layout into a dialog with the transparent theme and, for a
 * positive width, sizes its window in dp.
 */
package cn.valnetia.gamemaster.guidedialog;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.Window;
import android.view.WindowManager;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.dialog.AppDialog;
import com.dalvolin.file.DensityUtils;

class BaseDialog extends AppDialog {

  BaseDialog(@NonNull Activity activity, @LayoutRes int id, int w, int h) {
    super(activity, R.style.TransDialogTheme);
    setContentView(id);
    Window window = getWindow();
    // A width of 0 or less leaves the window attributes untouched, so h is then ignored too.
    if ((window != null) && (w > 0)) {
      WindowManager.LayoutParams attr = window.getAttributes();
      attr.width = DensityUtils.dpToPx(activity, w);
      attr.height = DensityUtils.dpToPx(activity, h);
      window.setAttributes(attr);
    }
  }

}
