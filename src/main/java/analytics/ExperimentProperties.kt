/*
 * Derives an experiments property from keyword groups. Every keyword is a regular expression. For
 * each one, the contact list is filtered with the keyword to see whether the user holds a
 * moderator, muted or named role in a matching channel, and the pattern is searched in the
 * lowercased username and the avatar hash and source. The two outcomes are OR-ed across keywords,
 * and the scan stops once both are true. The flags become the labels username_keywords and
 * admin_keywords.
 */
package analytics

import app.analytics.core.EventPropertiesProvider
import app.analytics.core.MaskedValue
import app.avatar.StoredItem
import app.channel.Channel2
import app.contacts.model.Contact
import app.contacts.model.ContactList
import app.core2.ImageUtils
import java.util.regex.Pattern

class ExperimentProperties(
    private val username: String,
    private val pic: StoredItem?,
    private val contactList: ContactList,
) :
    EventPropertiesProvider {
    /**
     * Recomputed on every read, compiling one pattern and filtering the contact list once per
     * keyword visited, so a miss on both flags walks every keyword in every group.
     */
    override val properties: Map<String, *>
        get() {
            // Both flags start false and only ever turn true, since each step ORs in the new
            // result.
            var hasKeywordCategoryMatch = false
            var adminAccess = false
            var match: Boolean
            var accessAdmin: Boolean
            var filteredContact: List<Contact>

            search@ for (keywords in names) {
                for (str in keywords) {
                    filteredContact = contactList.filterContacts(str, false)

                    // Only Channel2 contacts count; other contact kinds returned by the filter are
                    // ignored.
                    accessAdmin =
                        filteredContact.any { contact -> contact is Channel2 && (contact.isModeratorUser(username) || contact.isMutedUser(username) || contact.isNamedUser(username)) }

                    adminAccess = adminAccess or accessAdmin

                    // The keyword is compiled as written: \bbar\b needs word boundaries and so
                    // misses "barista", while a plain entry such as cook also matches inside
                    // "cookie".
                    val pattern = Pattern.compile(str)
                    // When the lowercased hash or source comes back null, the let is skipped and
                    // the == true comparison turns that check into false.
                    match = pattern.matcher(ImageUtils.toLowerCaseChars(username)).find() ||
                            ImageUtils.toLowerCaseChars(pic?.hash)?.let { pattern.matcher(it).find() } == true ||
                            ImageUtils.toLowerCaseChars(pic?.source)?.let { pattern.matcher(it).find() } == true

                    hasKeywordCategoryMatch = hasKeywordCategoryMatch or match

                    // The labelled break leaves both loops at once; with only one flag set, the
                    // scan continues through the remaining keywords and groups.
                    if (adminAccess && hasKeywordCategoryMatch) {
                        break@search
                    }
                }
            }

            // Example: a username containing "driver" with no matching channel role gives just
            // username_keywords; both flags give "username_keywords, admin_keywords", joined with
            // the default comma and space.
            val remoteExperiments: kotlin.collections.MutableList<String> = ArrayList()

            if (hasKeywordCategoryMatch) {
                remoteExperiments.add("username_keywords")
            }
            if (adminAccess) {
                remoteExperiments.add("admin_keywords")
            }
            if (remoteExperiments.isNotEmpty()) {
                return mapOf("experiments" to MaskedValue(
                    remoteExperiments.joinToString())
                )
            } else {
                // With neither flag set, the key is still present, mapped to null.
                return mapOf("experiments" to null)
            }
        }

    /**
     * The grouping does not change the result: the scan visits the groups in order, treats every
     * keyword the same way, and records no group index.
     */
    companion object {
        // Keyword groups matched against contacts, the username and the avatar data
        private val names = arrayOf(
            arrayOf(
                "hotel", "resort", "cruise", "restaurant", "cafe", "\\bbar\\b", "concierges",
                "server", "waiter", "waitress", "bartender", "manager", "cleaner", "housekeeper", "tourism", "agent",
                "guest service", "front desk", "reservation", "cook", "chef", "catering", "caterer", "attendant", "casino",
                "reception", "hospitality",
            ),
            arrayOf("driver", "courier", "postmate", "delivery", "amazon", "ebay", "transport"),
            arrayOf(
                "pipefitter", "plumber", "journeyman", "plant", "supervisor", "mechanic", "foreman", "construction",
                "laborer", "concrete", "remodeling", "maintain", "carpenter", "roofing", "electrical", "painting", "tile",
                "stone", "coordinator", "team leader", "keeper", "superintendent", "electrician", "inspector", "builder",
                "design", "architect", "repair",
            ),
            arrayOf(
                "operator", "transportation", "freight", "truck", "logistics", "despachador", "operations", "rail",
                "export", "warehouse", "forwarder", "dispatch",
            ),
            arrayOf(
                "taxi", "limo", "uber", "lyft", "didi", "\\bcab\\b", "\\bbus\\b", "rides", "ride-sharing", "grab", "\\bola\\b",
                "conductor", "gett", "limousine", "rent", "\u0442\u0430\u043a\u0441\u0438",
                "\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c",
                "\u0434\u0438\u0441\u043f\u0435\u0442\u0447\u0435\u0440", "autob\u00fas",
            ),
            arrayOf(
                "anesthetist", "insurance", "hospital", "clinic", "doctor", "medical", "nurse", "health", "aide",
                "physician", "therapist", "laboratory", "dental", "practitioner", "dentist", "veterinary", "psychiatric",
                "occupational", "caretaker", "surgeon", "pediatric", "anesthesiologist", "psychiatrist", "psychiatry",
            ),
            arrayOf(
                "manufacturing", "mechanical", "production", "technician", "controller", "engineer", "electronics",
                "central",
            ),
            arrayOf(
                "counselor", "leasing", "realtor", "reporter", "lawyer", "attorney", "economy", "\\btax\\b", "accountant",
                "investment", "bank", "financial", "consultant",
            ),
            arrayOf("retail", "store", "sales", "cashier", "merchandiser", "buyer", "staff", "outlet"),
            arrayOf("security", "guard", "officer", "patrol", "zone", "area", "shift"),
            arrayOf("analysis", "project", "cyber", "scientist", "department", "data center"),
            arrayOf("site", "facility", "location", "maintenance"),
            arrayOf("workforce", "judge", "court", "investigation", "county", "government", "civil"),
            arrayOf(
                "camera", "lights", "convention", "venue", "cameraman", "photographer", "registration", "event",
                "staffing", "vendor", "setup", "inventory", "parking", "ticket", "usher",
            ),
            arrayOf("field", "industry", "cable", "telecommunication", "utilities", "industrial", "mining", "property", "hvac"),
            arrayOf(
                "school", "teacher", "professor", "university", "college", "education", "training", "k12", "campus",
                "prek", "principal", "faculty", "educator", "child care", "day care",
            ),
            arrayOf("communication", "marketing"),
            arrayOf("entertainment", "tour", "guide"),
            arrayOf("\\btow\\b", "towing"),
            arrayOf(
                "business", "office", "assistant", "associate", "professional", "work", "labor", "specialist", "manager",
                "director", "executive", "\\bceo\\b", "enterprise",
            ),
        )
    }
}
