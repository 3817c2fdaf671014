/*
 * Declares three user preset strings kept in the application's default shared preferences, each
 * empty when unset.
 */
package sg.zalridor.Unicon;

import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.APPLICATION_DEFAULT)
public interface MyPrefs {
    @DefaultString("")
    String user_presets_val();

    @DefaultString("")
    String user_presets_key();

    @DefaultString("")
    String user_presets_label();
}
