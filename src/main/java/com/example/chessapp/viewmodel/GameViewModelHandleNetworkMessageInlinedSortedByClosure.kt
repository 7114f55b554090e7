package com.example.chessapp.viewmodel

import kotlin.comparisons.compareValues

class GameViewModelHandleNetworkMessageInlinedSortedByClosure<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(o1: T, o2: T): Int =
        compareValues((o1 as Map.Entry<Int, *>).key, (o2 as Map.Entry<Int, *>).key)
}
