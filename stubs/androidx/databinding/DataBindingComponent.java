// Stand-in for the data binding runtime (not served by any registry): the component interface
// that a binding adapter set would hang off. The app binds no adapter instances, so it is empty.
package androidx.databinding;

public interface DataBindingComponent {
}
