// The app's root data binding mapper, which the data binding compiler generates into the app in a
// normal build (this project's build has no such compiler): DataBindingUtil instantiates it, and it
// adds the app's own mapper, whose dependencies (the adapters library's mapper) come along.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    /**
     * Package-private, so only code in androidx.databinding, such as DataBindingUtil, can create
     * it.
     */
    DataBinderMapperImpl() {
        // The mapper is added in the constructor, so it is in place before the first lookup.
        addMapper(new com.samsung.android.mediacontroller.MediaControlDataBinderMapper());
    }
}
