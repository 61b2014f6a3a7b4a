/*
 * Suspending contract to post a notification and to cancel one by effect and notification id.
 */
package dev.evrelix.core

public interface Notifier {
    public suspend fun post(request: PostRequest): PostOutcome

    public suspend fun cancel(effectId: String, notificationId: String)
}
