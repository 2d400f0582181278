/*
 * Lazily creates and caches the ThemeResolver named in a properties resource; after a successful
 * load every call returns the same instance.
 */
package net.melsafen.ui;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class ThemeManagerFactory {

    private static ThemeResolver theme;
    
    /**
     * Loaded once from the "class" entry of ThemeManager.properties, which must name a class with
     * a public no-argument constructor. Any failure is logged and null is returned; the next call
     * tries again.
     */
    public static ThemeResolver getTheme(){
        if (theme == null){
            try {
                Properties properties = new Properties();
                // Absolute classpath path; a missing resource, a missing class entry or a class
                // that is not a ThemeResolver all end in the catch below.
                try (InputStream stream = ThemeManagerFactory.class.getResourceAsStream("/net/melsafen/ui/ThemeManager"
                    + ".properties")) {
                    properties.load(stream);
                }
                theme = (ThemeResolver) Class.forName((String) properties.get("class")).newInstance();
            } catch (Exception e) {
                Log.e("UIThemeManagerFactory", "Unabble to start ThemeManager", e);
            }
        }
        return theme;
    }
}
