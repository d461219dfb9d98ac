/*
 * Wraps the view model's retry call as a no-argument callback.
 */
package com.talratia.jalriro.feature.video

internal class RetryAction(private val viewModel: ListPageViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
