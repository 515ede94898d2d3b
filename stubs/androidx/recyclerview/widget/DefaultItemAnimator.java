// Stand-in for androidx.recyclerview's DefaultItemAnimator (not on Maven Central): the
// stand-in RecyclerView does not animate its rows.
package androidx.recyclerview.widget;

public class DefaultItemAnimator
{
}
