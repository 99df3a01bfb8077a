package me.vellafen.android

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

/**
 * Robolectric's application in place of MyApplication: it does the host's step that Robolectric
 * skips, creating the manifest's content providers (the SDKs start from them) before onCreate.
 */
class TestMyApplication : MyApplication() {
    override fun onCreate() {
        val providers = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
        for (provider in providers) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
        super.onCreate()
    }
}
