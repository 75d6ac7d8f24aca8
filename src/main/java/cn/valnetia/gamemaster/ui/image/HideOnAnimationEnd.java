/*
 * Animation listener that sets its view field to INVISIBLE when an animation ends; the field must
 * be assigned before then, and start and repeat events are ignored.
 */
package cn.valnetia.gamemaster.ui.image;

import android.view.View;
import android.view.animation.Animation;

final class HideOnAnimationEnd implements Animation.AnimationListener {
  View view;

  @Override
  public void onAnimationEnd(Animation animation) {
    this.view.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {

  }

  @Override
  public void onAnimationStart(Animation animation) {

  }
}
