/*
 * A reference-counted wrapper around an ImageHolder, identified by a name and a version and
 * exposed through AccountBase. acquire and addRef raise the count and release lowers it. The
 * release that brings the count to zero calls refresh on the resource and drops it, after which
 * getResource and getMetadata return null. Two instances are equal when their names match ignoring
 * case and their versions match.
 */
package app.profile2;

import accounts.AccountBase;

import app.core2.ImageHolder;
import app.icons.DrawableProvider;
import app.icons.FileNode;
import app.util2.StringUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ReferencedResource implements AccountBase
{
    @Nullable
    private ImageHolder resource;
    
    @Nullable
    private String name;
    @Nullable
    private String path;
    
    private long version;
    private int refCount;     

    public ReferencedResource(@Nullable ImageHolder resource,
                       @Nullable String name, long version)
    {
        this.resource = resource;
        this.name = name;
        this.version = version;
    }
    
    public ReferencedResource() { }
    
    public final @NonNull FileNode getRoot()
    { return this; }
    
    @Override
    public final @NonNull FileNode addRef()
    { this.acquire(); return this; }
    
    @Override
    public final void rename(@Nullable String path)
    { this.path = path; }
    
    @Override
    public final @Nullable String getName()
    { return name; }
    
    @Override
    public final @Nullable String getPath()
    { return path; }
    
    @Override
    public final @Nullable DrawableProvider getMetadata()
    { return resource; }
    
    /**
     * Reports the version number as the size.
     */
    @Override
    public final long getSize()
    { return version; }
    
    @Override
    public final boolean isDirectory()
    { ImageHolder res; synchronized(this) { if (refCount < 1) return false; res = resource; }

        return (res != null) && res.isRasterized();
    }
    
    @Override
    public final @NonNull String getTitle()
    { return (name + " " + version); }
    
    @Override
    public final @NonNull String toString()
    { return (refCount + "@" + name); }
    
    public final @Nullable ImageHolder getResource()
    { return resource; }
    
    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof ReferencedResource))
        return false;
        
        ReferencedResource other = (ReferencedResource)obj;
        
        return ((StringUtils.compareIgnoreCase(name, other.name) == 0) &&
                (version == other.version));
    }
    
    @Override
    public final int hashCode()
    { return (int)(version ^ (version >>> 32)); }
    
    public final synchronized @NonNull ReferencedResource acquire()
    {
        refCount ++;
        return this;
    }
    
    public final synchronized void release()
    {
        // Releases at a count of zero are ignored, so the count never goes negative. For example,
        // two acquires followed by three releases refresh the resource exactly once.
        if (refCount > 0)
        {
            refCount --;
            if ((refCount == 0) && (resource != null))
            {
                resource.refresh();
                resource = null;
            }
        }
    }    
}
