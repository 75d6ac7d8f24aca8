/*
 * Shows a 290 x 258 dp reminder that a task finished, with the points it earned written as "+n".
 */
package cn.valnetia.gamemaster.guidedialog;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

public class TaskFinishedDialog extends BaseDialog {

  private TaskFinishedDialog(@NonNull Activity activity, @LayoutRes int layoutResId, int w, int h) {
    super(activity, layoutResId, w, h);

  }

  public static void showTaskFinished(@NonNull Activity activity, int addPoints) {
    // Showing a dialog for a finishing activity can fail on its closing window, so the call does
    // nothing then.
    if (activity.isFinishing()) {
      //ignore when activity is finishing
      return;
    }
    TaskFinishedDialog dialog = new TaskFinishedDialog(activity,
        R.layout.dialog_task_finished_reminder, 290, 258);
    TextView textAddPoints = dialog.findViewById(R.id.text_add_points);
    textAddPoints.setText(String.format("+%d", addPoints));
    dialog.show();
  }
}
