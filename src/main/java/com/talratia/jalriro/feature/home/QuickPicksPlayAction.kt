/*
 * Zero-argument click handler that calls onPlay with the index captured at construction.
 */
package com.talratia.jalriro.feature.home

// plays the pick at this index
internal class QuickPicksPlayAction(private val onPlay: Function1<Int, Unit>, private val index: Int) : Function0<Unit> {
    override fun invoke() = onPlay(index)
}
