package us.evveno.android.lib;

import android.net.Uri;

/**
 * Content URIs of LibraryProvider: content://authority/constants, /functions and /expressions.
 * The authority is the one the provider is registered under (set in its attachInfo).
 */
public final class LibraryUris {
    public static String authority = "us.evveno.provider.Library";

    private LibraryUris() {
    }

    static Uri contentUri(String table) {
        return Uri.parse("content://" + authority + "/" + table);
    }

    public static final class ConstantsUri {
        public static Uri contentUri() {
            return LibraryUris.contentUri("constants");
        }
    }

    public static final class FunctionsUri {
        public static Uri contentUri() {
            return LibraryUris.contentUri("functions");
        }
    }

    public static final class ExpressionsUri {
        public static Uri contentUri() {
            return LibraryUris.contentUri("expressions");
        }
    }
}
