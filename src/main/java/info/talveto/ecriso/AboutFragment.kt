/*
 * Fragment that shows the static about screen by inflating its layout, with no state or logic of
 * its own.
 */
package info.talveto.ecriso

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class AboutFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With attachToRoot false, the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_about, container, false)
    }
}
