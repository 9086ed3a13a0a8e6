/*
 * Builds the app's URLs from a fixed base domain and appends the device and push-preference query
 * parameters. getAttachedParameters adds the device parameter if it is absent. It then adds
 * usingPush with the value read from Manager_Pref.CUsingPush, unless the URL already contains
 * usingPush. Each parameter is joined with "?" when the URL has no query yet and with "&"
 * otherwise.
 */
package com.cyrerio.exo_fanclub.androidapp.lib;

import com.cyrelix.lib.core.JMLanguage;
import com.cyrelix.lib.core.JMString;
import com.cyrerio.exo_fanclub.androidapp.manager.Manager_Pref;

public class Strs extends JMString {

  /************************************************************************************** Base *
   **************************************************************************************/

  public static final String Domain = "https://"+getDomainBase();

  public static String getDomainBase() {
    return "fanclub.example";
  }

  private static final String getDevice() {
    return "device=Android";
  }
  private static final String getUsingPush() {
    return "usingPush=";
  }

  private static String getAttachedDevice(String url) {

    // Checking for the parameter first means applying this twice does not add the device parameter
    // twice.
    if (url.contains(getDevice())) {
      return url;
    }

    if (url.contains("?")) {
      return url + "&" + getDevice();
    } else {
      return url + "?" + getDevice();
    }
  }

  private static String getAttachedUsingPush(String url) {

    /** UsingPush 파라미터가 없다면 device 파라미터를 붙인 뒤 push 파라미터를 추가한다. */
    if (url.contains(getUsingPush())) {
      // When usingPush is already present, only the device parameter is ensured and the existing
      // push value is kept.
      return getAttachedDevice(url);
    } else {
      url = getAttachedDevice(url);
      if (url.contains("?")) {
        return url + "&" + getUsingPush() + Manager_Pref.CUsingPush.get();
      } else {
        return url + "?" + getUsingPush() + Manager_Pref.CUsingPush.get();
      }
    }
  }

  public static String getAttachedParameters(String url) {
    return getAttachedUsingPush(url);
  }

  /**************************************************************************************** URL *
   **************************************************************************************** URL **/
  public static class URL {

    /**
     * Built once when URL is first initialized, so Home keeps the usingPush value read at that
     * moment even if the preference changes later.
     */
    public static JMString Home = new JMString() {
      {
        str(JMLanguage.ZZ, getAttachedParameters(Domain));
      }
    };
  }

}
