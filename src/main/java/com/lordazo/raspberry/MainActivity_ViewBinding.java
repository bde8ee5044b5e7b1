/*
 * Connects MainActivity's annotated fields to views, colors and strings, and its request and
 * toggleSettings methods to clicks. The constructor looks each view up by id under a root view and
 * casts it to the field's type. It attaches debounced click listeners to the raspberry image and
 * the settings view, and it copies colors and strings from the root's resources. unbind reverses
 * this by clearing the view fields and the click listeners, and it can run only once per binding.
 */
package com.lordazo.raspberry;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Holds the raspberry image so unbind can detach its click listener.
   */
  private View view2131427418;

  /**
   * Holds the settings view for the same reason.
   */
  private View view2131427415;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as root, so setContentView must already have run for the
    // lookups to succeed.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // The quoted description names the field in the error raised when a required view is absent or
    // has another type.
    target.instructions = Utils.findRequiredViewAsType(source, R.id.instructions, "field 'instructions'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    target.background = Utils.findRequiredView(source, R.id.background, "field 'background'");
    target.ip = Utils.findRequiredView(source, R.id.ip, "field 'ip'");
    target.ip1 = Utils.findRequiredViewAsType(source, R.id.ip1, "field 'ip1'", EditText.class);
    target.ip2 = Utils.findRequiredViewAsType(source, R.id.ip2, "field 'ip2'", EditText.class);
    target.ip3 = Utils.findRequiredViewAsType(source, R.id.ip3, "field 'ip3'", EditText.class);
    target.ip4 = Utils.findRequiredViewAsType(source, R.id.ip4, "field 'ip4'", EditText.class);
    target.port = Utils.findRequiredViewAsType(source, R.id.port, "field 'port'", EditText.class);
    // The raspberry view backs both a field and a click method, so it is looked up once, cast for
    // the field and kept for the listener.
    view = Utils.findRequiredView(source, R.id.raspberry, "field 'raspberry' and method 'request'");
    target.raspberry = Utils.castView(view, R.id.raspberry, "field 'raspberry'", ImageView.class);
    view2131427418 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.request();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    // Settings has no field; the view is kept only so its listener can be attached and later
    // detached.
    view = Utils.findRequiredView(source, R.id.settings, "method 'toggleSettings'");
    view2131427415 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleSettings();
      }
    });

    Context context = source.getContext();
    Resources res = context.getResources();
    // Colors and strings are resolved once here; unbind does not clear them.
    target.colorWhite = ContextCompat.getColor(context, R.color.white);
    target.colorBlack = ContextCompat.getColor(context, R.color.black);
    target.errorInvalid = res.getString(R.string.invalid);
    target.errorEmpty = res.getString(R.string.empty);
    target.instructionsText = res.getString(R.string.instructions);
    target.instructionsClapText = res.getString(R.string.instructionsClap);
    target.permissionRationale = res.getString(R.string.permissionRationale);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.instructions = null;
    target.message = null;
    target.background = null;
    target.ip = null;
    target.ip1 = null;
    target.ip2 = null;
    target.ip3 = null;
    target.ip4 = null;
    target.port = null;
    target.raspberry = null;
    target.progressBar = null;

    // Removing the listeners drops their references to target.
    view2131427418.setOnClickListener(null);
    view2131427418 = null;
    view2131427415.setOnClickListener(null);
    view2131427415 = null;
  }
}
