package me.galnetra.android.freezer.support;

import android.content.ComponentName;

/**
 * Something that names the activity to launch.
 */
public interface LaunchComponentProvider {
  /**
   * Callers launch the activity named by this component.
   */
  ComponentName getComponent();
}
