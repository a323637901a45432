/*
 * Orders ChannelUsers or name strings by the unsigned bytes of their UTF-8 encoding, with a
 * shorter shared prefix first; verifyHash uses it to fix the order of the names it hashes.
 */
package app.channel;

import app.contacts.model.ChannelUser;
import app.core.BaseComparator;
import app.util2.StringUtils;

final class Utf8NameComparator extends BaseComparator {

	Utf8NameComparator(){
	}

	public final int compare(Object obj1, Object obj2){
		String s1;
		String s2;
		s1 = null;
		// Null and other types compare as an empty name.
		if(obj1 != null)
			if(obj1 instanceof ChannelUser)
				s1 = ((ChannelUser)obj1).getName();
			else
				s1 = (obj1 instanceof String) ? (String)obj1 : null;
		s2 = null;
		if(obj2 != null)
			if(obj2 instanceof ChannelUser)
				s2 = ((ChannelUser)obj2).getName();
			else
				s2 = (obj2 instanceof String) ? (String)obj2 : null;
		byte s1Utf[] = (s1 == null) ? new byte[0] : StringUtils.toUtf8Bytes(s1);
		byte s2Utf[] = (s2 == null) ? new byte[0] : StringUtils.toUtf8Bytes(s2);
		for(int m = 0; m < Math.min(s2Utf.length, s1Utf.length); m++){
			// Masking with 0xFF makes bytes from 0x80 up sort after ASCII; e.g. "é" (first byte
			// 0xC3) sorts after "z" (0x7A).
			int n1 = s1Utf[m] & 0xFF;
			int n2 = s2Utf[m] & 0xFF;
			if(n1 > n2)
				return 1;
			if(n1 < n2)
				return -1;
		}

		// On a shared prefix the longer name sorts later, e.g. "ab" after "a".
		if(s1Utf.length > s2Utf.length)
			return 1;
		return s1Utf.length >= s2Utf.length ? 0 : -1;
	}
}
