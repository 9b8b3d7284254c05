/* Stand-in for androidx.databinding:viewbinding (served only from Google's repository, not Maven Central): the members Balloon's generated bindings call. */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
