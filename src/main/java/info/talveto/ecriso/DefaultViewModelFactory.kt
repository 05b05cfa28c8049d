/*
 * Supplies the activity's default ViewModel factory on demand, as the factory producer that
 * ViewModelLazy expects.
 */
package info.talveto.ecriso

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactory(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
