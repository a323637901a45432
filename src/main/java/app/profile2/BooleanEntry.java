package app.profile2;

import app.core.BaseComparator;
import app.crypto.Crypto;
import app.util2.StringUtils;

/**
 * File names of the profile cache, laid out as CacheEntry.makeKey writes picture names: the
 * SHA-256 hex of category and name, '-', the type, '-', the profile timestamp, '-', the fetch time
 * (both at least 10 digits).
 */
final class BooleanEntry {
   private static final int FIELD_LENGTH = 10;

   /** Same profile: equal hash and type, whatever the times. */
   private static final BaseComparator LOADED_ORDER = new BaseComparator() {
      @Override
      public int compare(Object a, Object b) {
         return ((String) a).substring(0, 66).compareTo(((String) b).substring(0, 66));
      }
   };

   /** Oldest fetch time first, then by name. */
   private static final BaseComparator PENDING_ORDER = new BaseComparator() {
      @Override
      public int compare(Object a, Object b) {
         int result = Long.compare(extractFetchTime((String) a), extractFetchTime((String) b));
         return result != 0 ? result : ((String) a).compareTo((String) b);
      }
   };

   private BooleanEntry() {
   }

   static BaseComparator loadedOrder() {
      return LOADED_ORDER;
   }

   static BaseComparator pendingOrder() {
      return PENDING_ORDER;
   }

   static int keyPrefixLength() {
      return FIELD_LENGTH;
   }

   static String buildKey(String name, String category, int type, long fetchTime, long timestamp) {
      Crypto crypto = new Crypto();
      String hash = crypto.bytesToHex(crypto.getSha256(category + ":" + name));
      return CacheEntry.makeKey(type, fetchTime, timestamp, hash);
   }

   static boolean isValidKey(String name) {
      if (name == null || name.length() <= 66 || name.charAt(64) != '-' || name.charAt(66) != '-') {
         return false;
      }
      char type = name.charAt(65);
      int separator = name.indexOf('-', 67);
      return (type == '0' || type == '1') && separator - 67 >= FIELD_LENGTH
            && name.length() - separator - 1 >= FIELD_LENGTH && StringUtils.isHexRange(name, 0, 64);
   }

   static long extractTimestamp(String key) {
      int separator = key.indexOf('-', 67);
      try {
         return StringUtils.parseLongRange(key, 67, separator - 67);
      } catch (Exception e) {
         return 0L;
      }
   }

   private static long extractFetchTime(String key) {
      int separator = key.indexOf('-', 67);
      try {
         return StringUtils.parseLongRange(key, separator + 1, key.length() - separator - 1);
      } catch (Exception e) {
         return 0L;
      }
   }
}
