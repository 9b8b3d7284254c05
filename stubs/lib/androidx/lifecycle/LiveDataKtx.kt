// Stand-in for androidx.lifecycle:lifecycle-livedata-ktx (not on Maven Central): the one
// extension the app calls, over lifecycle-livedata's Transformations.
package androidx.lifecycle

fun <X> LiveData<X>.distinctUntilChanged(): LiveData<X> = Transformations.distinctUntilChanged(this)
