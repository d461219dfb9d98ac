package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/** Subscriptions screen. */
@Serializable
data object SubscriptionsRoute
