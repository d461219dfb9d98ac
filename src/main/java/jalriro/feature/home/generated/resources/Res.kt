/*
 * Resolves this module's resource files: readBytes and getUri put the module's composeResources
 * folder in front of a relative path, then hand it to the Compose resource API.
 */
package jalriro.feature.home.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class, ExperimentalResourceApi::class)
public object Res {
  /**
   * Suspends while reading and returns the whole file as one array.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/jalriro.feature.home.generated.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/jalriro.feature.home.generated.resources/$path")

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
