/*
 * Declares three constants, PRODUCTION, STAGING and DEVELOPMENT, carrying no extra data.
 */
package com.mibezo.releasesafetyguard.model

enum class Environment {
    PRODUCTION, STAGING, DEVELOPMENT
}
