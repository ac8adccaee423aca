package com.selrodor.djimonitor.core

/**
 * Normalisation and matching of the user-defined domains that the VPN must let through.
 */
object AllowedDomains {

    /** The default allowed domains. */
    val DEFAULTS = listOf("dji.com", "dji.net", "djicdn.com", "djiservice.org")

    private val DOMAIN = Regex(
        "([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]{0,61}[a-z0-9]"
    )

    /**
     * Takes whatever the user typed and returns a domain or `null` if it is not one.
     *
     * The check is deliberately liberal: an unknown TLD does not make a domain invalid here — the
     * important guarantee is that IPs, paths and gibberish do not match.
     */
    fun normalize(raw: String): String? {
        // Example: " *.Dji.COM. " becomes "dji.com".
        val domain = raw.trim().lowercase().removePrefix("*.").trimEnd('.')
        // 253 characters is the longest a domain name can be in text form, and this is checked
        // before the regex runs.
        if (domain.length > 253) return null
        return domain.takeIf(DOMAIN::matches)
    }

    /**
     * Whether [name] belongs to one of the allowed domains.
     *
     * The dot in front of the comparison is not an optimisation — it is the hole-plugging
     * itself: `notdji.com` must never ride along as a subdomain of `dji.com`.
     */
    fun matches(name: String, allowed: Collection<String>): Boolean =
        allowed.any { domain ->
            name == domain || name.endsWith(".$domain")
        }
}
