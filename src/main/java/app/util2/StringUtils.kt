/*
 * Stateless helpers for text cleanup, case-insensitive comparison and search, host extraction,
 * bounded number parsing and version ordering. Case-insensitive ordering funnels into
 * compareRegion with ignoreCase true, reached through compareText, compareCharSequences,
 * compareIgnoreCase and the ignore-case comparator. The whitespace cleaners chain
 * normalizeNewlines with the repeat-until-gone replaceAll. extractDomain runs normalizeHost first
 * so IPv6 literals carry the brackets java.net.URL needs, then stripBrackets removes them.
 */
package app.util2

import android.net.Uri
import app.chat.AppServices
import app.core.BaseComparator
import app.core.IntCompare
import app.core2.AppState
import app.core2.ImageUtils
import java.net.URL
import java.nio.charset.Charset
import java.text.NumberFormat
import kotlin.math.max

/**
 * String, host and number parsing helpers.
 */
object StringUtils {

	/**
	 * Case-sensitive; null and non-String arguments count as "", tying with "" and sorting before
	 * any non-empty string.
	 */
	private val naturalOrder: BaseComparator = object : BaseComparator() {
		override fun compare(a: Any?, b: Any?): Int =
			((a as? String) ?: "").compareTo((b as? String) ?: "")
	}

	/**
	 * Same null handling, but compared through compareRegion ignoring case, so "abc" and "ABC"
	 * give 0.
	 */
	private val ignoreCaseOrder: BaseComparator = object : BaseComparator() {
		override fun compare(a: Any?, b: Any?): Int {
			val s1: String = if (a is String) a else ""
			val s2: String = if (b is String) b else ""
			return compareRegion(s1, s2, max(s1.length, s2.length), true)
		}
	}

	@JvmStatic fun naturalOrderComparator(): BaseComparator = naturalOrder

	@JvmStatic fun getNaturalOrder(): BaseComparator = naturalOrder

	@JvmStatic fun getIgnoreCaseOrder(): BaseComparator = ignoreCaseOrder

	/**
	 * Runs of four or more newlines shrink to three (six go 6→5→4→3 as replaceAll repeats), tabs
	 * become spaces and repeated spaces become one, then it trims again.
	 */
	@JvmStatic fun collapseWhitespace(text: String?): String? {
		if (text == null) return null

		var out: String? = text.trim()
		out = normalizeNewlines(out)
		out = replaceAll(out, "\n" + "\n\n\n", StringBuilder().also { sb -> repeat(3) { sb.append("\n") } }.toString())
		out = replaceAll(out, "\t", " ")
		out = replaceAll(out, "  ", " ")
		return out!!.trim()
	}

	@JvmStatic fun toUtf8Bytes(s: String?): ByteArray? {
		if (s == null) return null
		try {
			return s.toByteArray(Charset.forName("UTF-8"))
		} catch (ignored: Throwable) {
			return null
		}
	}

	@JvmStatic fun hasSameHost(x: String?, y: String?): Boolean {
		val hx: String? = if (!ImageUtils.isEmpty(x)) Uri.parse(x).host else null
		val hy: String? = if (!ImageUtils.isEmpty(y)) Uri.parse(y).host else null
		return compareText(hx, hy) == 0
	}

	/**
	 * null encodes as ""; the UTF-8 bytes pass through the proxy's unwrap then toText, and any
	 * Throwable yields "".
	 */
	@JvmStatic fun encodeString(s: String?): String {
		var result: String
		try {
			val bytes = (s ?: "").toByteArray(Charsets.UTF_8)
			val session = AppServices.getProxy()
			result = session.toText(session.unwrap(bytes))
		} catch (e: Throwable) {
			result = ""
		}
		return result
	}

	@JvmStatic fun isValidEmail(email: String?): Boolean {
		if (email == null) return false
		val at = email.indexOf('@')
		if (at <= 0) return false
		if (at >= email.length - 3) return false

		val lower = ImageUtils.toLowerCaseChars(email)
		return !lower.startsWith("support@") && !lower.startsWith("info@")
	}

	@JvmStatic fun extractDomain(url: String?): String {
		val host = normalizeHost(url) ?: return ""

		try {
			val endpoint = if (host.contains("://")) host else "http://$host"
			val parsed = URL(endpoint)
			return stripBrackets(parsed.host) ?: ""
		} catch (ignored: Throwable) {
			return ""
		}
	}

	@JvmStatic fun normalizeHost(input: String?): String? {
		if (input == null) return null
		val trimmed = input.trim()
		if (trimmed.isEmpty()) return null

		val schemeEnd = trimmed.indexOf("://")
		val hostStart = if (schemeEnd >= 0) {
			schemeEnd + 3
		} else {
			0
		}
		var hostEnd = trimmed.indexOf("/", hostStart)
		if (hostEnd < hostStart) {
			hostEnd = trimmed.length
		}

		val hostSection = trimmed.substring(hostStart, hostEnd)
		if (countColons(hostSection) < 2) return trimmed
		if (hostSection.startsWith("[")) return trimmed

		var bracketed = hostSection
		if (!bracketed.startsWith("[")) {
			bracketed = "[$bracketed"
		}
		if (!bracketed.endsWith("]")) {
			bracketed = "$bracketed]"
		}

		return ImageUtils.emptyToNull(
				trimmed.substring(0, hostStart) + bracketed + trimmed.substring(hostEnd).trim()
		)
	}

	@JvmStatic fun countColons(text: String?): Int {
		if (text == null) return 0
		var count = 0
		for (ch in text) {
			if (ch == ':') count++
		}
		return count
	}

	/**
	 * Removes at most one leading '[' and one trailing ']', each independently, so "[" and "[]"
	 * both give "".
	 */
	@JvmStatic fun stripBrackets(host: String?): String? {
		if (host == null) return null
		var start = 0
		var end = host.length
		if (host.startsWith("[")) start++
		if (host.endsWith("]")) end--
		return host.substring(start, end)
	}

	/**
	 * Accumulates negatively like Long.parseLong so Long.MIN_VALUE fits: "-9223372036854775808"
	 * parses but "9223372036854775808" fails at the final negation. A lone '-', a '+', a
	 * non-digit, overflow or a range outside s throw NumberFormatException.
	 */
	@JvmStatic fun parseLongRange(s: String?, offset: Int, len: Int): Long {
		if (s == null || offset < 0 || len < 1 || offset + len > s.length) {
			throw invalidLong(s)
		}

		var pos = offset
		var remaining = len
		val negative = s[pos] == '-'
		if (negative) {
			remaining--
			pos++
			if (remaining == 0) {
				throw invalidLong(s)
			}
		}

		val radix = 10
		val minValue = Long.MIN_VALUE
		val multmin = minValue / radix
		var result: Long = 0
		while (remaining-- > 0) {
			val digit = Character.digit(s[pos++], radix)
			if (digit == -1) throw invalidLong(s)
			// Checked before multiplying so result * 10 cannot wrap; the next check guards the
			// subtraction the same way.
			if (multmin > result) throw invalidLong(s)

			result *= radix.toLong()
			if (result < minValue + digit) throw invalidLong(s)
			result -= digit.toLong()
		}

		if (!negative) {
			result = -result
			if (result < 0) throw invalidLong(s)
		}
		return result
	}

	/**
	 * Reads only the character at index 65, so s needs at least 66 characters and the result is
	 * one digit, 0 to 9; a '-' or a non-digit there throws.
	 */
	@JvmStatic fun parseIntField(s: String?): Int {
		if (s == null || 66 > s.length) throw invalidInt(s)
		val negative = s[65] == '-'
		if (negative) throw invalidInt(s)
		var i = 65
		val multmin = -214748364
		var result = 0

		while (i < 66) {
			val digit = Character.digit(s[i++], 10)
			if (digit == -1) throw invalidInt(s)
			if (multmin > result) throw invalidInt(s)
			// a wrapped-around value means the result overflowed
			val next = result * 10 - digit
			if (next > result) throw invalidInt(s)
			result = next
		}

		if (!negative) {
			result = -result
			if (result < 0) throw invalidInt(s)
		}
		return result
	}

	@JvmStatic fun indexOfIgnoreCase(source: CharSequence?, target: CharSequence?): Int {
		if (source == null || target == null) return -1

		val targetCount = target.length
		val sourceCount = source.length
		// An empty target yields 0 for every source, empty included.
		if (targetCount <= 0) return if (sourceCount > 0) 0 else sourceCount
		if (targetCount > sourceCount) return -1

		val first = target[0]
		var i = 0
		val max = sourceCount - targetCount

		// Characters fold by upper- then lower-casing; indexOfIgnoreCase("Hello World", "WORLD")
		// returns 6, and reaching end below means the whole target matched.
		while (i <= max) {
			/* Look for first character. */
			if (Character.toLowerCase(Character.toUpperCase(first)) != Character.toLowerCase(
							Character.toUpperCase(source[i])
					)
			) {
				while (++i <= max && Character.toLowerCase(Character.toUpperCase(source[i])) != Character.toLowerCase(Character.toUpperCase(first)));
			}

			/* Found first character, now look at the rest of target */
			if (i <= max) {
				var j = i + 1
				val end = j + targetCount - 1
				var k = 1
				while (j < end && Character.toLowerCase(Character.toUpperCase(source[j])) == Character.toLowerCase(
								Character.toUpperCase(target[k])
						)) {
					j++
					k++
				}

				if (j == end) {
					/* Found whole string. */
					return i
				}
			}

			i++
		}

		return -1
	}

	@JvmStatic fun formatPercent(value: Int): String {
		// Formats with the default-locale NumberFormat, so grouping follows that locale; a
		// template without %value% comes back unchanged.
		return AppState.getLanguageManager().lookupString("util_percent").replace("%value%", NumberFormat.getInstance().format(value.toLong()))
	}

	/**
	 * "a\r\n\r\nb\tc" goes to "a\n\nb\tc", then "a\nb\tc", then "a b c"; only the final trim
	 * applies.
	 */
	@JvmStatic fun flattenWhitespace(text: String?): String? {
		if (text == null) return null

		var out = normalizeNewlines(text)
		out = replaceAll(out, "\n\n", "\n")
		out = out!!.replace("\n", " ")
		out = replaceAll(out, "\t", " ")
		out = replaceAll(out, "  ", " ")
		return out!!.trim()
	}

	@JvmStatic fun digitsOnly(text: String?): String? {
		if (text == null) return null

		val sb = StringBuilder(text.length)
		for (i in 0 until text.length) {
			val c = text[i]
			if (c in '0'..'9') sb.append(c)
		}
		return sb.toString()
	}

	/**
	 * CRLF becomes LF and a lone CR is deleted, not turned into a break, so "a\rb" gives "ab".
	 */
	@JvmStatic fun normalizeNewlines(s: String?): String? =
			if (s != null) replaceAll(replaceAll(s, "\r\n", "\n"), "\r", "") else s

	/**
	 * Each pass searches the updated string from its start, so replaced text can match again:
	 * replaceAll("aaa", "aa", "a") gives "a", where String.replace gives "aa". An empty target
	 * matches at 0 and is always contained in the replacement, so ("x", "", "y") gives "yx".
	 */
	@JvmStatic fun replaceAll(source: String?, target: String?, replacement: String?): String? {
		if (source == null || target == null || replacement == null) return source
		var updated: String = source
		var pos = updated.indexOf(target)
		if (pos <= -1) {
			return updated
		}

		// a replacement containing the target is applied only once to avoid looping forever
		val dropToFirstOccurrence = replacement.contains(target)
		do {
			updated = updated.substring(0, pos) + replacement + updated.substring(pos + target.length)
			pos = updated.indexOf(target)
		} while (!dropToFirstOccurrence && pos > -1)

		return updated
	}

	@JvmStatic fun startsWithIgnoreCase(target: CharSequence?, prefix: CharSequence?): Boolean {
		if (target == null) return false
		// prefix must be a non-null String because of this cast.
		val prefixText = prefix as String
		if (prefixText.length > target.length) return false
		val length = prefixText.length
		if (target is String) {
			return target.regionMatches(0, prefixText, 0, length, ignoreCase = true)
		}

		for (k in 0 until length) {
			val c1 = target[k]
			val c2 = prefixText[k]
			if (c1 != c2 && Character.toUpperCase(c1) != Character.toUpperCase(c2)
					&& Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
				return false
			}
		}
		return true
	}

	@JvmStatic fun compareText(x: CharSequence?, y: CharSequence?): Int {
		// Nulls compare as "" and case is ignored, so compareText(null, "") is 0 and "a" against
		// "B" is negative.
		return compareCharSequences(x ?: "", y ?: "")
	}

	/** The same order for two strings, as the string callers name it. */
	@JvmStatic fun compare(x: String?, y: String?): Int = compareText(x, y)

	@JvmStatic fun compareCharSequences(cs1: CharSequence, cs2: CharSequence): Int {
		val length1 = cs1.length
		val length2 = cs2.length
		val max = max(length1, length2)
		return compareRegion(cs1, cs2, max, true)
	}

	@JvmStatic fun compareIgnoreCase(str1: CharSequence?, str2: CharSequence?): Int {
		val left: CharSequence = str1 ?: ""
		val right: CharSequence = str2 ?: ""
		return compareRegion(left, right, max(left.length, right.length), true)
	}

	@JvmStatic fun bytesToUtf8(bytes: ByteArray?, offset: Int, len: Int): String? {
		if (bytes == null || offset < 0 || len <= 0 || offset + len > bytes.size) return null

		try {
			return String(bytes, offset, len, Charset.forName("UTF-8"))
		} catch (ignored: Throwable) {
			return null
		}
	}

	@JvmStatic fun isHex(s: String?, offset: Int, len: Int): Boolean = isHexRange(s, offset, len)

	@JvmStatic fun isHexRange(s: String?, offset: Int, len: Int): Boolean {
		if (s == null || s.isEmpty() || offset < 0 || len <= 0 || offset + len > s.length) return false

		for (i in offset until offset + len) {
			if ("0123456789abcdefABCDEF".indexOf(s[i]) == -1) return false
		}

		return true
	}

	/**
	 * On a mismatch returns the code difference of the compared characters (lower-cased upper-case
	 * forms when ignoring case), else the difference of lengths capped at maxCount: ("abc", "ABD",
	 * 3, true) gives -1, ("ab", "abc", 3, true) gives -1, ("abX", "abY", 2, true) gives 0.
	 */
	@JvmStatic fun compareRegion(source: CharSequence, target: CharSequence,
					  maxCount: Int, ignoreCase: Boolean): Int {
		val sourceCount = if (maxCount > source.length) source.length else maxCount
		val targetCount = if (maxCount > target.length) target.length else maxCount

		var sourcePos = 0
		var sourceIdx = sourcePos + 0
		var targetIdx = 0

		var pairs = if (sourceCount < targetCount) sourceCount else targetCount
		while (pairs-- != 0) {
			var ch1 = source[sourceIdx++]
			var ch2 = target[targetIdx++]

			if (ch1 != ch2) {
				if (ignoreCase) {
					ch1 = Character.toUpperCase(ch1)
					ch2 = Character.toUpperCase(ch2)
					if (ch1 != ch2) {
						ch1 = ch1.lowercaseChar()
						ch2 = ch2.lowercaseChar()
						if (ch1 != ch2) return ch1.code - ch2.code
					}
				} else {
					return ch1.code - ch2.code
				}
			}
		}

		return sourceCount - targetCount
	}

	/**
	 * Compare versions
	 *
	 * @param currentVersion   version
	 * @param possibleNewVersion other version
	 * @return 1 if possibleNewVersion is newer, -1 if possibleNewVersion is older
	 */
	@JvmStatic fun compareVersions(currentVersion: String?, possibleNewVersion: String?): Int {
		val current = parseVersionParts(currentVersion ?: "")
		val possibleNew = parseVersionParts(possibleNewVersion ?: "")

		for (i in 0..3) {
			if (possibleNew[i] > current[i]) return 1
			if (possibleNew[i] < current[i]) return -1
		}

		return IntCompare.compareInts(4, 4)
	}

	/**
	 * Fills up to three dot-ended parts, then the rest; a parse failure keeps earlier parts and
	 * leaves later ones 0, so "2.0-beta" gives [2, 0, 0, 0], "1.2.3.4.5" leaves its last slot 0,
	 * and ".5" gives all zeros.
	 */
	private fun parseVersionParts(version: String): IntArray {
		// 1.3.2.1
		val parts = intArrayOf(0, 0, 0, 0)

		try {
			var start = 0
			var nextDot = version.indexOf(".", start)
			var partIndex = 0
			while (nextDot > 0 && partIndex < 3) {
				val part = version.substring(start, nextDot)
				parts[partIndex] = Integer.parseInt(part)
				start = nextDot + 1
				partIndex++
				nextDot = version.indexOf(".", start)
			}
			parts[partIndex] = Integer.parseInt(version.substring(start))
		} catch (ignored: Throwable) {
		}

		return parts
	}

	private fun invalidLong(s: String?): NumberFormatException {
		return NumberFormatException("Invalid long ${s}")
	}

	private fun invalidInt(s: String?): NumberFormatException {
		return NumberFormatException("Invalid int ${s}")
	}
}
