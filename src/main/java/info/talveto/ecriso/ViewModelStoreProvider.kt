/*
 * Supplies the activity's ViewModelStore on demand, as the store producer that ViewModelLazy
 * takes.
 */
package info.talveto.ecriso

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
