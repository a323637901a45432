/*
 * Declares the contract for a stored item identified by a key. It covers where the item lives
 * (path, file name, URL), descriptive metadata such as title, author, description and tags,
 * creation and modification times, enabled and locked flags, and a dirty flag with an optional
 * hash. Items can be copied, cloned, deleted, reset, compared with isSameAs, written as full or
 * summary JSON, and read back with loadJson.
 */
package app.avatar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import org.json.JSONObject;

/**
 * An item that can be copied, compared and converted to and from JSON.
 */
public interface StoredItem
{
	// Key
	String getKey();
	
	// Properties
	void copyFrom(StoredItem srcItem);
	String getPath();
	@NonNull
	StoredItem clone();
	void delete();

	boolean isEnabled();
	boolean isLocked();

	long getSize();
	
	@Nullable
	String getDescription();
	
	@Nullable
	String getAuthor();
	
	String getId();
	long getCreatedAt();
	long getTimestamp();
	void setTimestamp( long timestamp );

	@Nullable
	String getName();

	@Nullable
	String getTitle();
	
	String getUrl();
	void setUrl( String url );
	
	String getFileName();
	
	String getSource();
	String[] getTags();

	void setPath( String path );
	void setFileName( String filename );
	void setTags( String[] tags );
	void setDescription( String description );
	void setLabel( @Nullable String text );
	void setTitle( @Nullable String text );
	void setAuthor( String author );
	void setCreatedAt( long time );
	
	JSONObject toJson();
	JSONObject toJsonSummary();
	

	boolean isDirty();
	@Nullable
	String getHash();


	boolean loadJson( JSONObject jo );
	
	
	boolean isSameAs( StoredItem item );
	

	void reset();
}
