/*
 * Registers ComponentActivity with Robolectric's package manager and only then runs the wrapped
 * compose rule. The outer rule goes first, so the activity is declared before it is launched.
 */
package com.example.chessapp.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Wraps a compose rule over ComponentActivity, which the app's manifest doesn't declare, after declaring it. */
fun withComponentActivity(composeRule: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // addActivityIfNotPresent lets this run before every test without duplicate entries.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}.around(composeRule)
