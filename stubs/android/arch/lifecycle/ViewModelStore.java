// Stand-in for android.arch.lifecycle, which no registry serves: what the support library calls.
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

/** Holds an owner's ViewModels by key, and clears them when the owner is done. */
public class ViewModelStore {
    final Map<String, ViewModel> models = new HashMap<>();

    public void clear() {
        for (ViewModel model : models.values()) {
            model.onCleared();
        }
        models.clear();
    }
}
