/*
 * Res is the root for resource access. readBytes and getUri prepend the shared resource directory
 * to a relative path. Its nested objects serve only as receivers for the accessor properties of
 * each resource kind.
 */
package dev.evrelix.ui.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/dev.evrelix.ui.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/dev.evrelix.ui.generated.resources/" + path)

  public object array

  public object drawable

  public object font

  public object plurals

  public object string
}
