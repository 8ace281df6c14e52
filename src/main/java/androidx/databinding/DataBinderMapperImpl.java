package androidx.databinding;

/** What the databinding compiler would generate in the app: DataBindingUtil instantiates this class. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.bravaren.manycam.DataBinderMapperImpl());
    }
}
