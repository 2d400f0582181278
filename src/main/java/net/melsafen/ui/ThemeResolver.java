/*
 * Maps a numeric slot to an Android resource id.
 */
package net.melsafen.ui;

public interface ThemeResolver {

    public int getResourceId(int slot);
    
}
