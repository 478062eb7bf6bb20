/*
 * Supplies the activity's default ViewModel factory when invoked. The property is read on each
 * call, not captured at construction.
 */
package com.dalsaren.photopass

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class DefaultFactoryProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
