/*
 * Shares the repository's channel list and loads the video feed into a separate UI state. Calls to
 * load and unsubscribe each launch work in the view model's scope.
 */
package com.talratia.jalriro.feature.video

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.talratia.jalriro.core.data.SubscriptionRepository
import com.talratia.jalriro.core.model.Subscription

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class SubscriptionsViewModel(
    private val repo: SubscriptionRepository,
) : ViewModel() {

    /**
     * Runs the upstream only while collected, and keeps it running five seconds after the last
     * collector leaves; null means nothing has been emitted yet.
     */
    val channels: StateFlow<List<Subscription>?> = repo.subscriptions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _ui = MutableStateFlow(SubscriptionsUi())
    val ui: StateFlow<SubscriptionsUi> = _ui

    fun unsubscribe(url: String): Job =
        viewModelScope.launch { repo.unsubscribe(url) }

    fun load(refresh: Boolean = false) {
        // Without refresh, a feed already loaded is kept, but a null list from a first or failed
        // load retries.
        if (!refresh && _ui.value.items != null) return
        // Clears the previous error before fetching.
        _ui.value = _ui.value.copy(refreshing = refresh, error = null)
        viewModelScope.launch {
            // Both outcomes build a fresh state, so refreshing drops to false. A failure keeps the
            // earlier items and falls back to a fixed message when the exception has none.
            _ui.value = runCatching { repo.feed() }
                .fold(
                    onSuccess = { SubscriptionsUi(items = it) },
                    onFailure = { e ->
                        SubscriptionsUi(
                            items = _ui.value.items,
                            error = e.message ?: "Couldn't load new videos",
                        )
                    },
                )
        }
    }
}
