/*
 * Computes the experiments analytics property by checking lists of job-related keywords against
 * the user's own text and against channels in the contact store. For each keyword, it searches the
 * store for channels where the user is a favorite, on the allowed list or the owner, which sets
 * the admin flag. It also matches the keyword as a regular expression against the user's
 * normalized name, description and phone, which sets the username flag. Scanning stops once both
 * flags are set, and the flags are reported together as one masked value.
 */
package com.seldezo.client.core.analytics

import com.seldezo.platform.StringUtils
import com.seldezo.client.core.analytics.MaskedValue
import contact.ContactStore
import app.contacts.avatar.ContactRecord
import app.roster.ChannelWithSettings
import java.util.regex.Pattern

/**
 * Reports keyword matches in the user's name and profile, and in the names of channels the user administers.
 */
class ContactKeywordExperiment(private val username: String, private val profile: ContactRecord?,
                               private val contactList: ContactStore) : PropertyProvider {
    /**
     * Both flags only ever change from false to true, so the result does not depend on the order
     * of groups or keywords; order decides only how soon the loop can stop.
     */
    override fun getProperties(): Map<String, Any?> {
            var potentialAdmin = false
            var potentialUsername = false
            // The label lets the inner loop leave both loops at once, where a plain break would
            // only move on to the next group.
            groups@ for (set in KEYWORD_GROUPS) {
                for (keyword in set) {
                    var ownedByAdmin = false
                    // Each keyword costs one contact-store search, so when the flags stay false a
                    // single call runs a search for every keyword in every group.
                    val channels = contactList.findContacts(keyword, false)
                    if (channels != null && channels.isNotEmpty()) {
                        for (contact in channels) {
                            // Only channels count toward the admin flag; other contact types in
                            // the results are ignored, and the first qualifying channel ends the
                            // scan of this result.
                            if (contact is ChannelWithSettings) {
                                if (contact.isFavoriteUser(username) || contact.isAllowedForList(username) || contact.isOwner(username)) {
                                    ownedByAdmin = true
                                    break
                                }
                            }
                        }
                    }
                    if (ownedByAdmin) {
                        potentialAdmin = true
                    }
                    var isUsername = false
                    // The keyword is compiled as a regular expression, so entries wrapped in
                    // word-boundary markers match only whole words (bar matches, barista does
                    // not), while plain entries match anywhere in the text.
                    var pattern = Pattern.compile(keyword)
                    // Matching is case-sensitive, so it depends on the keywords being lowercase
                    // and the text being lowercase-normalized first; the description is checked
                    // only when the name fails, and the phone only when both fail.
                    if (pattern.matcher(StringUtils.toLowerCaseNormalized(username)).find()) {
                        isUsername = true
                    } else {
                        val description = StringUtils.toLowerCaseNormalized(profile?.description)
                        // A null profile, or a field that normalizes to null, skips that check
                        // instead of failing.
                        if (description != null && pattern.matcher(description).find()) {
                            isUsername = true
                        } else {
                            val phone = StringUtils.toLowerCaseNormalized(profile?.phone)
                            if (phone != null && pattern.matcher(phone).find()) {
                                isUsername = true
                            }
                        }
                    }
                    if (isUsername) {
                        potentialUsername = true
                    }
                    // Checked after every keyword, this ends all scanning once both flags are
                    // true, since nothing later could change the result.
                    if (potentialUsername && potentialAdmin) {
                        break@groups
                    }
                }
            }
            // With both flags set, the value is "username_keywords, admin_keywords", because the
            // username entry is added first and joinToString separates with a comma and space by
            // default.
            val found = ArrayList<String>()
            if (potentialUsername) {
                found.add("username_keywords")
            }
            if (potentialAdmin) {
                found.add("admin_keywords")
            }
            // The experiments key is always present; when nothing matched, it maps to null.
            return if (found.isNotEmpty()) {
                mapOf("experiments" to MaskedValue(2, found.joinToString()))
            } else {
                mapOf("experiments" to null)
            }
        }

    companion object {
        /**
         * Entries are lowercase regular-expression patterns, and a match on any single keyword in
         * any group is enough to set a flag, so the grouping itself does not change the result.
         */
        private val hospitalityKeywords = arrayOf("hotel",
                "resort",
                "cruise",
                "restaurant",
                "cafe",
                "\\bbar\\b",
                "concierges",
                "server",
                "waiter",
                "waitress",
                "bartender",
                "manager",
                "cleaner",
                "housekeeper",
                "tourism",
                "agent",
                "guest service",
                "front desk",
                "reservation",
                "cook",
                "chef",
                "catering",
                "caterer",
                "attendant",
                "casino",
                "reception",
                "hospitality")

        private val deliveryKeywords = arrayOf("driver",
                "courier",
                "postmate",
                "delivery",
                "amazon",
                "ebay",
                "transport")

        private val constructionKeywords = arrayOf("pipefitter",
                "plumber",
                "journeyman",
                "plant",
                "supervisor",
                "mechanic",
                "foreman",
                "construction",
                "laborer",
                "concrete",
                "remodeling",
                "maintain",
                "carpenter",
                "roofing",
                "electrical",
                "painting",
                "tile",
                "stone",
                "coordinator",
                "team leader",
                "keeper",
                "superintendent",
                "electrician",
                "inspector",
                "builder",
                "design",
                "architect",
                "repair")

        private val logisticsKeywords = arrayOf("operator",
                "transportation",
                "freight",
                "truck",
                "logistics",
                "despachador",
                "operations",
                "rail",
                "export",
                "warehouse",
                "forwarder",
                "dispatch")

        /**
         * Short ride words such as cab, bus and ola carry word boundaries so they do not match
         * inside longer words, while the other entries match as substrings.
         */
        private val transportationKeywords = arrayOf("taxi",
                "limo",
                "uber",
                "lyft",
                "didi",
                "\\bcab\\b",
                "\\bbus\\b",
                "rides",
                "ride-sharing",
                "grab",
                "\\bola\\b",
                "conductor",
                "gett",
                "limousine",
                "rent",
                "такси",
                "водитель",
                "диспетчер",
                "autobús")

        private val medicalKeywords = arrayOf("anesthetist",
                "insurance",
                "hospital",
                "clinic",
                "doctor",
                "medical",
                "nurse",
                "health",
                "aide",
                "physician",
                "therapist",
                "laboratory",
                "dental",
                "practitioner",
                "dentist",
                "veterinary",
                "psychiatric",
                "occupational",
                "caretaker",
                "surgeon",
                "pediatric",
                "anesthesiologist",
                "psychiatrist",
                "psychiatry")
        private val engineeringKeywords = arrayOf("manufacturing",
                "mechanical",
                "production",
                "technician",
                "controller",
                "engineer",
                "electronics",
                "central")
        private val financialKeywords = arrayOf("counselor",
                "leasing",
                "realtor",
                "reporter",
                "lawyer",
                "attorney",
                "economy",
                "\\btax\\b",
                "accountant",
                "investment",
                "bank",
                "financial",
                "consultant")
        private val retailKeywords = arrayOf("retail",
                "store",
                "sales",
                "cashier",
                "merchandiser",
                "buyer",
                "staff",
                "outlet")
        private val securityKeywords = arrayOf("security",
                "guard",
                "officer",
                "patrol",
                "zone",
                "area",
                "shift")
        private val technologyKeywords = arrayOf("analysis",
                "project",
                "cyber",
                "scientist",
                "department",
                "data center")
        private val facilityKeywords = arrayOf("site",
                "facility",
                "location",
                "maintenance")
        private val governmentKeywords = arrayOf("workforce",
                "judge",
                "court",
                "investigation",
                "county",
                "government",
                "civil")
        private val eventKeywords = arrayOf("camera",
                "lights",
                "convention",
                "venue",
                "cameraman",
                "photographer",
                "registration",
                "event",
                "staffing",
                "vendor",
                "setup",
                "inventory",
                "parking",
                "ticket",
                "usher")
        private val utilityKeywords = arrayOf("field", "industry",
                "cable",
                "telecommunication",
                "utilities",
                "industrial",
                "mining",
                "property",
                "hvac")
        private val educationKeywords = arrayOf("school",
                "teacher",
                "professor",
                "university",
                "college",
                "education",
                "training",
                "k12",
                "campus",
                "prek",
                "principal",
                "faculty",
                "educator",
                "child care",
                "day care")

        private val marketingKeywords = arrayOf("communication", "marketing")

        private val tourismKeywords = arrayOf("entertainment", "tour", "guide")

        /**
         * The boundaries keep tow from matching inside longer words, while towing is matched
         * anywhere.
         */
        private val towingKeywords = arrayOf("\\btow\\b", "towing")

        private val corporateKeywords = arrayOf("business",
                "office",
                "assistant",
                "associate",
                "professional",
                "work",
                "labor",
                "specialist",
                "manager",
                "director",
                "executive",
                "\\bceo\\b",
                "enterprise")

        /**
         * Only the groups listed here are scanned, in this order, so a new keyword array has no
         * effect until it is added to this list.
         */
        private val KEYWORD_GROUPS = arrayOf(hospitalityKeywords,
                deliveryKeywords,
                constructionKeywords,
                logisticsKeywords,
                transportationKeywords,
                medicalKeywords,
                engineeringKeywords,
                financialKeywords,
                retailKeywords,
                securityKeywords,
                technologyKeywords,
                facilityKeywords,
                governmentKeywords,
                eventKeywords,
                utilityKeywords,
                educationKeywords,
                marketingKeywords,
                tourismKeywords,
                towingKeywords,
                corporateKeywords)
    }
}
