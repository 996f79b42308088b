package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in a method, and its SDK 35
 * runtime lacks it, so the shadow can't load; this empty class lets it.
 */
public final class WallpaperDescription {
}
