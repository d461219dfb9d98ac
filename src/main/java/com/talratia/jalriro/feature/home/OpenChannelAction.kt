/*
 * Binds u to actions.openChannel, deferring that call until the lambda runs.
 */
package com.talratia.jalriro.feature.home

private fun invoke(actions: HomeActions, u: String): () -> Unit = {
    actions.openChannel(u)
}
