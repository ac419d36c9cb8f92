// Stand-in for the androidx data binding runtime (not served by the registry): nothing binds to the picker
// config, so a property change has nobody to notify.
package androidx.databinding;

public class BaseObservable {
    public void notifyPropertyChanged(int fieldId) {
    }
}
