/*
 * Compares map entries by their Int key only, ascending, so sorting with it orders entries by key.
 */
package com.example.chessapp.viewmodel

import kotlin.comparisons.compareValues

class GameViewModelHandleNetworkMessageInlinedSortedByClosure : Comparator<Map.Entry<Int, *>> {
    override fun compare(o1: Map.Entry<Int, *>, o2: Map.Entry<Int, *>): Int = compareValues(o1.key, o2.key)
}
