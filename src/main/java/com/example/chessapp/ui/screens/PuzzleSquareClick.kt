/*
 * Passes each clicked square index unchanged to the view model's square-click handler.
 */
package com.example.chessapp.ui.screens

import com.example.chessapp.viewmodel.GameViewModel

private class PuzzleSquareClick(private val viewModel: GameViewModel) : (Int) -> Unit {
    override fun invoke(square: Int) = viewModel.onSquareClicked(square)
}
