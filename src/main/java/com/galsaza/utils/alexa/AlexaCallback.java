/*
 * Declares the four outcomes an Alexa login or profile lookup can report.
 */
package com.galsaza.utils.alexa;

import com.galsaza.model.amazon.AlexaProfileInfo;

public interface AlexaCallback {
  void onProfileLoaded(AlexaProfileInfo info);
  void onLoggedIn();
  void onNotLoggedIn();
  void onError(Exception e);
}
