// The class that the data-binding compiler generates in an app build (no such compiler
// runs here): DataBindingUtil creates androidx.databinding.DataBinderMapperImpl by name, and it
// hands each layout to the app's own mapper, which names the libraries' mappers in turn.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
	DataBinderMapperImpl() {
		addMapper(new com.lanrinex.pocid.shared.DataBinderMapperImpl());
	}
}
