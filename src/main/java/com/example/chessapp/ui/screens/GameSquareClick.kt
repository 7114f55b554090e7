/*
 * Function object that forwards each clicked square index to the view model.
 */
package com.example.chessapp.ui.screens

import com.example.chessapp.viewmodel.GameViewModel

private class GameSquareClick(private val viewModel: GameViewModel) : (Int) -> Unit {
    override fun invoke(square: Int) = viewModel.onSquareClicked(square)
}
