package com.melrorel.shared.models

/**
 * Only the API declares it; no job reads or fills its fields yet.
 */
class NotificationList
