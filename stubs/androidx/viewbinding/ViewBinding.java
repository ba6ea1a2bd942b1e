// Stand-in for androidx.viewbinding (not served by the registries here): the one member the bindings use.
package androidx.viewbinding;

import android.view.View;

/** A class that binds the views of one layout; its root is the layout's top view. */
public interface ViewBinding {
  View getRoot();
}
