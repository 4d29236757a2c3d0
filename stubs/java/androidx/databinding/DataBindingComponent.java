// Stand-in for androidx.databinding.DataBindingComponent, the interface that the Data Binding
// annotation processor generates into each app (no registry serves it, and this build does not
// run that processor). The app's binding adapters are all static, so it declares no getters.
package androidx.databinding;

public interface DataBindingComponent {
}
