/*
 * A PictureCache whose backing store is keyed by a domain and name pair. restartWith records the
 * pair under the instance lock, then starts the cache on a PrefixedFileStore over persistent
 * storage, using the prefix built by buildKey. isKeyChanged, under the same lock, lets callers
 * skip a restart when the pair has not changed.
 */
package app.profile2;

import app.account.Account2;
import app.core.PrefixedFileStore;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.ui.KeyValueStore;
import app.util2.StringUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CrossLinkIconCache extends PictureCache
{
    private String firstKey;
    private String secondKey;
    
    public static void removeCachedIcon(@Nullable String domain, @Nullable String name)
    {
        if (domain == null) return;

        KeyValueStore store = AppState.getPersistentStorageFactory().get();

        String key = buildKey(domain, name);
        // buildKey gives null when domain or name is empty, so nothing is read from the store in
        // that case.
        if (key == null) return;
        
        final String[] keys = store.getStringArray(key);
        if (keys != null) for (String keyOfKey : keys)
        {
            store.hasKey(keyOfKey);
        }
    }
    
    private static String buildKey(@NonNull String domain, @Nullable String name)
    {
        // The key is Account2.makeId(domain, name) followed by "-crosslink-icon-".
        return ((ImageUtils.isEmpty(domain)) || (ImageUtils.isEmpty(name))) ? (null) :
                
                (Account2.makeId(domain, name) + "-crosslink-icon-");
    }
    
    public CrossLinkIconCache()
    { super(100, 4, 1, false); }
    
    public final boolean isKeyChanged(@Nullable String firstKey, @Nullable String secondKey)
    {
        synchronized(this)
        {
            // Always true when not running. Otherwise true when either key differs from the stored
            // one, ignoring case.
            if (!isRunning()) { return true; }
            
            return ((StringUtils.compareIgnoreCase(firstKey, this.firstKey) != 0) ||
                    (StringUtils.compareIgnoreCase(secondKey, this.secondKey) != 0));
        }
    }
    
    public final void restartWith(@NonNull String firstKey, @Nullable String secondKey)
    {
        synchronized(this)
        {
            // The keys are stored before start so that isKeyChanged compares against the new pair;
            // start itself runs outside the lock.
            this.firstKey = firstKey;
            this.secondKey = secondKey;
        }
        
        PrefixedFileStore fileStore = new PrefixedFileStore(AppState.getPersistentStorageFactory().get(),
                buildKey(firstKey, secondKey));
        
        start(fileStore);
    }
}
