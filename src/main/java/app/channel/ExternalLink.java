/*
 * A cross-link record identified by id, with optional network, company name and company logo
 * strings kept under a nested "params" object in JSON. Instances come from create or fromJson3,
 * and fromJson refreshes the params and resets the logo hash that getCreated computes lazily. The
 * shared comparator orders links by id and also accepts bare id strings, so a sorted list of links
 * can be searched with just an id.
 */
package app.channel;

import androidx.annotation.NonNull;

import app.contacts.model.GroupInfo;
import app.core.BaseComparator;
import app.core2.ImageUtils;
import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExternalLink implements GroupInfo {

	public static ExternalLink create(String crossLinkId, String clClass, String nick){
		ExternalLink lnk = new ExternalLink();
		lnk.id = crossLinkId;
		// The second and third arguments land in companyName and companyLogo respectively; network
		// stays null.
		lnk.companyName = clClass;
		lnk.companyLogo = nick;
		return lnk;
	}

	public static ExternalLink fromJson3(JSONObject json){
		String lnkId = json.optString("id", null);
		// Returns null when "id" is absent or empty, so callers must check the result.
		if(ImageUtils.isEmpty(lnkId))
			return null;
		ExternalLink lnk = new ExternalLink();
		lnk.id = lnkId;
		lnk.fromJson(json);
		return lnk;
	}

	public static BaseComparator getComparator(){
		if(comparator == null)
			comparator = new BaseComparator(){
				@Override
				public int compare(Object klass, Object klass1){
					String s;
					String s1;
					// Objects that are neither ExternalLink nor String compare as a null id.
					if(klass != null)
						if(klass instanceof ExternalLink)
							s = ((ExternalLink)klass).getId();
						else
							s = (klass instanceof String) ? (String)klass : null;
					else
						s = null;
					if(klass1 != null)
						if(klass1 instanceof ExternalLink)
							s1 = ((ExternalLink)klass1).getId();
						else
							s1 = (klass1 instanceof String) ? (String)klass1 : null;
					else
						s1 = null;
					return StringUtils.compareText(s, s1);
				}
			};
		return comparator;
	}

	@NonNull @Override public final JSONObject toJson(){
		JSONObject out = new JSONObject();
		try{
			out.put("id", id);
			// params is written only when at least one of the three fields is set, matching
			// fromJson, which clears all three when params is absent.
			if((network != null) || (companyLogo != null) || (companyName != null)){
				JSONObject params = new JSONObject();
				if(network != null)
					params.put("network", network);
				if(companyLogo != null)
					params.put("company_logo", companyLogo);
				if(companyName != null)
					params.put("company_name", companyName);
				out.put("params", params);
			}
		}catch(JSONException ignored){
		}
		return out;
	}

	@NonNull @Override public final String getAvatar(){
		if(!ImageUtils.isEmpty(companyName))
			return companyName;
		return id;
	}
	@Override public final String getDescription(){
		return companyLogo;
	}
	// hash of the logo, computed once and cached until the params are reloaded
	@Override public final long getCreated(){
		// 0 marks the cache as empty, so an empty logo, or one hashing to 0, is recomputed on each
		// call; e.g. "ab" gives 97*31+98 = 3105.
		if(cachedHash == 0L){
			long hash = 0;
			if(!ImageUtils.isEmpty(companyLogo)){
				for(int i = 0; i < companyLogo.length(); i++)
					hash = hash * 31L + companyLogo.charAt(i);
				hash = Math.abs(hash);
			}
			cachedHash = hash;
		}
		return cachedHash;
	}
	@Override public final GroupInfo getParent(){
		// Returns a fresh copy with id, company name and logo; network is not carried over.
		return create(id, companyName, companyLogo);
	}
	@Override public final String getId(){
		return id;
	}
	@Override public final String getNick(){
		return companyName;
	}
	@Override public final String getOwnerName(){
		return network;
	}

	@Override public final void fromJson(JSONObject json){
		// A null object changes nothing, and the id is never touched here.
		if(json != null){
			JSONObject jsonobject = json.optJSONObject("params");
			if(jsonobject != null){
				network = jsonobject.optString("network", null);
				companyLogo = jsonobject.optString("company_logo", null);
				companyName = jsonobject.optString("company_name", null);
			}else{
				network = null;
				companyLogo = null;
				companyName = null;
			}
			cachedHash = 0L;
		}
	}

	private static BaseComparator comparator;

	private ExternalLink(){}

	private String network;
	private String companyName;
	private String companyLogo;
	private String id;
	private long cachedHash;
}
