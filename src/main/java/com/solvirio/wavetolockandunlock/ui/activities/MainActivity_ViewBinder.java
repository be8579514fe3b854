package com.solvirio.wavetolockandunlock.ui.activities;

import butterknife.Unbinder;

/**
 * Returns a MainActivity_ViewBinding that binds target's annotated views from source through
 * finder.
 */
public final class MainActivity_ViewBinder implements butterknife.internal.ViewBinder<MainActivity> {
  @Override 
  public Unbinder bind(final butterknife.internal.Finder finder, final MainActivity target, Object source) {
    return new MainActivity_ViewBinding<>(target, finder, source);
  }
}
