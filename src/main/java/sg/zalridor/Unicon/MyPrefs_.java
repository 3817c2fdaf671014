/*
 * Typed access to the three preset strings declared in MyPrefs. Reads go through stringField with
 * an empty default; edit() returns an editor whose field methods return that editor, so several
 * writes can be chained before they are committed.
 */
package sg.zalridor.Unicon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class MyPrefs_ extends SharedPreferencesHelper {

	public MyPrefs_(Context context) {
		// Default shared preferences, matching the APPLICATION_DEFAULT scope that MyPrefs
		// declares.
		super(PreferenceManager.getDefaultSharedPreferences(context));
	}

	public MyPrefsEditor_ edit() {
		// Each call gives a new editor over the same preferences.
		return new MyPrefsEditor_(getSharedPreferences());
	}

	public StringPrefField user_presets_key() {
        // The key must match the editor's key below, or reads and writes would use different
        // entries.
        return stringField("user_presets_key", "");
    }

    public StringPrefField user_presets_label() {
        return stringField("user_presets_label", "");
    }

    public StringPrefField user_presets_val() {
        return stringField("user_presets_val", "");
    }

    /**
     * EditorHelper is parameterized on this class, so each field setter returns this editor for
     * chaining.
     */
    public static final class MyPrefsEditor_ extends EditorHelper<MyPrefsEditor_> {

        MyPrefsEditor_(SharedPreferences sharedPreferences_) {
            super(sharedPreferences_);
        }

        public StringPrefEditorField<MyPrefsEditor_> user_presets_key() {
            return stringField("user_presets_key");
        }

        public StringPrefEditorField<MyPrefsEditor_> user_presets_label() {
            return stringField("user_presets_label");
        }

        public StringPrefEditorField<MyPrefsEditor_> user_presets_val() {
            return stringField("user_presets_val");
        }

    }
}
