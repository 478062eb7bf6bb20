/*
 * Supplies the activity's ViewModelStore when invoked. The property is read on each call.
 */
package com.dalsaren.photopass

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class StoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
